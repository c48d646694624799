/*
 * Works as a one-shot router activity: onCreate resolves a target Uri from the launching Intent,
 * copies its host and path, tries a built-in destination and otherwise calls the subclass's
 * openTarget, then finishes itself. The Uri comes from the "open_url" extra when the action starts
 * with "com.ss.android.sdk.", and otherwise from the Intent data. With neither, the activity
 * finishes without routing. The static helpers decide how any Context opens a link: web links and
 * "webview" hosts go to a browser activity, app-scheme links go to the activity class configured
 * in SdkAppData, and the rest go to a resolvable ACTION_VIEW handler. Subclasses read query values
 * through typed getters that depend on dataUri being set by onCreate.
 */
package com.ss.android.sdk.article.base.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.IntentUtils;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.AccountSession;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.net.URLDecoder;
import java.util.List;

public abstract class AdsAppBaseActivity extends SSActivity{
    /**
     * 当前activity是否从自己里面跳转打开（内部产生的intent），而不是其它app调用的
     */
    protected boolean fromSelf = false;
    
    protected boolean finishOnPause = false;
    
    /**
     * The Uri being routed, set once in onCreate. When it is null, the getQuery helpers end in
     * their catch blocks and return their fallback values.
     */
    protected Uri dataUri;
    
    /**
     * Copied from dataUri before doAction runs. An empty host makes getCommonActivityIntent return
     * the app's launch intent.
     */
    protected String host;
    protected String path;
    protected String extraString = null;
    protected int extraCode = -1;
    protected int extraIndex = -1;
    protected SpipeData accountManager;
    private SdkAppData appConfig;
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(Logger.debug()){
            Logger.d("AdsAppBaseActivity", "onNewIntent start task_id = "+getTaskId());
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Logger.debug()){
            Logger.d("AdsAppBaseActivity", "onCreate start task_id = "+getTaskId());
        }
        accountManager = SpipeData.getInstance();
        appConfig = SdkAppData.getInstance();
        Intent intent = getIntent();
        // A null Intent leaves nothing to route, so the activity closes before any routing state
        // is touched.
        if(intent == null){
            if(!isFinishing()){
                finish();
            }
            return;
        }
        String action = intent.getAction();
        // openUrl sets "is_from_self" to true for app-scheme links. When it is true,
        // startCommonActivity does not add FLAG_ACTIVITY_NEW_TASK.
        fromSelf = intent.getBooleanExtra("is_from_self", false);
        // indexOf(...) == 0 is a prefix test. The extra is read only for SDK actions, such as the
        // "com.ss.android.sdk." + scheme action that openUrl builds as its last resort.
        if(!StringUtils.isEmpty(action) && action.indexOf("com.ss.android.sdk.") == 0){
            String url = intent.getStringExtra("open_url");
            if(!StringUtils.isEmpty(url)){
                dataUri = Uri.parse(url);
            }
        }
        // The Intent data is only a fallback, so a non-empty "open_url" extra takes precedence
        // over it.
        if(dataUri == null){
            dataUri = intent.getData();
        }
        if(dataUri == null){
            if(!isFinishing()){
                finish();
            }
            return;
        }
        // host and path must be filled in before doAction, because getCommonActivityIntent
        // branches on host.
        extractUriParts();
        doAction();
        if(Logger.debug()){
            Logger.d("AdsAppBaseActivity", "onCreate end");
        }
        // finish runs whether or not a target started, so the router does not stay behind the
        // activity it opened.
        finish();
    }
    /**
     * Asks for the two most recent tasks and finds the one whose id equals this activity's task.
     * It reports true when that task's root component belongs to another package. A null list, no
     * match or any exception gives false.
     */
    protected boolean isFromOtherApp(){
        try{
            ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(2, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            if(list != null){
                for(ActivityManager.RecentTaskInfo ti : list){
                    if(ti.id == getTaskId() && ti != null && ti.baseIntent != null && ti.baseIntent.getComponent() != null){
                        return !getPackageName().equals(ti.baseIntent.getComponent().getPackageName());
                    }
                    
                }
            }
        }catch(Exception e){
            return false;
        }
        return false;
    }
    /**
     * Builds the app-specific scheme by prefixing "snssdk" to AccountSession.getSessionKey().
     * isAppScheme and normalizeScheme both compare against this value.
     */
    public static String ensureToastHelper()
    {
        return "snssdk"+ AccountSession.getSessionKey();
    }
    
    /**
     * Only the schemes "sslocal" and "localsdk" are rewritten to the ensureToastHelper scheme.
     * Empty input, any other scheme or a parse failure returns the input unchanged.
     */
    public static String normalizeScheme(String url)
    {
        if(StringUtils.isEmpty(url))
            return url;
        try{
            Uri schemeUri = Uri.parse(url);
            String scheme = schemeUri.getScheme();
            String sLocal = ensureToastHelper();
            
            //替换sslocal和localsdk
            if("sslocal".equals(scheme)|| "localsdk".equals(scheme)){
                url = url.replace(scheme, sLocal);
            }
        }catch(Exception e){
            
        }
        return url;
    }
    
    /**
     * 打开应用内部的连接
     * @param ctx
     * @param url
     * @return
     */
    public static boolean openUrl(Context ctx, String url, String downloadUrl, Class<?>... gotoBrowserActivity){
        // ret records whether a handler was chosen. It is what gets returned if an exception is
        // caught part way through.
        boolean ret = false;
        try{
            if(ctx == null){
                return false;
            }
            
            if(!StringUtils.isEmpty(url)){
                
                Uri u = Uri.parse(url);
                
                // Links accepted by AppUtil.isHttpUrl open straight in BrowserActivity, without
                // the query parsing that webview links get.
                if(AppUtil.isHttpUrl(url)){
                    ret = true;
                    Intent intent = new Intent(ctx, BrowserActivity.class);
                    intent.setData(u);
                    intent.putExtra("swipe_mode", 2);
                    ctx.startActivity(intent);
                    return true;
                }
                
                String scheme = u.getScheme();
                boolean isAppScheme = isAppScheme(scheme);
                String host = u.getHost();
                // An app-scheme "webview" link carries the real page in its "url" query parameter.
                // If buildBrowserIntent returns null, nothing starts but true is still returned.
                if(isAppScheme && "webview".equals(host)){
                    ret = true;
                    Intent intent = buildBrowserIntent(ctx, u);
                    if(intent != null){
                        intent.putExtra("swipe_mode", 2);
                        ctx.startActivity(intent);
                    }
                    return true;
                }
                
                // Other app-scheme links go to the configured activity class with "is_from_self"
                // set. If no class is configured, nothing starts, yet the method still returns
                // true.
                if(isAppScheme){
                    ret = true;
                    Class<?> activityClass = SdkAppData.getInstance().getActivityClass();
                    if(activityClass != null){
                        Intent intent = new Intent(ctx,activityClass);
                        intent.setData(u);
                        intent.putExtra("is_from_self", true);
                        ctx.startActivity(intent);
                    }
                    
                    return true;
                }
                // Any other scheme is offered to whatever handler resolves ACTION_VIEW, with the
                // original text passed along in "open_url".
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(u);
                if(IntentUtils.isIntentResolvable(ctx, intent)){
                    ret = true;
                    intent.putExtra("open_url", url);
                    ctx.startActivity(intent);
                    return true;
                }
                // A "snssdk..." scheme that nothing resolved is retried as the action
                // "com.ss.android.sdk." + scheme, which is the form onCreate accepts for reading
                // "open_url".
                if(scheme.startsWith("snssdk")){
                    Intent aLoader = new Intent("com.ss.android.sdk."+scheme);
                    if(IntentUtils.isIntentResolvable(ctx, aLoader)){
                        ret = true;
                        aLoader.putExtra("open_url", url);
                        ctx.startActivity(aLoader);
                        return true;
                    }
                }
            }
            // downloadUrl is treated as a package name. If that package is installed, its launch
            // intent is started; otherwise ret, which is false at this point, is returned.
            if(StringUtils.isEmpty(downloadUrl) || !IntentUtils.isAppInstalled(ctx, downloadUrl)){
                return ret;
            }
            ret = true;
            ctx.startActivity(IntentUtils.getLaunchIntent(ctx, downloadUrl));
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * 是否是本应用的scheme（sslocal或snssdk加应用标识）
     * @param scheme
     * @return
     */
    public static boolean isAppScheme(String scheme){
        if(StringUtils.isEmpty(scheme))
            return false;
        if("sslocal".equals(scheme))
            return true;
        String sLocal = ensureToastHelper();
        if(StringUtils.isEmpty(sLocal))
            return false;
        if(sLocal.equals(scheme))
            return true;
        return false;
    }
    
    protected boolean handleUri(Uri uri){
        return false;
    }
    
    /**
     * 初始化共用变量
     * path
     * host
     */
    private void extractUriParts(){
        host = dataUri.getHost();
        path = dataUri.getPath();
    }
    
    /**
     * The built-in destination wins. openTarget runs only when there is no common intent or when
     * starting it threw.
     */
    private void doAction(){
        if(!startCommonActivity()){
            openTarget();
        }
    }
    
    private boolean startCommonActivity(){
        if(Logger.debug()){
            Logger.d("AdsAppBaseActivity", "startCommonActivity start");
        }
        Intent intent = getCommonActivityIntent();
        if(intent == null){
            return false;
        }
        try{
            // Links that arrive from outside are started with FLAG_ACTIVITY_NEW_TASK. Links marked
            // as coming from the app itself stay in the current task.
            if(!fromSelf){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
            return true;
        }catch(Exception ec){
            return false;
        }
    }
    
    /**
     * 获取特殊处理的intent，host为空时打开本应用
     * @return
     */
    private Intent getCommonActivityIntent(){
        Intent intent = null;
        // A link with no host simply opens the app through its launcher entry.
        if(StringUtils.isEmpty(host)){
            return IntentUtils.getLaunchIntent(this, getPackageName());
        }
        // getProfileIntent returns null, so "profile" yields no intent and control falls back to
        // openTarget.
        if("profile".equals(host)){
            intent = getProfileIntent();
        }
        // Because of the earlier check, intent is always null here. The default transformIntent
        // passes that null back, so this host yields an intent only when a subclass overrides
        // transformIntent.
        if("profile_manager".equals(host)){
            intent = transformIntent(intent);
        }
        return intent;
    }
    
    /**
     * 根据webview链接的参数构造打开浏览器的intent
     * @param openUri
     * @param gotoBrowserActivity
     * @return
     */
    public static Intent buildBrowserIntent(Context ctx, Uri openUri, Class<?>... gotoBrowserActivity) {
        try{
            if(openUri == null){
                return null;
            }
            
            Class<?> clazz =  BrowserActivity.class;
            if(gotoBrowserActivity != null && gotoBrowserActivity.length > 0){
                clazz = gotoBrowserActivity[0];
            }
            Intent intent = new Intent(ctx, clazz);
            String s = openUri.getQueryParameter("url");
            if (StringUtils.isEmpty(s)) {
                return null;
            }
            
            // A flag counts only when its value is exactly "1", so "true" or "0" leave it off.
            boolean rotate = openUri == null ? false : isTrueFlag(openUri.getQueryParameter("rotate"));
            boolean noHw = openUri == null ? false : isTrueFlag(openUri.getQueryParameter("no_hw"));
            boolean hide_more = openUri == null ? false : isTrueFlag(openUri.getQueryParameter("hide_more"));//隐藏更多 false 显示 
            
            // An ad_id that does not parse as a long is dropped rather than failing the whole
            // intent.
            String adId = openUri.getQueryParameter("ad_id");
            if (!StringUtils.isEmpty(adId)) {
                try{
                    intent.putExtra("ad_id", Long.parseLong(adId));
                }catch(Exception ec){
                    
                }
            }
            
            String url = URLDecoder.decode(s, "UTF-8");
            
            intent.setData(Uri.parse(SdkAppData.getInstance().transformUrl(url)));
            intent.putExtra("swipe_mode", 2);
            intent.putExtra("show_toolbar", true);
            if(rotate){
               intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if(noHw){
                intent.putExtra("bundle_no_hw_acceleration",noHw);
            }
            if(hide_more){
                intent.putExtra("hide_more",hide_more);
            }
            //inherit these params from open_url to browser
            String title = openUri.getQueryParameter("title");
            if(!StringUtils.isEmpty(title)){
                intent.putExtra("title", title);
            }
            
            String gd_label = openUri.getQueryParameter("gd_label");
            if(!StringUtils.isEmpty(gd_label)){
                intent.putExtra("gd_label", gd_label);
            }
            
            String gd_ext_json = openUri.getQueryParameter("gd_ext_json");
            if(!StringUtils.isEmpty(gd_ext_json)){
                intent.putExtra("gd_ext_json", gd_ext_json);
            }
            
            String key = openUri.getQueryParameter("webview_track_key");
            if (!StringUtils.isEmpty(key)) {
                intent.putExtra("webview_track_key", key);
            }

            String headers = openUri.getQueryParameter("wap_headers");
            if (!StringUtils.isEmpty(headers)) {
                intent.putExtra("wap_headers", headers);
            }
            return intent;
        }catch(Exception ec){
            
        }
        return null;
    }
    

    protected Intent transformIntent(Intent intent){
        return intent;
    }
    
    /**
     * profile页面的intent
     * @return
     */
    private Intent getProfileIntent() {
        return null;
    }
    
    /**
     * -1 doubles as the marker for "missing or not a number", so a query value of -1 also returns
     * defValue.
     */
    protected long getLongParam(String key, long defValue){
        long ret = getQueryLong(key);
        if(ret == -1){
            return defValue;
        }
        return ret;
    }
    
    /**
     * A missing parameter (Long.valueOf(null) throws), non-numeric text or a null dataUri all
     * reach the catch block and yield -1.
     */
    protected long getQueryLong(String key){
        long v = -1;
        try {
            v = Long.valueOf(dataUri.getQueryParameter(key));
        } catch (Exception e) {
            
        }
        return v;
    }
    
    /**
     * As with getLongParam, -1 means "missing", so an explicit -1 in the query is replaced by
     * defValue.
     */
    protected int getIntParam(String key, int defValue){
        int ret = getQueryInt(key);
        if(ret == -1){
            return defValue;
        }
        return ret;
    }
    
    /**
     * Besides missing or non-numeric text, values outside the int range also fail to parse and
     * give -1.
     */
    protected int getQueryInt(String key){
        int v = -1;
        try {
            v = Integer.valueOf(dataUri.getQueryParameter(key));
        } catch (Exception e) {
            
        }
        return v;
    }
    
    /**
     * Returns null when the parameter is absent, because that is what getQueryParameter returns.
     * "" comes back only when the lookup throws, for example when dataUri is null.
     */
    protected String getQueryString(String key){
        String v = "";
        try {
            v = dataUri.getQueryParameter(key);
        } catch (Exception e) {
            
        }
        return v;
    }
    /**
     * 获取默认的处理过程
     */
    protected abstract void openTarget();

    protected static boolean isTrueFlag(String s){
        if (StringUtils.isEmpty(s)) {
            return false;
        }
        if ("1".equals(s)) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(Logger.debug()){
            Logger.d("AdsAppBaseActivity", "onPause start task_id = "+getTaskId());
        }
    }
}
