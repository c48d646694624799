/*
 * Card for call-style ads that adds phone number, button text, alert text and action type to the
 * base card fields. It accepts only adType 3 with a positive adId and logs a feed_call event for
 * action type 1.
 */
package com.ss.android.sdk.minusscreen.model;

import android.content.Context;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;

import org.json.JSONObject;

public class PhoneCallCard extends  BaseAdCard {
    public String alertText2; //点击后提示弹窗
    //拨打电话信息
    public String phoneNumber;  //电话号码
    public String buttonText2;   //btn文案
    public int actionType;               //行为类型  1 直接呼叫
    public PhoneCallCard(int cardType) {
        super(cardType);
    }

    @Override
    public void fromJson(JSONObject source) {
        super.fromJson(source);
        if (source == null) {
            return;
        }
        try {
            actionType = source.optInt("action_type");
            phoneNumber = source.optString("phone_number");
            buttonText2 = source.optString("btn_text");
            alertText2 = source.optString("alert_text");
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isValid() {
        // Replaces the base check entirely, so BaseAdCard's adType-1 rule and the parent's isValid
        // are never consulted.
        if (adId <= 0
                ||adType != 3) {
            return false;
        }
        return true;
    }

    public void callPhone(Context context, String label) {
        // A null context or an empty label returns without logging; action types other than 1 also
        // log nothing.
        if (context == null || StringUtils.isEmpty(label)) {
            return;
        }
        switch (actionType) {
            case 1:
                try{
                    EventLogger.onEvent(context, "feed_call", label, adId,
                            actionType);
                }catch (Exception e){

                }
                break;
            default:
                break;
        }
    }
}
