/*
 * Describes a web panel: a template page, a data URL with its script callback, a cell height and a
 * refresh interval. parseFields fills these fields from JSON, isValid checks that the panel can be
 * shown, and isRefreshDue compares the interval against the time since lastTimestamp.
 */
package com.ss.android.sdk.minusscreen.model.comment;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.util.AppUtil;

import org.json.JSONObject;

/**
 * panel数据结构定义
 */
public class Panel {
    public long panelId;
    public String baseUrl;
    public String templateUrl; // 下载模板html网络地址
    public String templateHtml = "";    // 模板html字符串
    public String templateMd5 = "";
    public String dataUrl; // 下载panel json数据网络地址
    public String dataCallback; // 数据回调函数
    public JSONObject data;
    public int cellHeight; // panel高度
    public int refreshInterval; // 刷新间隔，单位秒
    public boolean isDeleted; // panel是否删除
    public long lastTimestamp; // 最后更新时间
    public boolean dataFlag;
    public boolean isReady = false;
    public boolean isEnabled = true;

    public void parseFields(JSONObject obj){
        // Any exception, such as non-numeric "last_timestamp" text or a "data" string that is not
        // valid JSON, is logged and ends parsing. Fields assigned before it keep their new values
        // and later ones keep their old values.
        try{
            panelId = obj.optLong("id");
            baseUrl = obj.optString("base_url");
            templateUrl = obj.optString("template_url");
            templateMd5 = obj.optString("template_md5");
            dataUrl = obj.optString("data_url");
            dataCallback = obj.optString("data_callback");
            cellHeight = obj.optInt("cell_height");
            refreshInterval = obj.optInt("refresh_interval");
            // 保证不能有过小的定时刷新间隔
            refreshInterval = Math.max(refreshInterval, 10);
            isDeleted = obj.optBoolean("is_deleted");
            String tmpHtml = obj.optString("template_html");
            // html 字符串不为空，才会覆盖
            if (!StringUtils.isEmpty(tmpHtml)){
                templateHtml = tmpHtml;
            }
            String tmpTs = obj.optString("last_timestamp");
            if (!StringUtils.isEmpty(tmpTs)){
                // Long.valueOf throws on non-numeric text. A zero or negative value keeps the
                // previous timestamp.
                long ts = Long.valueOf(tmpTs);
                if (ts > 0){
                    lastTimestamp = ts;
                }
            }

            String tmpData = obj.optString("data");
            // 数据不为空，才会覆盖
            if (!StringUtils.isEmpty(tmpData)){
                data = new JSONObject(tmpData);
            }

            // Boolean.valueOf is true only for the text "true" in any case, so "1" or a missing
            // key gives false.
            dataFlag = Boolean.valueOf(obj.optString("data_flag"));
        } catch (Exception e){
            Logger.e("Panel", "exception in extractFields " + e.toString());
        }
    }

    public Panel() {
        // data starts as an empty object, and parseFields only replaces it with a parsed one, so
        // it does not start out null.
        data = new JSONObject();
    }

    public boolean isValid() {
        return this.panelId > 0 &&
                AppUtil.isHttpUrl(this.templateUrl) &&
                AppUtil.isHttpUrl(this.dataUrl) &&
                !StringUtils.isEmpty(this.dataCallback) &&
                this.cellHeight > 0;
    }

    public boolean isRefreshDue() {
        // lastTimestamp is compared with System.currentTimeMillis(), so it is treated as
        // milliseconds. Example: an interval of 10 is due once 10000 ms have passed, and with
        // lastTimestamp 0 it is due at once.
        long dueToSecond = refreshInterval * 1000L;
        return dueToSecond <= (System.currentTimeMillis() - lastTimestamp);
    }
}
