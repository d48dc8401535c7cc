/*
 * Turns incoming call and SMS broadcasts into HUD notification packets while the HUD is connected.
 * onReceive ignores broadcasts without extras and checks the settings preferences before each
 * send; every preference defaults to on. SearchName replaces a phone number with a contact's
 * display name through the contacts PhoneLookup table and falls back to the number itself.
 */
package com.cydevia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.cydevia.hudcontrol.HudApplication;
import com.cydevia.network.packet.notification.InComingCallNotificationPacket;
import com.cydevia.network.packet.notification.SocialNotificationPacket;

public class notifyBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "hud smsService";

    /**
     * Returns the first matching contact's name. If there is no match, the cursor is null or the
     * query throws (for example, without contacts permission), it returns the number it was given.
     */
    private String SearchName(Context context, String phone)
    {
        //전화번호 -> 이름
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        String[] proj = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return phone;
            }
        } catch ( Exception e ) {
            return phone;
        }

        // The cursor is closed only on this path; the early returns above never opened one.
        if (cursor.moveToFirst()) {
            phone = cursor.getString(0);
        }
        cursor.close();
        return phone;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HudApplication app =  (HudApplication)context.getApplicationContext();
        SharedPreferences settings = app.settings;
        String intentAction = intent.getAction();

        Bundle bundle = intent.getExtras();
        // Broadcasts without extras are dropped before the HUD check.
        if(bundle == null) return;

        if(!app.isHudConnect()) return;

        if(intentAction.equals("android.intent.action.PHONE_STATE")){
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);

            // Only ringing sends a packet, and only when both call_pref and
            // cydevia_display_notification_pref are on.
            if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                if(!settings.getBoolean("call_pref", true)) return;
                if(!settings.getBoolean("cydevia_display_notification_pref", true)) return;

                InComingCallNotificationPacket pkt = new InComingCallNotificationPacket();
                pkt.setPackageName("com.cydevia.call");
                // The packet title is the caller's contact name, or the raw incoming number when
                // no contact matches.
                pkt.setTitle(SearchName(context, bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)));
                app.hudNetworkManager.sendPacket(pkt);

            }else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

            }else if( intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

            }
        }else if(intentAction.equals("android.provider.Telephony.SMS_RECEIVED")){
            // The general display switch is checked before the message parts are read.
            if(!settings.getBoolean("cydevia_display_notification_pref", true)) return;

            // The sender comes from the first message part; the body joins every part, as a long
            // message arrives in several.
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);

            if(msgs!= null && msgs.length > 0) {
                // sms_pref is checked only after at least one message part has been decoded.
                if(!settings.getBoolean("sms_pref", true)) return;
                SocialNotificationPacket pkt = new SocialNotificationPacket();
                pkt.setPackageName("com.cydevia.sms");
                pkt.setTitle(SearchName(context, msgs[0].getOriginatingAddress()));
                StringBuilder body = new StringBuilder();
                for (SmsMessage msg : msgs) {
                    body.append(msg.getMessageBody());
                }
                pkt.setMessage(body.toString());
                app.hudNetworkManager.sendPacket(pkt);
            }
        }
    }
}
