/*
 * Hosts a BrowserFragment that shows one http URL from the launching Intent, under a title bar
 * with back, close-all and a popup menu. initViews reads the Intent extras and sets the
 * orientation. It finishes at once for a URL isHttpUrl rejects; otherwise it copies the relevant
 * extras into the fragment's arguments and adds the fragment. Menu actions reach the page only
 * through a weak fragment reference and do nothing when the fragment is gone or inactive. Back
 * walks the WebView history first and then closes with a transition chosen by the swipe settings.
 */
package com.ss.android.sdk.article.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ClipboardUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.common.widget.popup.menu.PopupMenuHelper;
import com.ss.android.sdk.article.base.app.BrowserFragment;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class BrowserActivity
  extends TitleBarActivity
  implements SwipeController
{
  private boolean useAnim = false;
  private boolean useSwipe = false;
  protected String title="";
  private int swipeMode = 0;
  private int orientation = 1;
  /**
   * Readers must null-check get() and also check isActive() before using the fragment.
   */
  private WeakReference<BrowserFragment> fragmentRef;
  /**
   * While this is null or empty, hideMenuItem leaves every item visible.
   */
  private List<Integer> hiddenMenuIds;
  private ImageView closeAllButton;
  private boolean hideMore;

  /**
   * Ids are looked up by name through ResourceUtils at click time. right_text opens the popup
   * menu, back behaves like the back key, and close_all_webpage skips the page history and closes
   * at once.
   */
  private View.OnClickListener clickListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      int id = view.getId();
      if (id == ResourceUtils.getInstance().getIdentifier("id", "right_text"))
        try
        {
          PopupMenuHelper popupMenu = PopupMenuHelper.create(BrowserActivity.this, BrowserActivity.this.rightText);
          popupMenu.inflate(ResourceUtils.getInstance().getIdentifier("menu", "browser_more"));
          popupMenu.setOnMenuItemClickListener(menuListener);
          Menu menu = popupMenu.getMenu();
          BrowserActivity.this.hideMenuItem(menu, BrowserActivity.OperationButton.refresh.id);
          BrowserActivity.this.hideMenuItem(menu, BrowserActivity.OperationButton.copylink.id);
          BrowserActivity.this.hideMenuItem(menu, BrowserActivity.OperationButton.openwithbrowser.id);
          // The popup is shown only if some item survives the hiding. Any failure while building
          // it is swallowed and nothing is shown.
          if (menu.hasVisibleItems())
            popupMenu.show();
          return;
        }
        catch (Throwable throwable)
        {
          return;
        }
      if (id == ResourceUtils.getInstance().getIdentifier("id", "back"))
      {
        BrowserActivity.this.onBackPressed();
        return;
      }
      if (id == ResourceUtils.getInstance().getIdentifier("id", "close_all_webpage"))
      {
        BrowserActivity.this.onBackClicked();
        return;
      }
    }
  };
  private PopupMenuHelper.OnMenuItemClickListener menuListener = new PopupMenuHelper.OnMenuItemClickListener()
  {
    public boolean onMenuItemClick(MenuItem menuitem)
    {
      WebView webview = getWebView();
      String currentUrl;
      if (webview == null)
        return true;
      int itemId = menuitem.getItemId();
      // Read at click time, so this is the page currently shown rather than the launch URL.
      currentUrl = webview.getUrl();

      if (itemId == ResourceUtils.getInstance().getIdentifier("id", "openwithbrowser"))
      {
        openInBrowser(currentUrl);
        return true;
      }
      if (itemId == ResourceUtils.getInstance().getIdentifier("id", "copylink"))
      {
        copyLink(currentUrl);
        return true;
      }
      if (itemId == ResourceUtils.getInstance().getIdentifier("id", "refresh"))
      {
        refreshPage();
        return true;
      }

      return true;
    }
  };

  protected String getDefaultTitle()
  {
    return getString(ResourceUtils.getInstance().getIdentifier("string", "ss_title_browser"));
  }

  private void hideMenuItem(Menu menu, int itemId)
  {
    // An id is hidden only if it is listed and the menu contains an item with it.
    if ((menu == null) || (this.hiddenMenuIds == null) || (this.hiddenMenuIds.isEmpty()))
      return;
    if (this.hiddenMenuIds.contains(Integer.valueOf(itemId)))
    {
      MenuItem menuItem = menu.findItem(itemId);
      if (menuItem != null)
        menuItem.setVisible(false);
    }
  }

  private void refreshPage()
  {
    BrowserFragment fragment = null;
    if (fragmentRef != null)
    {
      fragment = fragmentRef.get();
    }
    if ((fragment == null) || (!fragment.isActive())) return;
    fragment.reloadOrStop();
  }

  private void openInBrowser(String currentUrl)
  {
    // An empty URL does nothing. A failure to start a viewer, for example no app handling the URI,
    // is caught and printed.
    if (StringUtils.isEmpty(currentUrl))
      return;
    try
    {
      Intent intent = new Intent();
      Uri uri = Uri.parse(currentUrl);
      intent.setData(uri);
      intent.setAction(Intent.ACTION_VIEW);
      startActivity(intent);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void copyLink(String currentUrl)
  {
    if (StringUtils.isEmpty(currentUrl))
      return;
    ClipboardUtils.copyText(this, "", currentUrl);
    int drawableId = ResourceUtils.getInstance().getIdentifier("drawable", "doneicon_popup_textpage");
    int strId = ResourceUtils.getInstance().getIdentifier("string", "toast_copylink_success");
    showToast(drawableId, strId);
  }

  void showToast(int drawableId, int strId) {
    ToastUtils.showToast(this, drawableId, strId);
  }

  protected BrowserFragment createFragment()
  {
    return appConfig.createBrowserFragment();
  }

  public void disableSwipe()
  {
    if (this.swipeOverlay != null)
    {
      this.swipeOverlay.setSwipeEnabled(false);
      return;
    }
  }

  @Override
  protected int getContentLayout()
  {
    return SdkAppData.getInstance().getWebViewMode();
  }

  @Override
  protected int getLayoutMode()
  {
    return 2;
  }

  @Override
  protected int getLayoutResId()
  {
    return ResourceUtils.getInstance().getIdentifier("layout", "browser_activity");
  }

  protected WebView getWebView()
  {
    BrowserFragment fragment = null;
    if (this.fragmentRef != null)
    {
      fragment = this.fragmentRef.get();
    }
    if ((fragment != null) && (fragment.isActive()))
      return fragment.webView;
    return null;
  }

  @Override
  protected void initViews()
  {
    // Without an Intent these defaults stand: no toolbar, no animation or swipe, swipe mode 0,
    // orientation 1 and ad id 0.
    Intent intent = getIntent();
    String urlString = null;
    boolean showToolbar = false;
    String refer = null;
    long lAdId = 0L;
    boolean bUserWebTitle = false;
    boolean bHwAcceleration = false;
    String tag = null;
    String extJson = null;
    String webViewTrackKey = null;
    String extraHeaders = null;
    if (intent != null)
    {
      urlString = intent.getDataString();
      showToolbar = intent.getBooleanExtra("show_toolbar", false);
      useAnim = intent.getBooleanExtra("use_anim", false);
      useSwipe = intent.getBooleanExtra("use_swipe", false);
      swipeMode = intent.getIntExtra("swipe_mode", 0);
      refer = intent.getStringExtra("referer");
      orientation = intent.getIntExtra("orientation", 1);
      lAdId = intent.getLongExtra("ad_id", lAdId);
      // A positive ad id forces orientation 0, overriding the orientation extra.
      if (lAdId > 0L)
        orientation = 0;
      bUserWebTitle = intent.getBooleanExtra("bundle_user_webview_title", bUserWebTitle);
      bHwAcceleration = intent.getBooleanExtra("bundle_no_hw_acceleration", bHwAcceleration);
      tag = intent.getStringExtra("gd_label");
      extJson = intent.getStringExtra("gd_ext_json");
      webViewTrackKey = intent.getStringExtra("webview_track_key");
      extraHeaders = intent.getStringExtra("wap_headers");
      hideMore = intent.getBooleanExtra("hide_more", false);
    }

    // Code 1 requests portrait, code 2 landscape, and 0 or any other value requests sensor-driven
    // orientation. Example: an ad launch forces 0 and so gets sensor orientation.
    switch (orientation)
    {
      case 0:
        setRequestedOrientation(4);
        break;
      case 1:
        setRequestedOrientation(1);
        break;
      case 2:
        setRequestedOrientation(0);
        break;
      default:
        setRequestedOrientation(4);
    }

    super.initViews();
    // The local variable shadows the field. It falls back to getDefaultTitle when the extra is
    // missing or empty, and the result is also stored in the field.
    String title = null;
    if (intent != null)
    {
      title = intent.getStringExtra("title");
    }
    if (StringUtils.isEmpty(title))
      title = getDefaultTitle();
    this.title = title;
    this.titleText.setText(title);
    this.rightText.setOnClickListener(this.clickListener);

    // A rejected URL finishes the activity before the fragment and the close-all button are set
    // up.
    if (!AppUtil.isHttpUrl(urlString))
    {
      finish();
      return;
    }

    // url, show_toolbar and bundle_user_webview_title are always passed. Other extras are copied
    // only when non-empty, positive or true, so the fragment sees them as absent otherwise.
    Bundle bundle = new Bundle();
    bundle.putString("bundle_url", urlString);
    bundle.putBoolean("show_toolbar", showToolbar);
    bundle.putBoolean("bundle_user_webview_title", bUserWebTitle);

    if (!StringUtils.isEmpty(webViewTrackKey))
      bundle.putString("webview_track_key", webViewTrackKey);
    if (!StringUtils.isEmpty(refer))
      bundle.putString("referer", refer);
    if (lAdId > 0L)
      bundle.putLong("ad_id", lAdId);
    if (bHwAcceleration)
      bundle.putBoolean("bundle_no_hw_acceleration", bHwAcceleration);
    if (!StringUtils.isEmpty(tag))
      bundle.putString("gd_label", tag);
    if (!StringUtils.isEmpty(extJson))
      bundle.putString("gd_ext_json", extJson);
    if (!StringUtils.isEmpty(extraHeaders))
      bundle.putString("wap_headers", extraHeaders);

    BrowserFragment fragment = createFragment();
    // The fragment manager holds the fragment strongly once the transaction commits. The activity
    // itself keeps only this weak reference.
    this.fragmentRef = new WeakReference<>(fragment);
    fragment.setFinishOnDismiss(true);
    fragment.setArguments(bundle);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    int id = ResourceUtils.getInstance().getIdentifier("id", "browser_fragment");
    transaction.add(id, fragment);
    transaction.commit();
    this.backButton.setOnClickListener(this.clickListener);

    int closeAllWebPageId = ResourceUtils.getInstance().getIdentifier("id", "close_all_webpage");
    // The layout must contain close_all_webpage, or setting the listener on the next line throws.
    this.closeAllButton = ((ImageView)findViewById(closeAllWebPageId));
    this.closeAllButton.setOnClickListener(this.clickListener);

    // wap_enter is logged only when a gd_label tag was passed. gd_ext_json is attached only if it
    // parses as a JSON object.
    if (!StringUtils.isEmpty(tag))
    {
      JSONObject extObject = null;
      if (!StringUtils.isEmpty(extJson))
        try
        {
          extObject = new JSONObject(extJson);
        }
        catch (Exception e)
        {
          // malformed extra json is logged without it
        }
      EventLogger.onEvent(getApplicationContext(), "wap_stat", "wap_enter", tag, 0L, 0L, extObject);
    }
    if(hideMore){
      this.rightText.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected boolean isSwipeBackEnabled()
  {
    // Swipe-back is on when use_swipe is set or the swipe mode is 1 or 2. The swipe is reversed
    // for every mode except 1.
    return (this.useSwipe) || (this.swipeMode == 1) || (this.swipeMode == 2);
  }

  @Override
  protected boolean isSwipeBackReversed()
  {
    return this.swipeMode != 1;
  }

  @Override
  protected void onBackClicked()
  {
    // When customLayout is 0, the activity finishes and picks a transition. use_anim, use_swipe or
    // mode 2 get the left-in/right-out slide, mode 1 gets the opposite slide, and anything else
    // gets the default. Any other layout delegates to finishWithAnimation.
    if (this.customLayout == 0)
    {
      finish();
      if ((this.useAnim) || (this.useSwipe) || (this.swipeMode == 2))
      {
        overridePendingTransition(ResourceUtils.getInstance().getIdentifier("anim", "slide_in_left"), ResourceUtils.getInstance().getIdentifier("anim", "slide_out_right"));
        return;
      }
      if (this.swipeMode == 1)
      {
        overridePendingTransition(ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"), ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));
        return;
      }
    }
    else
    {
      finishWithAnimation();
    }
  }

  @Override
  public void onBackPressed()
  {
    // Each back press that finds the close-all button not visible schedules it to appear 300 ms
    // later, whether or not the WebView then goes back.
    if ((this.closeAllButton != null) && (this.closeAllButton.getVisibility() != View.VISIBLE))
      this.closeAllButton.postDelayed(new Runnable()
      {
        public void run() {
          BrowserActivity.this.closeAllButton.setVisibility(View.VISIBLE);
        }
      }, 300L);
    WebView webView  = getWebView();
    // Page history is used up first. The activity closes only when the WebView is unavailable or
    // has no earlier page.
    if ((webView != null) && (webView.canGoBack()))
    {
      webView.goBack();
      return;
    }
    onBackClicked();
  }

  public void onPageReady()
  {
  }

  /**
   * Maps each popup action to its menu item id, resolved through ResourceUtils once, when the enum
   * is first used. hideMenuItem uses these ids, while the click handlers look their ids up again.
   */
  protected static enum OperationButton
  {
    refresh(ResourceUtils.getInstance().getIdentifier("id", "refresh"), "refresh"),
    copylink(ResourceUtils.getInstance().getIdentifier("id", "copylink"), "copylink"),
    openwithbrowser(ResourceUtils.getInstance().getIdentifier("id", "openwithbrowser"), "openwithbrowser");
    public int id;
    public String key;

    private OperationButton(int id , String stringKey)
    {
      this.id = id;
      key = stringKey;
    }
  }

}
