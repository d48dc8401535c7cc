/*
 * Robolectric tests of HudMainActivity's settings screen while it is connected to a HudStandIn.
 * Each test clicks controls, checks the command the HUD last received, and often restarts the
 * activity to show the choice was stored and restored. Helper click() idles the looper after every
 * click so posted work runs before the assertions. restart() destroys the activity and starts a
 * new one through AppRun.startMain with the same HUD. Dialogs are found through the latest dialog
 * Robolectric recorded, so the order in which dialogs open matters.
 */
package com.cydevia.hudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.TetheringManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydevia.network.packet.command.*;
import com.cydevia.packet.internal.LcdModePacket;
import com.cydevia.packet.internal.SoundTestPacket;
import com.cydevia.standin.HudStandIn;
import com.cydevia.standin.ShadowTetheringManager;
import com.cydevia.utils.HudDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final HudStandIn hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", "CYDEVIA-HUD&1.3.0&1.0.0");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same application object, cast to read mode, Wi-Fi state and its settings preferences.
     */
    private final HudApplication hudApplication = (HudApplication) app;
    private ActivityController<HudMainActivity> controller;
    private HudMainActivity main;

    @Before
    public void startAndConnect() {
        controller = AppRun.startConnected(hud);
        main = controller.get();
        // Drops intents started during connect, so later getNextStartedActivity calls see only
        // what the test triggers.
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    // Modes

    @Test
    public void castModeButtonSendsTheModeAndComesBackAfterRestart() {
        // The cast choice sits inside the mode panel, so the panel is opened first.
        click(R.id.hud_mode_layout);
        click(R.id.android_cydevia_cast);

        // The cast choice sends mode 4, and HudApplication holds the same value.
        assertEquals(4, hud.last(CydeviaModeCommandPacket.class).getMode());
        assertEquals(4, hudApplication.getHUDMode());
        assertEquals(main.getString(R.string.cydevia_cast_title), text(R.id.mode_select_txt));

        // After restart, the radio group, the cast switch and the title must all reflect the
        // stored mode.
        restart();
        assertEquals(R.id.android_cydevia_cast, checkedIn(R.id.cydevia_mode_group));
        assertTrue(checked(R.id.cydevia_cast_sw));
        assertEquals(main.getString(R.string.cydevia_cast_title), text(R.id.mode_select_txt));
    }

    @Test
    public void castSwitchSetsTheModeTheNavigationServiceReads() {
        // The cast switch toggles between mode 4 (on) and mode 7 (off), and the mode radio group
        // follows it.
        click(R.id.cydevia_cast_sw);
        assertEquals(4, hud.last(CydeviaModeCommandPacket.class).getMode());
        assertEquals(4, hudApplication.getHUDMode());
        assertEquals(R.id.android_cydevia_cast, checkedIn(R.id.cydevia_mode_group));
        assertEquals(main.getString(R.string.cydevia_cast_title), text(R.id.mode_select_txt));

        click(R.id.cydevia_cast_sw);
        assertEquals(7, hud.last(CydeviaModeCommandPacket.class).getMode());
        assertEquals(7, hudApplication.getHUDMode());
    }

    // Time, full screen, demo, sound test, LCD mode

    @Test
    public void timeOffAnd24hReachTheHudAndComeBackAfterRestart() {
        click(R.id.hud_time_sw);
        click(R.id.hud_time_settings_layout);
        // Picking hour_rb in the time panel selects the 24-hour display, which reaches the HUD as
        // AmPm false.
        click(R.id.hour_rb);

        assertFalse(hud.last(DisplayTimeCommandPacket.class).isEnable());
        assertFalse(hud.last(DisplayTimeAmPmCommandPacket.class).isAmPmEnable());

        restart();
        assertFalse(checked(R.id.hud_time_sw));
        assertEquals(R.id.hour_rb, checkedIn(R.id.time_type_group));
    }

    @Test
    public void fullScreenIsSentOnlyAfterTheWarningIsAccepted() {
        click(R.id.cydevia_screen_sw);
        // The negative button declines the warning, so the switch falls back to off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle(0);
        assertFalse(checked(R.id.cydevia_screen_sw));
        // The last full-screen command still says false, so declining sent nothing that turned it
        // on.
        assertFalse(hud.last(FullScreenCommandPacket.class).isFullScreen());

        click(R.id.cydevia_screen_sw);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.full_mode_noti), shadowOf(warning).getMessage().toString());
        // Only the positive button on the full_mode_noti warning sends full screen on.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
        assertTrue(hud.last(FullScreenCommandPacket.class).isFullScreen());

        restart();
        assertTrue(checked(R.id.cydevia_screen_sw));
    }

    @Test
    public void speedDemoSoundTestAndLcdModeReachTheHud() {
        // Each of the three switches sends its own packet, which the asserts below read back.
        click(R.id.demo_sw);
        click(R.id.sound_test_sw);
        click(R.id.lcd_mode_sw);

        assertTrue(hud.last(SpeedDemoCommandPacket.class).isSpeedEmulating());
        assertTrue(hud.last(SoundTestPacket.class).isSoundTest());
        // Reads LCD_MODE_CAMERA through the activity instance, since the test compares it with the
        // packet's LCD mode.
        assertEquals(main.LCD_MODE_CAMERA, hud.last(LcdModePacket.class).getLcdMode());

        restart();
        // Only the demo switch is checked after restart.
        assertTrue(checked(R.id.demo_sw));
    }

    // Hotspot

    @Test
    public void hotspotDialogAtConnectTellsTheHudWhichShowsItsWifiLink() {
        // The connect in startAndConnect has already started tethering as recorded by
        // ShadowTetheringManager.
        assertTrue(ShadowTetheringManager.isTethered());
        HudDialog dialog = hotspotDialog();
        type(dialog, R.id.edit_content, "PhoneAP");
        type(dialog, R.id.edit_content1, "secret123");
        dialog.findViewById(R.id.edit_btn_dialog_right).performClick();
        AppRun.idle(0);

        // assertSta checks the last WifiSTAModeCommandPacket; the typed name and password arrive
        // with security 2.
        assertSta("PhoneAP", "secret123", 2);
        assertEquals("127.0.0.1", hudApplication.getWifiSTAAddress());
        assertTrue(hudApplication.isWifiSTAConnected());
        // The rotate image becomes visible once the HUD reports a Wi-Fi address.
        assertEquals(View.VISIBLE, main.findViewById(R.id.hud_connect_rotate_img).getVisibility());

        // Switching the HUD off also stops tethering.
        click(R.id.hud_sw);
        assertFalse(ShadowTetheringManager.isTethered());

        // The mode panel fields show the name and password stored from the dialog.
        restart();
        assertEquals("PhoneAP", text(R.id.hotspot_ssid_etx));
        assertEquals("secret123", text(R.id.hotspot_password_etx));
    }

    @Test
    public void hotspotDialogRefusesAnEmptyName() {
        HudDialog dialog = hotspotDialog();
        // The confirm button starts disabled while the name field is empty.
        assertFalse(dialog.findViewById(R.id.edit_btn_dialog_right).isEnabled());
        type(dialog, R.id.edit_content, "PhoneAP");
        type(dialog, R.id.edit_content1, "secret123");
        // Emptying the name after both fields were filled: the click is refused with a toast, the
        // dialog stays, and no packet or preference is written.
        type(dialog, R.id.edit_content, "");
        dialog.findViewById(R.id.edit_btn_dialog_right).performClick();
        AppRun.idle(0);

        assertEquals(main.getString(R.string.hotspot_content), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(hud.last(WifiSTAModeCommandPacket.class));
        // The key named here stays unset because nothing was stored.
        assertNull(hudApplication.settings.getString("cydevia_oreo_hotspot_ssid_pref", null));
    }

    @Test
    public void modePanelHotspotFieldsAreSavedAndSentWhenCastStarts() {
        // The left button dismisses the connect-time dialog without saving, so the panel fields
        // become the only source.
        hotspotDialog().findViewById(R.id.edit_btn_dialog_left).performClick();
        click(R.id.hud_mode_layout);
        ((EditText) main.findViewById(R.id.hotspot_ssid_etx)).setText("PanelAP");
        ((EditText) main.findViewById(R.id.hotspot_password_etx)).setText("panel-pass");
        // Leaving the panel saves its fields, which the saved toast confirms.
        click(R.id.mode_back_btn);
        assertEquals(main.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        click(R.id.hud_mode_layout);
        click(R.id.android_cydevia_cast);
        // Starting cast sends the panel's values to the HUD.
        assertSta("PanelAP", "panel-pass", 2);
        assertEquals("127.0.0.1", hudApplication.getWifiSTAAddress());
    }

    @Test
    public void hotspotSwitchedOffOutsideTheAppStartsAgainWithCast() {
        // Stops Wi-Fi tethering through the system service, the way a user outside the app would.
        app.getSystemService(TetheringManager.class).stopTethering(TetheringManager.TETHERING_WIFI);
        AppRun.idle(0);

        click(R.id.hud_mode_layout);
        click(R.id.android_cydevia_cast);
        // Choosing cast starts tethering again.
        assertTrue(ShadowTetheringManager.isTethered());
    }

    // Navigation source

    @Test
    public void tmapFromOneStoreIsBoundAndBothChoicesComeBackAfterRestart() {
        click(R.id.hud_mode_layout);
        click(R.id.onestore_tmap_rb);
        click(R.id.navi_tmap_rb);

        // The app's started services are scanned until one carries the interlock init action.
        // Earlier service starts are skipped, and a null means none was found.
        Intent bind = shadowOf(app).getNextStartedService();
        while (bind != null && !"tmap.interlock.intent.action.init".equals(bind.getAction())) {
            bind = shadowOf(app).getNextStartedService();
        }
        assertNotNull(bind);
        // The bind targets this package name as it stands.
        assertEquals("com.skt.skaf.l001mtm091", bind.getComponent().getPackageName());

        restart();
        assertEquals(R.id.navi_tmap_rb, checkedIn(R.id.navi_mode_group));
        assertEquals(R.id.onestore_tmap_rb, checkedIn(R.id.tmap_kind_group));
    }

    // Notification access, Samsung notice, guide

    @Test
    public void withoutNotificationAccessAClickAsksForItAndSettingOpensTheListenerSettings() {
        // With notification access withheld, a click is intercepted before any packet is sent.
        AppRun.allowNotificationAccess(false);
        click(R.id.demo_sw);

        assertNull(hud.last(SpeedDemoCommandPacket.class));
        HudDialog dialog = (HudDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_setting), dialogText(dialog, R.id.txt_title));
        // The right button of the permission dialog opens the system notification-listener
        // settings.
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void samsungNoticeIsNotShownAgainOnceNeverAskAgainIsTicked() {
        // The manufacturer is set before restart so the new activity reads it during startup.
        ShadowBuild.setManufacturer("samsung");
        restart();
        HudDialog notice = shownNotice();
        assertEquals(main.getString(R.string.noti_hotspot_device_msg), dialogText(notice, R.id.noti_txt_content));
        // Ticking skip before closing with the left button stores the never-ask-again choice.
        notice.findViewById(R.id.skip).performClick();
        notice.findViewById(R.id.noti_btn_dialog_left).performClick();
        assertFalse(notice.isShowing());

        // Clears the recorded dialogs so shownNotice sees only those of the next activity.
        ShadowDialog.reset();
        restart();
        assertNull(shownNotice());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanGuideLinksOpenTheirPages() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.guide_info_btn).getVisibility());
        click(R.id.guide_info_btn);
        // Robolectric does not launch activities itself, so the guide is built from the intent the
        // main screen started.
        HudGuide guide = Robolectric.buildActivity(HudGuide.class, shadowOf(main).getNextStartedActivity()).setup().get();

        for (int id : new int[] {R.id.guide00_link_txt, R.id.guide01_link_txt, R.id.guide02_link_txt, R.id.guide03_link_txt}) {
            TextView link = guide.findViewById(id);
            link.performClick();
            Intent page = shadowOf(guide).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // Each link's visible text is also the URL it opens.
            assertEquals(link.getText().toString(), page.getDataString());
        }
    }

    // Hidden menu

    @Test
    public void hiddenMenuOpensOnFiveTapsWithinThreeSeconds() {
        // Four taps, then 3000 ms on the looper clock, then a fifth tap: the five taps do not fall
        // within the window, so nothing starts.
        for (int i = 0; i < 4; i++) {
            click(R.id.hidden_btn);
        }
        AppRun.idle(3000);
        click(R.id.hidden_btn);
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Five taps in a row do open it.
        assertNotNull(openHiddenMenu());
    }

    @Test
    public void hiddenMenuWifiIsSentAtTheNextConnect() {
        // Built from the intent the main screen started, since Robolectric starts no activity by
        // itself.
        ActivityController<HudHiddenMenu> menu = Robolectric.buildActivity(HudHiddenMenu.class, openHiddenMenu()).setup();
        ((EditText) menu.get().findViewById(R.id.hidden_ssid_etx)).setText("HomeWiFi");
        ((EditText) menu.get().findViewById(R.id.hidden_password_etx)).setText("home-pass");
        menu.get().findViewById(R.id.wifi_enable_sw).performClick();
        menu.get().findViewById(R.id.hidden_back_btn).performClick();
        // Leaving and destroying the menu runs its own saving before the next connect reads the
        // values.
        menu.pause().stop().destroy();

        // Dropping the link triggers a reconnect, and its push now carries the hidden-menu Wi-Fi.
        hud.drop();
        AppRun.idle(0);
        assertSta("HomeWiFi", "home-pass", 2);
    }

    @Test
    public void hiddenMenuAutoAndManualBrightnessReachTheHud() {
        HudHiddenMenu menu = Robolectric.buildActivity(HudHiddenMenu.class, openHiddenMenu()).setup().get();
        // Auto brightness starts on, so one click turns it off.
        menu.findViewById(R.id.hidden_auto_brightness_sw).performClick();
        AppRun.idle(0);
        assertFalse(hud.last(BrightnessModeCommandPacket.class).isAutoMode());

        SeekBar manual = menu.findViewById(R.id.hidden_manual_brightness_seekbar);
        // One left-arrow key step lowers the progress. The test only needs it to end below 255 and
        // to equal the brightness sent.
        manual.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        AppRun.idle(0);
        assertTrue(manual.getProgress() < 255);
        assertEquals(manual.getProgress(), hud.last(ManualBrightnessCommandPacket.class).getBrightness());
    }

    // Helpers

    private void restart() {
        // The same HudStandIn stays connected, so restored state comes from what the app stored,
        // not from the HUD.
        controller.pause().stop().destroy();
        controller = AppRun.startMain();
        main = controller.get();
    }

    private Intent openHiddenMenu() {
        for (int i = 0; i < 5; i++) {
            click(R.id.hidden_btn);
        }
        // Takes only the first started intent, which must be the hidden menu.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HudHiddenMenu.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The hotspot dialog the first connect opens while no hotspot name and password are stored. */
    private HudDialog hotspotDialog() {
        // Relies on the hotspot dialog being the latest one shown, so call this before any other
        // dialog opens.
        HudDialog dialog = (HudDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.wifiap_title), dialogText(dialog, R.id.edit_txt_title));
        return dialog;
    }

    private static HudDialog shownNotice() {
        // Scans every shown dialog because the notice may not be the latest. The first dialog that
        // is showing and has its never-ask layout visible is returned, or null if there is none.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.noti_check_dialog_layout).getVisibility() == View.VISIBLE) {
                return (HudDialog) dialog;
            }
        }
        return null;
    }

    private void assertSta(String ssid, String password, int security) {
        // last() gives null when no such packet arrived, and the getter then fails the test.
        WifiSTAModeCommandPacket sta = hud.last(WifiSTAModeCommandPacket.class);
        assertEquals(ssid, sta.getSsid());
        assertEquals(password, sta.getPassword());
        assertEquals(security, sta.getSecurity());
    }

    private void click(int id) {
        // Idles after every click so handlers that post work have finished before the caller
        // asserts.
        main.findViewById(id).performClick();
        AppRun.idle(0);
    }

    private static void type(HudDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String dialogText(HudDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        // Checkable covers switches, toggle buttons and check boxes alike.
        return ((Checkable) main.findViewById(id)).isChecked();
    }

    private int checkedIn(int groupId) {
        return ((RadioGroup) main.findViewById(groupId)).getCheckedRadioButtonId();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
