/*
 * Handles what follows when a user favorites (repins) an item. It may ask once whether favorites
 * should also be shared, may ask once to log in, and forwards the item to the account's selected
 * share platforms through a background CommentPoster. When no platform is bound, the item is
 * parked in pendingItem until handleActionCode receives a known action code. CommentPoster replies
 * through the WeakHandler to handleMsg, which shows a success toast or maps the failure code to an
 * error toast, and can refresh session or expired-platform state in SpipeData. Repin and digg/bury
 * sends are quiet: they never toast failures, and toast success only when alwaysNotify is set.
 */
package com.ss.android.sdk.article.base.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.Channel;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.thread.CommentPoster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class FavoriteShareHelper implements WeakHandler.HandlerCallback {
   final Context appContext;
   final ActiveStateHolder host;
   final SdkAppData articleConfig;
   final SpipeData accountManager;
   /**
    * Snapshot of the platforms taken in the constructor, minus one qzone_sns entry; it is used
    * only for the success-toast names, so later platform changes are not seen here.
    */
   Channel[] shareTargets;
   final WeakHandler handler;
   /**
    * Item and group waiting for a bound platform; sendOrDefer sets them and handleActionCode reads
    * them.
    */
   SpipeItem pendingItem;
   long pendingGroupId;
   /**
    * When true, quiet sends still show the success toast; failure toasts for quiet sends stay
    * suppressed either way.
    */
   final boolean alwaysNotify;

   public FavoriteShareHelper(Context context, ActiveStateHolder host, SdkAppData articleConfig, boolean alwaysNotify) {
      // Messages that CommentPoster posts to this handler arrive in handleMsg through the
      // HandlerCallback interface.
      this.handler = new WeakHandler(this);
      this.appContext = context;
      this.host = host;
      this.articleConfig = articleConfig;
      this.alwaysNotify = alwaysNotify;
      this.accountManager = SpipeData.getInstance();
      this.updateShareTargets(this.accountManager.getPlatforms());
   }

   /**
    * Copies the array and removes at most one qzone_sns entry, scanning from the end so the last
    * match goes; for example, [A, qzone_sns, B] becomes [A, B].
    */
   private void updateShareTargets(Channel[] platforms) {
      ArrayList targets = new ArrayList(Arrays.asList(platforms));

      for(int index = targets.size() - 1; index >= 0; --index) {
         if("qzone_sns".equals(((Channel)targets.get(index)).name)) {
            targets.remove(index);
            break;
         }
      }

      // toArray fills a presized array that is large enough, so the result has exactly the
      // remaining entries.
      this.shareTargets = new Channel[targets.size()];
      this.shareTargets = (Channel[])targets.toArray(this.shareTargets);
   }

   public boolean favorItem(SpipeItem item, long groupId) {
      // Passes checkLogin as false, so the login-prompt branch of favorItemWithShare is never
      // reached from here.
      return this.favorItemWithShare(item, groupId, false);
   }

   /**
    * Returns true only after showing a one-time prompt (the share dialog or the login dialog); the
    * share-enabled branch returns false even when it opens the dialog. A null item, or one without
    * mUserRepin, returns false and does nothing.
    */
   public boolean favorItemWithShare(SpipeItem item, long groupId, boolean checkLogin) {
      if(item != null && item.mUserRepin) {
         if(this.articleConfig.isShareWhenFavor()) {
            EventLogger.onEvent(this.appContext, "xiangping", "favorite_forward");
            // With a bound platform the share goes out now; otherwise the confirm button of the
            // dialog parks the item through sendOrDefer.
            if(this.accountManager.isAnyPlatformBound()) {
               this.sendOrDefer(item, groupId, true, false);
            } else {
               this.showShareWhenFavorDialog(item, groupId);
            }
         } else {
            if(!checkLogin || this.accountManager.isLogin()) {
               // The flag is set before the dialog opens, so later favorites skip this dialog
               // whatever the user answers.
               if(!this.articleConfig.isShareWhenFavorShowed()) {
                  this.articleConfig.setShareWhenFavorShowed(this.appContext, true);
                  this.showShareWhenFavorDialog(item, groupId);
                  return true;
               }

               return false;
            }

            // Reached only when checkLogin is true and the user is logged out; the login dialog is
            // likewise offered once.
            if(!this.articleConfig.isLoginDlgShownWhenFavor()) {
               this.articleConfig.setLoginDlgShownWhenFavor(true);
               showLoginWhenFavorDialog(this.articleConfig, this.appContext);
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public void forwardItem(SpipeItem item) {
      this.checkDiggState(item, 0L);
   }

   public void checkDiggState(SpipeItem item, long groupId) {
      if(item != null) {
         if(item.mUserDigg || item.mUserBury) {
            ;
         }
      }
   }

   // Sends the deferred share once the user has bound a platform.
   public boolean handleActionCode(int actionCode) {
      boolean handled = false;
      // Each code picks the send kind: 1005 sends as a comment, with a toast on failure; 1004
      // sends as a quiet repin; 1006 sends as a quiet digg or bury. Any other code, or no pending
      // item, returns false.
      if(this.pendingItem != null) {
         if(actionCode == 1005) {
            this.sendForward(this.pendingItem, this.pendingGroupId, false, false);
            handled = true;
         } else if(actionCode == 1004) {
            this.sendForward(this.pendingItem, this.pendingGroupId, true, false);
            handled = true;
         } else {
            if(actionCode == 1006) {
               this.sendForward(this.pendingItem, this.pendingGroupId, false, true);
               return true;
            }
         }
      }

      return handled;
   }

   /**
    * Confirm switches share-when-favor on, then sends or parks the item via sendOrDefer; cancel
    * switches it off and sends nothing.
    */
   void showShareWhenFavorDialog(final SpipeItem item, final long groupId) {
      AlertDialog.Builder builder = this.articleConfig.createDialogBuilder(this.appContext);
      builder.setMessage(ResourceUtils.getInstance().getResourceId("string", "ss_hint_share_when_favor"));
      builder.setPositiveButton(ResourceUtils.getInstance().getResourceId("string", "ss_label_share_when_favor_confirm"), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            if(!FavoriteShareHelper.this.articleConfig.isShareWhenFavor()) {
               FavoriteShareHelper.this.articleConfig.setShareWhenFavor(FavoriteShareHelper.this.appContext, true);
            }

            // static call, the null receiver is never dereferenced
            ((EventLogger)null).onEvent(FavoriteShareHelper.this.appContext, "xiangping", "favorite_forward_alert_on");
            FavoriteShareHelper.this.sendOrDefer(item, groupId, true, false);
         }
      });
      builder.setNegativeButton(ResourceUtils.getInstance().getResourceId("string", "ss_label_share_when_favor_cancel"), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            FavoriteShareHelper.this.articleConfig.setShareWhenFavor(FavoriteShareHelper.this.appContext, false);
            ((EventLogger)null).onEvent(FavoriteShareHelper.this.appContext, "xiangping", "favorite_forward_alert_off");
         }
      });
      builder.show();
   }

   public static void showLoginWhenFavorDialog(SdkAppData appData, Context context) {
      AlertDialog.Builder builder = appData.createDialogBuilder(context);
      builder.setTitle(ResourceUtils.getInstance().getResourceId("string", "tip"));
      builder.setMessage(ResourceUtils.getInstance().getResourceId("string", "ss_hint_login_when_favor"));
      builder.setPositiveButton(ResourceUtils.getInstance().getResourceId("string", "ss_hint_login_when_favor_confirm"), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      builder.setNegativeButton(ResourceUtils.getInstance().getResourceId("string", "ss_hint_login_when_favor_cancel"), (DialogInterface.OnClickListener)null);
      builder.show();
   }

   /**
    * Sends now when any platform is bound; otherwise it stores the item so that handleActionCode
    * can send it later.
    */
   void sendOrDefer(SpipeItem item, long groupId, boolean isRepin, boolean isDiggOrBury) {
      if(this.accountManager.isAnyPlatformBound()) {
         this.sendForward(item, groupId, isRepin, isDiggOrBury);
      } else {
         this.pendingItem = item;
         this.pendingGroupId = groupId;
      }

   }

   /**
    * Reads the selected platforms from SpipeData at call time, not from shareTargets, skipping
    * qzone_sns; a null item, a logged-out user or an empty selection sends nothing.
    */
   void sendForward(SpipeItem item, long groupId, boolean isRepin, boolean isDiggOrBury) {
      if(item != null) {
         if(this.accountManager == null || !this.accountManager.isLogin()) {
            return;
         }

         ArrayList platformNames = new ArrayList();
         Channel[] platforms = this.accountManager.getPlatforms();
         int count = platforms.length;

         for(int index = 0; index < count; ++index) {
            Channel platform = platforms[index];
            if(platform.selected && !"qzone_sns".equals(platform.name)) {
               platformNames.add(platform.name);
            }
         }

         if(!platformNames.isEmpty()) {
            String action;
            // Repin takes priority, so with both flags true the action is repin; a digg/bury send
            // becomes bury when item.mUserBury is set and digg otherwise.
            if(isRepin) {
               action = "repin";
            } else if(isDiggOrBury) {
               if(item.mUserBury) {
                  action = "bury";
               } else {
                  action = "digg";
               }
            } else {
               action = "comment";
            }

            boolean quiet;
            if(isRepin || isDiggOrBury) {
               quiet = true;
            } else {
               quiet = false;
            }

            // Offline, nothing is posted, and only a non-quiet send shows the failure toast.
            if(!NetworkUtils.isNetworkAvailable(this.appContext)) {
               if(!quiet) {
                  this.showToast(ResourceUtils.getInstance().getResourceId("drawable", "ic_toast_post_fail"), ResourceUtils.getInstance().getResourceId("string", "ss_send_fail_no_connection"));
               }

            } else {
               // 101 marks a quiet send, see handleMsg
               int quietFlag;
               if(quiet) {
                  quietFlag = 101;
               } else {
                  quietFlag = 0;
               }

               (new CommentPoster(this.appContext, this.handler, platformNames, null, item, groupId, action, true, quietFlag, 0L)).execute();
               // Logs one event per platform; a platform named x gives the label x_share. This
               // runs as soon as the poster starts, before any result arrives.
               Iterator iterator = platformNames.iterator();

               String platformName;
               while(iterator.hasNext()) {
                  platformName = (String)iterator.next();
                  if(platformName != null) {
                     EventLogger.onEvent(this.appContext, "xiangping", platformName + "_share");
                  }
               }

            }
         }
      }
   }

   void showToast(int iconId, int messageId) {
      ToastUtils.showToast(this.appContext, messageId);
   }

   /**
    * Does nothing once the host view is no longer valid, so results that arrive after the screen
    * is gone are dropped.
    */
   public void handleMsg(Message msg) {
      if(this.host.isViewValid()) {
         boolean quiet;
         if(msg.arg2 == 101) {
            quiet = true;
         } else {
            quiet = false;
         }

         switch(msg.what) {
         // Reaches the success toast only while the host is active; when the message carries a
         // CommentItem and arg1 is 108, that item's expiredPlatform goes to checkExpiredPlatforms.
         case 1009:
            if(this.host.isActive()) {
               this.showSendSuccess(quiet);
               CommentItem comment = null;
               if(msg.obj instanceof CommentItem) {
                  comment = (CommentItem)msg.obj;
               }

               if(comment != null) {
                  if(this.accountManager != null && msg.arg1 == 108) {
                     this.accountManager.checkExpiredPlatforms(comment.expiredPlatform, this.appContext);
                  }

                  return;
               }
            }

            return;
         // Runs even while the host is inactive; the failure handler checks activity itself before
         // it toasts.
         case 1010:
            this.handleSendFailure(msg, quiet);
            return;
         default:
            return;
         }
      }

   }

   /**
    * Starts from the unknown-failure text: 12, 14 and 15 pick the no-connection, timeout and
    * network-error texts. 105 logs the account out, and 108 refreshes the session and passes a
    * String obj to checkExpiredPlatforms; both pick the session-expired text. These account
    * changes happen for quiet sends too; only the toast is skipped.
    */
   void handleSendFailure(Message msg, boolean quiet) {
      int messageId = ResourceUtils.getInstance().getResourceId("string", "ss_send_fail_unknown");
      switch(msg.arg1) {
      case 12:
         messageId = ResourceUtils.getInstance().getResourceId("string", "ss_send_fail_no_connection");
         break;
      case 14:
         messageId = ResourceUtils.getInstance().getResourceId("string", "ss_send_fail_network_timeout");
         break;
      case 15:
         messageId = ResourceUtils.getInstance().getResourceId("string", "ss_send_fail_network_error");
         break;
      case 105:
         if(this.accountManager != null) {
            this.accountManager.logout();
         }

         messageId = ResourceUtils.getInstance().getResourceId("string", "ss_send_fail_session_expire");
         break;
      case 108:
         if(this.accountManager != null) {
            this.accountManager.refreshSession(this.appContext);
            String expiredPlatforms;
            if(msg.obj != null && msg.obj instanceof String) {
               expiredPlatforms = (String)msg.obj;
               this.accountManager.checkExpiredPlatforms(expiredPlatforms, this.appContext);
            }
         }

         messageId = ResourceUtils.getInstance().getResourceId("string", "ss_send_fail_session_expire");
      }

      if(this.host.isActive() && !quiet) {
         this.showToast(ResourceUtils.getInstance().getResourceId("drawable", "ic_toast_post_fail"), messageId);
      }

   }

   /**
    * Builds display names from the constructor-time snapshot via getString(target.id), keeping the
    * selected entries other than qzone_sns.
    */
   ArrayList<String> getSelectedShareNames() {
      ArrayList names = new ArrayList();
      Channel[] targets = this.shareTargets;
      int count = targets.length;

      for(int index = 0; index < count; ++index) {
         Channel target = targets[index];
         if(target.selected && !"qzone_sns".equals(target.name)) {
            names.add(this.appContext.getString(target.id));
         }
      }

      return names;
   }

   /**
    * Example: names A, B and C give "A", delimiter, "B", delimiter, "C" inserted into the success
    * pattern; with no names the plain success text is shown.
    */
   void showSendSuccess(boolean quiet) {
      if(this.host != null && this.host.isActive()) {
         ArrayList names = this.getSelectedShareNames();
         if(!quiet || this.alwaysNotify) {
            if(names.isEmpty()) {
               ToastUtils.showToast(this.appContext, ResourceUtils.getInstance().getResourceId("string", "ss_send_success"));
            } else {
               StringBuffer buffer = new StringBuffer();
               buffer.append((String)names.get(0));

               for(int index = 1; index < names.size(); ++index) {
                  buffer.append(this.appContext.getString(ResourceUtils.getInstance().getResourceId("string", "ss_send_success_delimiter")));
                  buffer.append((String)names.get(index));
               }

               String message = String.format(this.appContext.getString(ResourceUtils.getInstance().getResourceId("string", "ss_send_success_pattern")), new Object[]{buffer});
               ToastUtils.showToast(this.appContext, message);
            }

         }
      }
   }
}
