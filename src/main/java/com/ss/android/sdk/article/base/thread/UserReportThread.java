/*
 * Reports a user to the server and hands the result to a Handler, using the same success and
 * failure messages as the article report. run sends the user id, the report type and an optional
 * content field as name-value pairs, then checks the JSON reply with isSuccess.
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
import com.ss.android.sdk.article.base.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserReportThread extends JsonApiThread {
   private final Handler mHandler;
   private final Context mContext;
   private long mUserId;
   private int mReportType;
   private String mContent;

   public UserReportThread(Context context, Handler handler, int type, String reason, long userId) {
      // The application context is kept only for mapping a caught throwable to an error code.
      this.mContext = context != null?context.getApplicationContext():null;
      this.mHandler = handler;
      this.mReportType = type;
      this.mContent = reason;
      this.mUserId = userId;
   }

   @Override
   public void run() {
      // This code stays 18 when the user id is zero or negative, since no request is sent and
      // control drops to the failure message.
      int errorCode = 18;

      try {
         List params = new ArrayList();
         if(this.mUserId > 0L) {
            params.add(new BasicNameValuePair("user_id", String.valueOf(this.mUserId)));
            params.add(new BasicNameValuePair("report_type", String.valueOf(this.mReportType)));
            if(!StringUtils.isEmpty(this.mContent)) {
               params.add(new BasicNameValuePair("content", this.mContent));
            }

            // Unlike the article report, the fields go through executePost as name-value pairs
            // instead of a compressed JSON body.
            String response = NetworkUtils.executePost(-1, ApiUrls.USER_REPORT_URL, params);
            if(StringUtils.isEmpty(response)) {
               errorCode = 17;
            } else {
               JSONObject json = new JSONObject(response);
               // A reply failing isSuccess is logged and, like an empty reply, gives code 17.
               if(!this.isSuccess(json)) {
                  Logger.w("ReportThread", "report error " + response);
                  errorCode = 17;
               } else {
                  if(this.mHandler != null) {
                     this.mHandler.sendEmptyMessage(1034);
                     return;
                  }

                  return;
               }
            }
         }
      } catch (Throwable t) {
         errorCode = AppUtil.getErrorCode(this.mContext, t);
      }

      // Every failure path ends here, sending 1035 with the code in arg1 when a handler exists.
      if(this.mHandler != null) {
         Message msg = this.mHandler.obtainMessage(1035);
         msg.arg1 = errorCode;
         this.mHandler.sendMessage(msg);
      }

   }
}
