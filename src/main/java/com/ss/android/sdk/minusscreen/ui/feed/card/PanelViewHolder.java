/*
 * Hosts a template panel cell: a web view inside panelLayout loads the panel's template HTML and
 * then receives the panel's JSON data through a JavaScript callback. refreshPanel builds a fresh
 * web view and loads the template. When that page finishes, PanelWebViewClient pushes the data and
 * the day/night mode and marks the panel enabled, so a later bindItem for the same cell only
 * re-pushes data instead of reloading the HTML. Link taps never navigate inside the view but go to
 * ArticleBridge or to activity launching. Every entry point first checks isViewAlive, and
 * onResume, onPause and onDestroy forward the host lifecycle to the web view and the bridge.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.WebViewLoadCompat;
import com.ss.android.common.util.WebViewUtils;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.WebViewLifecycle;
import com.ss.android.sdk.article.base.app.impression.Impression;
import com.ss.android.sdk.article.base.ui.webview.SSWebView;
import com.ss.android.sdk.article.base.ui.webview.WebViewSettingsHelper;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.base.LifecycleActivity;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.comment.Panel;

public class PanelViewHolder extends Impression {

  public WebView webView;
  public Context context;
  public CellRef feedItem;
  Resources resources;
  /**
   * False from onPageStarted until onPageFinished; updateDayMode only calls into the page while
   * this is true.
   */
  boolean pageLoaded = false;
  /**
   * One LayoutParams instance is reused for every load; only its height changes, per panel.
   */
  LinearLayout.LayoutParams layoutParams;
  ArticleBridge webViewHelper;
  View.OnLongClickListener longClickListener;
  PanelWebViewClient webViewClient;
  PanelChromeClient chromeClient;
  public AppData appConfig;
  public int position;
  public ImageView divider;

  String encoding = "UTF-8";
  String mimeType = "text/html";
  public LinearLayout panelLayout;
  /**
   * Holds the isNightMode value last applied, so updateDayMode repaints only when that value
   * changes.
   */
  public boolean dayMode;
  /**
   * A colour resource id, not a colour; it is resolved to its day or night variant each time it is
   * used.
   */
  int backgroundColor;

  public PanelViewHolder(Context combinedContext) {
    context = combinedContext;
    appConfig = AppData.getInstance();
    resources = combinedContext.getResources();
    backgroundColor = ResourceUtils.getInstance().getIdentifier("color", "activity_bg_color");
    webViewHelper = new ArticleBridge(appConfig, combinedContext);
    webViewClient = new PanelWebViewClient(combinedContext, this);
    chromeClient = new PanelChromeClient();
    // Returning true consumes every long click, so the web view's own long-press handling never
    // runs.
    longClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return true;
      }
    };
    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
  }

  public void initView(View view) {
    if (Logger.debug()) {
      Logger.d("PanelViewHolder", "inti panel view");
    }
    panelLayout = (LinearLayout) view;
    divider = (ImageView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "divider"));
  }

  /**
   * Destroys the previous web view and builds a new one, hidden until onPageFinished shows it, as
   * the first child of panelLayout.
   */
  public void initWebView() {
    WebViewLifecycle.destroy(webView);
    webView = new SSWebView(context);
    ToastUtils.setViewVisibility(webView, View.GONE);
    webView.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(backgroundColor,appConfig.isNightMode())));
    int count = panelLayout.getChildCount();
    for (int i = 0; i < count - 1; i++) {
      panelLayout.removeViewAt(i);
    }
    panelLayout.addView(webView, 0);

    // Hardware acceleration is turned off in test mode and below Jelly Bean.
    boolean hwdEnabled = !appConfig.isTestMode();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      hwdEnabled = false;
    }
    WebViewSettingsHelper helper =
        WebViewSettingsHelper.with(context).setHardwareAccelerated(hwdEnabled);
    helper.apply(webView);

    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(chromeClient);
    if (webViewHelper != null) {
      webViewHelper.setWebView(webView);
    }
    webView.setOnLongClickListener(longClickListener);
    WebSettings settings = webView.getSettings();
    // JavaScript must stay enabled, because data and day/night mode reach the page as javascript:
    // URLs.
    settings.setJavaScriptEnabled(true);
    settings.setSupportZoom(false);
    settings.setSupportMultipleWindows(false);
    settings.setBuiltInZoomControls(false);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
  }

  public void refreshPanel(final CellRef cell) {
    if (Logger.debug()) {
      Logger.d("PanelViewHolder", "refresh panel view");
    }
    // Non-template cells are ignored. feedItem is updated before the panel is validated, so an
    // invalid panel still becomes the tracked cell.
    if (cell == null || !cell.isTemplateCell()) {
      return;
    }
    feedItem = cell;
    final Panel panel = cell.templateItem;
    if (panel == null || !panel.isValid()) {
      return;
    }

    initWebView();
    // cellHeight is in dp, e.g. 120 at density 2 gives 240 px.
    layoutParams.height = (int) ToastUtils.dip2Px(context, panel.cellHeight);
    if (!isViewAlive(context, webView)) {
      return;
    }
    webView.setLayoutParams(layoutParams);
    webView.setBackgroundColor(
        resources.getColor(NightModeManager.resolveColorId(backgroundColor, appConfig.isNightMode())));

    String html = panel.templateHtml;
    if (!StringUtils.isEmpty(html)) {
      // Without a baseUrl, local assets serve as both the base URL and the history URL.
      String url = StringUtils.isEmpty(panel.baseUrl) ? "file:///android_asset/article/" :
          panel.baseUrl;
      webView.loadDataWithBaseURL(url, html, mimeType, encoding, url);
    }
  }

  /**
   * Pushes the panel's data into the loaded page as dataCallback(data). For example, callback
   * render with data {"a":1} loads "javascript: render({"a":1})", and null data loads "javascript:
   * render()".
   */
  public static void loadPageContent(Context context, CellRef cell, WebView webView) {
    if (!isViewAlive(context, webView)) {
      return;
    }
    if (cell == null || !cell.isTemplateCell()) {
      return;
    }
    Panel panel = cell.templateItem;
    if (panel == null || !panel.isValid()) {
      return;
    }

    // Without dataFlag, message "error" is written into the data, lastTimestamp is reset to 0, the
    // cell is queued for a database update, and the view collapses to height 0; otherwise the view
    // gets the panel's full height.
    if(!panel.dataFlag){
      try {
        panel.data.put("message","error");
      }catch (Exception e){
        Logger.e("PanelViewHolder", "exception in onPageFinished : " + e.toString());
        // If writing the error message throws, nothing is pushed to the page.
        return;
      }
      panel.lastTimestamp = 0L;
      DbHelper.getInstance(context).queueCellUpdate(cell);
      ToastUtils.updateLayout(webView, ToastUtils.KEEP, 0);
    }else{
      ToastUtils.updateLayout(webView, ToastUtils.KEEP, (int) ToastUtils.dip2Px(context, panel.cellHeight));
    }

    String dataString = "";
    if (panel.data != null) {
      dataString = panel.data.toString();
    }
    WebViewLoadCompat.loadUrl(webView,
        new StringBuilder().append("javascript: ").append(panel.dataCallback)
            .append("(").append(dataString).append(")").toString());
  }

  public void bindItem(CellRef cell, int pos) {
    if (!isViewAlive(context, webView)) {
      return;
    }
    if (Logger.debug()) {
      Logger.d("PanelViewHolder", "bind panel view");
    }
    if (cell == null || !cell.isTemplateCell() || pos < 0) {
      return;
    }
    position = pos;
    Panel panel = cell.templateItem;
    if (panel == null || !panel.isValid()) {
      return;
    }
    String baseUrl = StringUtils.isEmpty(panel.baseUrl) ? "file:///android_asset/article/" : panel.baseUrl;
    // This check reads feedItem, so refreshPanel must already have set it. The panel is disabled,
    // which forces a full template reload, when the cell changed or when the view shows the
    // template base URL with nothing rendered.
    if ((feedItem.getGroupId() != cell.getGroupId()) || (baseUrl.equals(webView.getOriginalUrl()) && webView.getContentHeight() <= 0)) {
      panel.isEnabled = false;
    }
    feedItem = cell;
    // An enabled panel only gets its data re-pushed; a disabled one reloads the template, and
    // onPageFinished enables it again.
    if (panel.isEnabled) {
      loadPageContent(context, cell, webView);
    }else{
      layoutParams.height = (int) ToastUtils.dip2Px(context, panel.cellHeight);
      webView.setLayoutParams(layoutParams);
      String html = panel.templateHtml;
      if (!StringUtils.isEmpty(html)) {
        webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, baseUrl);
      }
    }
    // The divider is hidden for cells with pendingFlag set.
    if(feedItem.pendingFlag){
      divider.setVisibility(View.GONE);
    }else{
      divider.setVisibility(View.VISIBLE);
    }
    updateDayMode();
  }

  public void updateDayMode() {
    if (!isViewAlive(context, webView)) {
      return;
    }
    // Returns early when the current mode is already applied, so repeated binds do not repaint.
    if (dayMode == appConfig.isNightMode()) {
      return;
    }
    dayMode = appConfig.isNightMode();
    ToastUtils.setViewBackground(panelLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "newsbg_listpage"),
        dayMode));
    webView.setBackgroundColor(
        resources.getColor(NightModeManager.resolveColorId(backgroundColor, dayMode)));
    divider.setImageResource(
        NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "divider"), dayMode));
    // Before the page has loaded there is nothing to call; onPageFinished sends the mode itself.
    if (pageLoaded) {
      WebViewLoadCompat.loadUrl(webView, appConfig.isNightMode() ? "javascript: TouTiao.setDayMode(0)" :
            "javascript: TouTiao.setDayMode(1)");
    }
  }

  static class PanelWebViewClient extends WebViewClient {

    PanelViewHolder holder;
    Context context;
    AppData appConfig;

    public PanelWebViewClient(Context combinedContext, PanelViewHolder holder) {
      this.holder = holder;
      context = combinedContext;
      appConfig = AppData.getInstance();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!isViewAlive(context, view)) {
        return;
      }
      if (holder == null || holder.feedItem == null || !holder.feedItem.isTemplateCell()){
        return;
      }
      // Hides the view while a new page loads, so a half-loaded page is never shown.
      holder.pageLoaded = false;
      view.setVisibility(View.GONE);
      ToastUtils.setViewVisibility(view, View.GONE);
    }


    @Override
    public void onPageFinished(WebView view, String url) {
      if (!isViewAlive(context, view)) {
        return;
      }
      if (Logger.debug()) {
        Logger.d("PanelViewHolder", "panel view: onPageFinished");
      }
      if (url == null) {
        return;
      }
      // about:blank loads are ignored, so blank pages never trigger a data push.
      if (url.equals("about:blank")) {
        return;
      }
      if (holder == null || holder.feedItem == null || !holder.feedItem.isTemplateCell()){
        return;
      }
      loadPageContent(context, holder.feedItem, view);
      WebViewLoadCompat.loadUrl(view, appConfig.isNightMode() ? "javascript: TouTiao.setDayMode(0)" :
          "javascript: TouTiao.setDayMode(1)");
      holder.pageLoaded = true;

      view.setBackgroundColor(holder.resources.getColor(
          NightModeManager.resolveColorId(holder.backgroundColor, appConfig.isNightMode())));
      ToastUtils.setViewVisibility(view, View.VISIBLE);

      // Enabling the panel lets the next bindItem for the same cell skip the HTML reload.
      holder.feedItem.templateItem.isEnabled = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (!isViewAlive(context, view)) {
        return true;
      }
      if (StringUtils.isEmpty(url)) {
        return true;
      }
      try {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (uri != null && scheme != null) {
          if (scheme.equals("sslocal") || scheme.equals("localsdk")) {
            url = AdsAppBaseActivity.normalizeScheme(url);
          }else{
            if (holder != null && holder.feedItem != null && holder.feedItem.isTemplateCell() == true) {
              ArticleBridge bridge = holder.webViewHelper;
              if (bridge != null) {
                try {
                  bridge.handleUri(uri);
                } catch (Exception e) {

                }
              }
            }else{
              return true;
            }
          }
          if (appConfig.isInterceptedUrl(url)) {
            return true;
          }
          AppUtil.canStartActivity(context, url);
          return true;
        }
      } catch (Exception e) {
        Logger.e("PanelViewHolder", "exception in shouldOverrideUrlLoading : " + e.toString());
      }
      return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      if (!isViewAlive(context, view)) {
        return;
      }
      if (StringUtils.isEmpty(url)) {
        return;
      }
      if (holder == null || holder.feedItem == null || !holder.feedItem.isTemplateCell()){
        return;
      }
      ArticleBridge bridge = holder.webViewHelper;
      if (bridge != null) {
        try {
          bridge.handleLegacyUrl(url);
        } catch (Exception e) {

        }
      }
    }
  }

  static class PanelChromeClient extends WebChromeClient {

  }

  public void onResume() {
    // Resumes the web view, attaches it to the lifecycle helper, then resumes the bridge.
    WebViewUtils.resume(webView);
    WebViewLifecycle.attach(context, webView);
    if (webViewHelper != null) {
      webViewHelper.onResume();
    }
  }

  public void onPause() {
    WebViewUtils.pause(webView);
    if (webViewHelper != null) {
      webViewHelper.onPause();
    }
  }

  /**
   * Destroys the bridge first, then detaches the web view from the lifecycle helper.
   */
  public void onDestroy() {
    if (webViewHelper != null) {
      webViewHelper.onDestroy();
    }
    WebViewLifecycle.detach(webView);
  }

  // true while the hosting activity is alive and the web view is attached
  private static boolean isViewAlive(Context context, WebView view) {
    // Contexts that are not a LifecycleActivity always count as not alive, so the holder never
    // touches its web view in them.
    return context instanceof LifecycleActivity &&
        !((LifecycleActivity) context).isDestroyedCompat() && view != null && view.getParent() != null;
  }
}
