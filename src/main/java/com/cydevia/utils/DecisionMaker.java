package com.cydevia.utils;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cydevia.hudcontrol.HudApplication;
import com.cydevia.network.HudNetworkManager;
import com.cydevia.network.packet.command.DisplayNotificationSettingCommandPacket;
import com.cydevia.network.packet.notification.SocialNotificationPacket;

/**
 * Decides whether a posted notification goes to the HUD. Only the messenger apps listed on the
 * notification screen are forwarded, each behind its own switch and the master switch, and only
 * while the HUD is connected.
 */
public class DecisionMaker {

    protected static final String TAG = "hud DecisionMaker";

    /**
     * Android package name, the preference key of its switch, and the package name the HUD knows
     * it by (the one its DisplayNotificationSettingCommandPacket carries).
     */
    private static final String[][] FORWARDED_APPS = {
        { "com.kakao.talk",           "kakao_pref",    DisplayNotificationSettingCommandPacket.DEFAULT_KAKAO_TALK_PACKAGE_NAME },
        { "com.facebook.orca",        "facebook_pref", DisplayNotificationSettingCommandPacket.DEFAULT_FACEBOOK_PACKAGE_NAME },
        { "com.facebook.katana",      "facebook_pref", DisplayNotificationSettingCommandPacket.DEFAULT_FACEBOOK_PACKAGE_NAME },
        { "com.whatsapp",             "whatsapp_pref", DisplayNotificationSettingCommandPacket.DEFAULT_WHATSAPP_PACKAGE_NAME },
        { "com.tencent.mm",           "wechat_pref",   DisplayNotificationSettingCommandPacket.DEFAULT_WECHAT_PACKAGE_NAME },
        { "jp.naver.line.android",    "line_pref",     DisplayNotificationSettingCommandPacket.DEFAULT_LINE_PACKAGE_NAME },
        { "com.skype.raider",         "skype_pref",    DisplayNotificationSettingCommandPacket.DEFAULT_SKYPE_PACKAGE_NAME },
        { "com.viber.voip",           "viber_pref",    DisplayNotificationSettingCommandPacket.DEFAULT_VIBER_PACKAGE_NAME },
        { "com.sgiggle.production",   "tango_pref",    DisplayNotificationSettingCommandPacket.DEFAULT_TANGO_PACKAGE_NAME },
        { "com.nimbuzz",              "nimbuzz_pref",  DisplayNotificationSettingCommandPacket.DEFAULT_NIMBUZZ_PACKAGE_NAME },
        { "kik.android",              "kik_pref",      DisplayNotificationSettingCommandPacket.DEFAULT_KIK_PACKAGE_NAME },
        { "org.telegram.messenger",   "telegram_pref", DisplayNotificationSettingCommandPacket.DEFAULT_TELEGRAM_PACKAGE_NAME },
    };

    /**
     * Sends n to the HUD as a SocialNotificationPacket with the app's HUD package name and the
     * title and text from n.extras. tag and id are not used; key and source are only logged.
     */
    public void handleActionAdd(Notification n, String packageName, String tag, int id, String key, Context context, String source) {
        String[] app = null;
        for (String[] entry : FORWARDED_APPS) {
            if (entry[0].equals(packageName)) {
                app = entry;
                break;
            }
        }
        if (app == null || n == null) {
            return;
        }

        HudApplication hudApplication = (HudApplication) context.getApplicationContext();
        // Both switches default to on, as on the notification screen.
        if (!hudApplication.settings.getBoolean("cydevia_display_notification_pref", true)
                || !hudApplication.settings.getBoolean(app[1], true)) {
            return;
        }
        HudNetworkManager hudNetworkManager = hudApplication.hudNetworkManager;
        if (!hudApplication.isHudConnect() || hudNetworkManager == null) {
            return;
        }

        Bundle extras = n.extras;
        CharSequence title = extras != null ? extras.getCharSequence(Notification.EXTRA_TITLE) : null;
        CharSequence text = extras != null ? extras.getCharSequence(Notification.EXTRA_TEXT) : null;

        SocialNotificationPacket pkt = new SocialNotificationPacket();
        pkt.setPackageName(app[2]);
        pkt.setTitle(title != null ? title.toString() : "");
        pkt.setMessage(text != null ? text.toString() : "");
        boolean result = hudNetworkManager.sendPacket(pkt);
        Log.d(TAG, "handleActionAdd " + source + " " + packageName + " key " + key + " sent : " + result);
    }
}
