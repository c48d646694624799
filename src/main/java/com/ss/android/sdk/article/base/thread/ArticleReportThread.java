/*
 * Posts a report about an article as a gzip-compressed JSON body and hands the outcome to a
 * Handler. run builds the body from the article's ids, the report type and the optional reason and
 * HTML, posts it, and parses the reply. Success sends message 1034, while every failure path falls
 * through to a single message 1035 that carries an error code in arg1.
 */
package com.ss.android.sdk.article.base.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.ApiUrls;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.util.AppUtil;

import org.json.JSONObject;

public class ArticleReportThread extends JsonApiThread {
   private final Handler mHandler;
   private final Context mContext;
   private ArticleItem mArticle;
   private int mReportType;
   private String mContent;
   private String mHtml;

   public ArticleReportThread(Context context, Handler handler, int type, String reason, ArticleItem article, String html) {
      // Only the application context is kept, and it is used solely to turn a caught throwable
      // into an error code.
      this.mContext = context != null?context.getApplicationContext():null;
      this.mHandler = handler;
      this.mReportType = type;
      this.mContent = reason;
      this.mArticle = article;
      this.mHtml = html;
   }

   @Override
   public void run() {
      // This code stays 18 when the article is null or its group id is not positive, because no
      // request is made then.
      int errorCode = 18;

      try {
         if(this.mArticle != null && this.mArticle.mGroupId > 0L) {
            JSONObject body = new JSONObject();
            body.put("group_id", this.mArticle.mGroupId);
            body.put("item_id", this.mArticle.mItemId);
            body.put("aggr_type", this.mArticle.mAggrType);
            body.put("report_type", this.mReportType);
            // A null or empty reason or HTML is left out of the body instead of being sent as an
            // empty field.
            if(!StringUtils.isEmpty(this.mContent)) {
               body.put("report_content", this.mContent);
            }

            if(!StringUtils.isEmpty(this.mHtml)) {
               body.put("html", this.mHtml);
            }

            byte[] bytes = body.toString().getBytes();
            String response = NetworkUtils.postData(-1, ApiUrls.ARTICLE_REPORT_URL, bytes, NetworkUtils.CompressType.GZIP, "application/json; charset=utf-8");
            // An empty reply and a reply that fails isSuccess both set code 17 and drop to the
            // failure message.
            if(StringUtils.isEmpty(response)) {
               errorCode = 17;
            } else {
               JSONObject json = new JSONObject(response);
               if(!this.isSuccess(json)) {
                  Logger.w("ReportThread", "report error " + response);
                  errorCode = 17;
               } else {
                  // Returning here skips the failure message below, so with a null handler a
                  // success is not reported at all.
                  if(this.mHandler != null) {
                     this.mHandler.sendEmptyMessage(1034);
                     return;
                  }

                  return;
               }
            }
         }
      } catch (Throwable t) {
         // Any throwable, including a JSONException from building the body or parsing the reply,
         // is mapped to a code by AppUtil.
         errorCode = AppUtil.getErrorCode(this.mContext, t);
      }

      if(this.mHandler != null) {
         Message msg = this.mHandler.obtainMessage(1035);
         msg.arg1 = errorCode;
         this.mHandler.sendMessage(msg);
      }

   }
}
