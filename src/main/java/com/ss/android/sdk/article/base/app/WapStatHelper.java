/*
 * Gathers statistics for a WebView page and reports them as wap_stat events. The WebView callbacks
 * (onPageStarted, onPageFinished, onLinkClicked, onReceiveError, onUrlLoading) update fields in
 * this object, and the report methods read those fields later. reportLoadStat sends a load time or
 * a failure type, reportJumpLinks sends the clicked links under a track key, and reportJumpCount
 * sends the navigation count. Only the link list, the track key and the jump counter are reset by
 * reporting; the timing and error fields are never reset here.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WapStatHelper {
   boolean fileUrlSeen;
   /**
    * Counts navigations accepted by onUrlLoading; reportJumpCount sends one less than this count.
    */
   int jumpCount;
   private long pageStartTime;
   private long pageFinishTime;
   /**
    * True when a link to another url was clicked before the page finished; onPageFinished then
    * stops recording, and reportLoadStat uses the plain load label.
    */
   private boolean clickedToRedirect;
   private boolean pageFinished;
   private boolean receiveError;
   private int errorCode;
   private String trackKey;
   private List<String> jumpLinks;

   public WapStatHelper() {
      this.fileUrlSeen = false;
      this.jumpCount = 0;
      this.pageStartTime = 0L;
      this.pageFinishTime = 0L;
      this.clickedToRedirect = false;
      this.pageFinished = false;
      this.receiveError = false;
      this.trackKey = null;
      this.jumpLinks = new ArrayList();
   }

   /**
    * Sends the non-empty links as a JSON string with trackKey and logExtra, then clears trackKey
    * so the key is used once. The list is cleared whenever it was non-empty, even when no key is
    * set, no link qualifies or JSON building throws.
    */
   public void reportJumpLinks(Context context, long extValue, String logExtra) {
      if(this.jumpLinks != null && !this.jumpLinks.isEmpty()) {
         try {
            if(!StringUtils.isEmpty(this.trackKey)) {
               JSONObject extra = new JSONObject();
               JSONArray links = new JSONArray();
               Iterator iterator = this.jumpLinks.iterator();

               boolean hasLink = false;
               while(iterator.hasNext()) {
                  String link = (String)iterator.next();
                  if(!StringUtils.isEmpty(link)) {
                     hasLink = true;
                     links.put(link);
                  }
               }

               if(hasLink) {
                  extra.put("track_key", this.trackKey);
                  extra.put("links", links.toString());
                  extra.put("log_extra", logExtra);
                  EventLogger.onEvent(context, "wap_stat", "jump_links", (String)null, 0L, extValue, extra);
                  this.trackKey = null;
               }
            }
         } catch (Exception e) {
            ;
         }

         this.jumpLinks.clear();
      }
   }

   public void onPageStarted(WebView view, String url, boolean enabled, String targetUrl) {
      // Records only the first start, and only when enabled is true and
      // AppUtil.isSameUrlIgnoringFragment matches url against targetUrl.
      if(view != null && !TextUtils.isEmpty(url) && enabled && AppUtil.isSameUrlIgnoringFragment(targetUrl, url) && this.pageStartTime == 0L) {
         this.pageStartTime = System.currentTimeMillis();
         Logger.d("WapStatHelper", "pageStarted");
      }

   }

   public void onPageFinished(WebView view, String url) {
      if(view != null && !TextUtils.isEmpty(url)) {
         if(!this.clickedToRedirect) {
            this.pageFinishTime = System.currentTimeMillis();
            this.pageFinished = true;
            Logger.d("WapStatHelper", "pageFinished");
         }

      }
   }

   public void setTrackKey(String trackKey) {
      this.trackKey = trackKey;
   }

   /**
    * Every clicked url is kept for reportJumpLinks. Example: original url a, clicked url b before
    * the page finishes gives true; the same click after the finish, or a click on a, gives false.
    */
   public void onLinkClicked(WebView view, String url) {
      if(view != null && !TextUtils.isEmpty(url)) {
         this.jumpLinks.add(url);
         boolean redirect;
         if(!TextUtils.isEmpty(view.getOriginalUrl()) && !view.getOriginalUrl().equals(url) && !this.pageFinished) {
            redirect = true;
         } else {
            redirect = false;
         }

         this.clickedToRedirect = redirect;
         Logger.d("WapStatHelper", "click to redirect: " + this.clickedToRedirect);
      }

   }

   /**
    * Returns null for an empty url, otherwise the webview_track_key query value, which is null
    * when absent.
    */
   public static String parseTrackKey(String url) {
      return StringUtils.isEmpty(url)?null:Uri.parse(url).getQueryParameter("webview_track_key");
   }

   public void onReceiveError(WebView view, int errorCode, String description) {
      this.receiveError = true;
      this.errorCode = errorCode;
   }

   /**
    * Reports nothing unless a start time was recorded, and nothing when there is no network; any
    * exception ends the method silently.
    */
   public void reportLoadStat(WebView view, ArticleItem article, long extValue) {
      if(view != null && this.pageStartTime != 0L && article != null) {
         String label;
         // The label becomes load_finish only for a finished page with no redirect click and no
         // error.
         if(this.clickedToRedirect || !this.pageFinished || this.receiveError) {
            label = "load";
            Logger.d("WapStatHelper", "finish: " + this.pageFinished + " receiveError: " + this.receiveError + " clickToRedirect: " + this.clickedToRedirect);
         } else {
            label = "load_finish";
         }

         try {
            Context context = view.getContext();
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
            if(networkType != NetworkUtils.NetworkType.NONE) {
               SdkAppData appData = SdkAppData.getInstance();
               JSONObject extra = new JSONObject();
               extra.put("ac", NetworkUtils.getNetworkAccessType(networkType));
               String tag;
               if(this.receiveError) {
                  tag = "load_fail";
                  // maps WebViewClient error codes to stat error types
                  byte errorType;
                  switch(this.errorCode) {
                  case -9:
                     errorType = 21;
                     break;
                  case -8:
                     errorType = 2;
                     break;
                  case -7:
                     errorType = 4;
                     break;
                  case -6:
                     errorType = 8;
                     break;
                  case -2:
                     errorType = 11;
                     break;
                  default:
                     errorType = 1;
                  }

                  extra.put("error", errorType);
               } else {
                  // With no finish time, the tag is load and the elapsed time runs up to now.
                  if(this.pageFinishTime > 0L) {
                     tag = label;
                  } else {
                     tag = "load";
                  }

                  long elapsed;
                  if(this.pageFinishTime > 0L) {
                     elapsed = this.pageFinishTime - this.pageStartTime;
                  } else {
                     elapsed = System.currentTimeMillis() - this.pageStartTime;
                  }

                  long loadTime = elapsed;
                  long wifiLimit = appData.getWapLoadTimeLimitWifi();
                  long mobileLimit = appData.getWapLoadTimeLimitMobile();
                  long defaultWifiLimit;
                  // A positive extValue lowers both default thresholds to 1 ms; configured limits
                  // of zero or more replace these defaults.
                  if(extValue > 0L) {
                     defaultWifiLimit = 1L;
                  } else {
                     defaultWifiLimit = 3000L;
                  }

                  long defaultMobileLimit;
                  if(extValue > 0L) {
                     defaultMobileLimit = 1L;
                  } else {
                     defaultMobileLimit = 5000L;
                  }

                  long wifiThreshold;
                  if(wifiLimit < 0L) {
                     wifiThreshold = defaultWifiLimit;
                  } else {
                     wifiThreshold = wifiLimit;
                  }

                  long mobileThreshold;
                  if(mobileLimit < 0L) {
                     mobileThreshold = defaultMobileLimit;
                  } else {
                     mobileThreshold = mobileLimit;
                  }

                  // a zero threshold or a load faster than it skips the report
                  if(networkType == NetworkUtils.NetworkType.WIFI) {
                     if(wifiThreshold == 0L || loadTime < wifiThreshold) {
                        loadTime = 0L;
                     }
                  } else if(mobileThreshold == 0L || loadTime < mobileThreshold) {
                     loadTime = 0L;
                  }

                  if(loadTime <= 0L) {
                     if(Logger.debug()) {
                        Logger.d("WapStatHelper", "skip wap_stat " + tag + " " + elapsed + " " + wifiThreshold + " " + mobileThreshold);
                     }

                     return;
                  }

                  // Example: on wifi with a negative configured limit and extValue 0, the
                  // threshold is 3000; a 2500 ms load is skipped and a 4000 ms load is sent as
                  // 4000. Loads are capped at 90000.
                  extra.put("load_time", Math.min(loadTime, 90000L));
               }

               extra.put("item_id", article.mItemId);
               extra.put("aggr_type", article.mAggrType);
               // The article's group id goes out as the event value.
               AppLogManager.onEvent(context, "wap_stat", tag, (String)null, article.mGroupId, extValue, extra);
               if(Logger.debug()) {
                  Logger.d("WapStatHelper", "tag: " + tag + " load_time: " + extra.get("load_time"));
                  return;
               }
            }
         } catch (Exception e) {
            return;
         }

      }
   }

   public void reportStayPage(Context context, long value, long extValue) {
      EventLogger.onEvent(context, "wap_stat", "stay_page", (String)null, value, extValue);
   }

   /**
    * Counts a url only when it equals the view's current url and is not about:blank.
    */
   public void onUrlLoading(WebView view, String url, boolean isRedirect) {
      if(!StringUtils.isEmpty(url) && url.equals(view.getUrl()) && !url.equals("about:blank")) {
         // only the first local file page counts as a jump
         if(url.startsWith("file://") && !this.fileUrlSeen) {
            this.fileUrlSeen = true;
         } else if(url.startsWith("file://") && this.fileUrlSeen) {
            return;
         }

         ++this.jumpCount;
      }

   }

   /**
    * Example: three counted navigations with a positive extValue send 2; the counter resets even
    * when nothing is sent.
    */
   public void reportJumpCount(Context context, long extValue) {
      if(extValue > 0L && this.jumpCount > 1) {
         EventLogger.onEvent(context, "wap_stat", "jump_count", (String)null, (long)(this.jumpCount - 1), extValue);
      }

      this.jumpCount = 0;
   }
}
