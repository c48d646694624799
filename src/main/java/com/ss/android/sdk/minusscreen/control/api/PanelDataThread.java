/*
 * Loads template panels for a CellRef. fetchPanelTemplate downloads the panel's HTML template and
 * fetchPanelData downloads its JSON data; each writes its results onto the Panel in
 * cellRef.templateItem and queues the cell for a database update through DbHelper. run chooses
 * between a template-then-data refresh and a data-only refresh. It posts what 10 on success or 11
 * on failure to the Handler, with the CellRef as the message object. Both static methods return
 * false without any network request when the cell is not a template cell or its panel fails
 * isValid.
 */
package com.ss.android.sdk.minusscreen.control.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.comment.Panel;

import org.json.JSONObject;

public class PanelDataThread extends JsonApiThread {
    private Context appContext;
    private Handler handler;
    private CellRef panel;
    private boolean fetchTemplate;

    public PanelDataThread(Context context, CellRef cellRef, Handler handler, boolean fetchTemplate) {
        this.appContext = context.getApplicationContext();
        this.handler = handler;
        this.panel = cellRef;
        this.fetchTemplate = fetchTemplate;
    }

    @Override
    public void run() {
        DbHelper dbHelper = DbHelper.getInstance(this.appContext);
        boolean ok;
        if (this.fetchTemplate) {
            // The && short-circuits, so data is fetched only after a template was stored; a failed
            // template fetch skips the data request entirely.
            ok = fetchPanelTemplate(dbHelper, this.panel) && fetchPanelData(dbHelper, this.panel);
        } else {
            ok = fetchPanelData(dbHelper, this.panel);
        }
        int result = ok ? 10 : 11;
        if (this.handler != null) {
            Message message = this.handler.obtainMessage(result, this.panel);
            this.handler.sendMessage(message);
        }
    }

    public static boolean fetchPanelData(DbHelper articleDao, CellRef cellRef) {
        boolean success = false;
        if (Logger.debug()) {
            Logger.d("PanelThread", "fetch panel data");
        }
        if (cellRef == null || !cellRef.isTemplateCell()) {
            return false;
        }
        Panel panel = cellRef.templateItem;
        if (panel == null || !panel.isValid()) {
            return false;
        }
        String url = panel.dataUrl;
        try {
            String response = NetworkUtils.executeGet(-1, url);
            if (!StringUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                if (isSuccess(jsonObject)) {
                    // The panel id and the cell's item key are written into the reply itself, so
                    // the stored JSON carries its own identity.
                    jsonObject.put("id", panel.panelId);
                    jsonObject.put("category", cellRef.itemKey);
                    panel.data = jsonObject;
                    success = true;
                } else {
                    Logger.d("PanelThread", "get panel data error: " + jsonObject);
                }
            }
        } catch (Exception e) {
            Logger.e("PanelThread", "exception when get panel data : " + e.toString());
        }
        // Persistence runs on failure too: dataFlag becomes false and the timestamp still
        // advances, while panel.data keeps what it held before and is written back unchanged, or
        // as an empty string when null.
        if (articleDao != null) {
            // Any exception while writing extras or queuing the update is caught and dropped, so
            // the return value reflects only the fetch.
            try {
                panel.dataFlag = success;
                // Wall-clock milliseconds, stored as a decimal string in the cell's extras
                // alongside the flag.
                panel.lastTimestamp = System.currentTimeMillis();
                CellRef.putExtra(cellRef, "last_timestamp", String.valueOf(panel.lastTimestamp));
                CellRef.putExtra(cellRef, "data_flag", String.valueOf(panel.dataFlag));
                String key = "data";
                String dataString = panel.data != null ? panel.data.toString() : "";
                CellRef.putExtra(cellRef, key, dataString);
                articleDao.queueCellUpdate(cellRef);
            } catch (Exception e) {
            }
        }
        return success;
    }

    public static boolean fetchPanelTemplate(DbHelper articleDao, CellRef cellRef) {
        boolean success = false;
        if (Logger.debug()) {
            Logger.d("PanelThread", "fetch panel html");
        }
        if (cellRef == null || !cellRef.isTemplateCell()) {
            return false;
        }
        Panel panel = cellRef.templateItem;
        if (panel == null || !panel.isValid()) {
            return false;
        }
        String url = panel.templateUrl;
        try {
            String response = NetworkUtils.executeGet(-1, url);
            if (StringUtils.isEmpty(response)) {
                return false;
            }
            JSONObject jsonObject = new JSONObject(response);
            if (isSuccess(jsonObject)) {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                if (dataJson == null) {
                    return false;
                }
                panel.templateHtml = dataJson.optString("template_html");
                panel.templateMd5 = dataJson.optString("template_md5");
                // A success reply whose template_html is empty or missing still counts as failure
                // and leaves the stored cell untouched.
                success = !StringUtils.isEmpty(panel.templateHtml);
            } else {
                Logger.d("PanelThread", "get panel template html error: " + jsonObject);
                return false;
            }
        } catch (Exception e) {
            Logger.e("PanelThread", "exception when get panel template html : " + e.toString());
        }
        // A newly stored template resets the panel: old data is dropped and the panel is marked
        // neither ready nor enabled. The persisted data_flag is "false" until fetchPanelData
        // stores data for the new template.
        if (success && articleDao != null) {
            panel.data = null;
            panel.isReady = false;
            panel.isEnabled = false;
            CellRef.putExtra(cellRef, "template_html", panel.templateHtml);
            CellRef.putExtra(cellRef, "data", "");
            CellRef.putExtra(cellRef, "data_flag", "false");
            articleDao.queueCellUpdate(cellRef);
        }
        return success;
    }
}
