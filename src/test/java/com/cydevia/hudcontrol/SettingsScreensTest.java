package com.cydevia.hudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.*;
import android.view.*;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.command.*;
import com.cydevia.network.packet.event.BluetoothSoundDevice;
import com.cydevia.standin.HudStandIn;
import com.cydevia.standin.LocalUrls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Version text has the form "product&system&ble"; a test may replace this before its first
     * open(), and olderHudBrightnessAutoDayNightAndManual sets null for a HUD that reports no
     * version.
     */
    private HudStandIn hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", "CYDEVIA-HUD&1.3.0&1.0.0");
    private ActivityController<HudMainActivity> main;
    /**
     * The settings screen's controller and its activity are replaced on every open(); button
     * remembers which main-screen button opened them, for reopen().
     */
    private ActivityController<? extends Activity> open;
    private Activity screen;
    private int button;

    @After
    public void leave() {
        // Set in open(): Robolectric's spinner otherwise calls the listener inside setSelection and keeps no selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        LocalUrls.redirect("docs.google.com", null);
        // open is set by every test's open() call; main may already be null when a test destroyed
        // it itself.
        open.pause().stop().destroy();
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** The main screen's buttons, and each screen's tab bar ("<bar>_<tab>") to the others. */
    @Test
    public void mainButtonsAndTabBarsOpenEachScreen() {
        // The fifth tab (software upgrade) has no tab bar of its own, so the outer loop covers
        // only the first four screens, while each bar links to all five.
        String[] tabs = {"bright_sound_btn", "notification_btn", "obd2_btn", "key_stone_btn", "software_upgrade_btn"};
        String[] bars = {"bright_", "noti_", "obd2_", "keystone_"};
        Class<?>[] screens = {BrightnessControl.class, NotificationControl.class, SpeedControl.class,
                KeyStoneControl.class, SoftwareUpdateActivity.class};
        for (int s = 0; s < 4; s++) {
            open(id(tabs[s]));
            assertEquals(screens[s], screen.getClass());
            for (int t = 0; t < 5; t++) {
                if (t != s) {
                    // Tab ids join the bar prefix and the target's button name, e.g. "bright_" +
                    // "noti" + "fication_btn" gives "bright_notification_btn".
                    click(id(bars[s] + tabs[t]));
                    // getNextStartedActivity consumes the intent, so each check sees only the
                    // activity started by the click just made, even though the same finishing
                    // screen is clicked several times.
                    assertEquals(screens[t].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                    assertTrue(screen.isFinishing());
                }
            }
        }
    }

    @Test
    public void brightnessBacklightMinimumsAndVolume() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        open(R.id.bright_sound_btn);
        assertEquals(View.GONE, screen.findViewById(R.id.auto_bright_layout).getVisibility());
        // The slider shows the volume as a percentage with integer division: with a maximum of 15,
        // 15 / 2 = 7 and 7 * 100 / 15 = 46.
        assertEquals(max / 2 * 100 / max, progress(R.id.sound_seekbar));
        click(R.id.brightness_enable_sw);
        slide(R.id.min_bright_seekbar, 20);
        slide(R.id.soft_min_brightness_seekbar, 80);
        slide(R.id.kiviccast_min_brightness_seekbar, 40);
        slide(R.id.sound_seekbar, 100);

        assertFalse(last(DisplayBrightnessCommandPacket.class).isBacklightEnabled());
        // The packet values (71, 80, -60) are the screen's conversion of the slider positions 20,
        // 80 and 40, while after reopen the sliders show the raw positions.
        assertEquals(71, last(MinBrightnessCommandPacket.class).getBrightness());
        assertEquals(80, last(SoftMinBrightnessCommandPacket.class).getBrightness());
        assertEquals(-60, last(CydeviaCastMinBrightnessCommandPacket.class).getBrightness());
        // Sliding to 100 sets the music stream to its maximum.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        reopen();
        assertFalse(checked(R.id.brightness_enable_sw));
        assertEquals(20, progress(R.id.min_bright_seekbar));
        assertEquals(80, progress(R.id.soft_min_brightness_seekbar));
        assertEquals(40, progress(R.id.kiviccast_min_brightness_seekbar));
    }

    /** A HUD that reports no version gets the auto switch and the day and night levels. */
    @Test
    public void olderHudBrightnessAutoDayNightAndManual() {
        hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", null);
        open(R.id.bright_sound_btn);
        click(R.id.auto_brightness_sw);
        slide(R.id.daytime_seekbar, 150);
        slide(R.id.nighttime_seekbar, 30);
        slide(R.id.manual_brightness_seekbar, 120);

        // The auto switch starts on, so one click sends manual mode.
        assertFalse(last(BrightnessModeCommandPacket.class).isAutoMode());
        assertEquals(201, last(DayTimeBrightnessCommandPacket.class).getBrightness());
        assertEquals(81, last(NightTimeBrightnessCommandPacket.class).getBrightness());
        assertEquals(120, last(ManualBrightnessCommandPacket.class).getBrightness());

        reopen();
        assertFalse(checked(R.id.auto_brightness_sw));
        assertEquals(30, progress(R.id.nighttime_seekbar));
    }

    @Test
    public void speakerDialogListsScansAndConnects() throws Exception {
        hud.setSpeakerDevices(new BluetoothSoundDevice("Speaker A", "AA:00:00:00:00:01", true),
                new BluetoothSoundDevice("Speaker B", "AA:00:00:00:00:02", false));
        open(R.id.bright_sound_btn);
        click(R.id.bt_sound_btn);
        // The device list request goes out from the speaker task's thread, so the test waits for
        // it rather than idling.
        await(BluetoothDeviceListCommandPacket.class, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        assertEquals("Speaker B[AA:00:00:00:00:02]", ((TextView) list.getAdapter().getView(1, null, list)).getText());
        // Speaker A is the connected one, so the list starts with position 0 checked.
        assertEquals(0, list.getCheckedItemPosition());

        dialog.findViewById(R.id.scan).performClick();
        await(BluetoothEnableCommandPacket.class, 1);
        await(BluetoothScanCommandPacket.class, 1);
        // A scan finds the same two speakers, and the list still holds two entries, without
        // duplicates.
        assertEquals(2, list.getCount());

        // A touch-down comes first, as a real tap delivers one before the item click.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Picking B sends two connection packets: the first disconnects the connected A, the
        // second connects B.
        await(BluetoothConnectionCommandPacket.class, 2);
        List<BluetoothConnectionCommandPacket> sent = all(BluetoothConnectionCommandPacket.class);
        assertEquals("AA:00:00:00:00:01", sent.get(0).getAddress());
        assertFalse(sent.get(0).isConnectionRequired());
        assertEquals("AA:00:00:00:00:02", sent.get(1).getAddress());
        assertTrue(sent.get(1).isConnectionRequired());
        TextView title = dialog.findViewById(R.id.title);
        // Once the connection event arrives, the spinning indicator at the end of the title has
        // stopped.
        assertFalse(((Animatable) title.getCompoundDrawables()[2]).isRunning());
        dialog.cancel();
        // Lets the work the dialog's cancel posts run before leave() tears the screens down.
        AppRun.idle(0);
    }

    @Test
    public void notificationSwitchesAndDisplayTime() {
        int[] ids = {R.id.music_sw, R.id.call_sw, R.id.sms_sw, R.id.kakao_sw, R.id.facebook_sw, R.id.whatsapp_sw,
                R.id.wechat_sw, R.id.line_sw, R.id.skype_sw, R.id.viber_sw, R.id.tango_sw, R.id.nimbuzz_sw,
                R.id.kik_sw, R.id.telegram_sw};
        open(R.id.notification_btn);
        int before = all(DisplayNotificationSettingCommandPacket.class).size();
        for (int id : ids) {
            click(id);
        }
        List<DisplayNotificationSettingCommandPacket> sent = all(DisplayNotificationSettingCommandPacket.class);
        // Each click turns a switch off, so every packet must carry enable false and its icon
        // number; a packet that enabled would show up here as -1.
        assertEquals(List.of(3, 1, 2, 6, 8, 7, 9, 10, 11, 12, 13, 14, 15, 16), sent.subList(before, sent.size())
                .stream().map(p -> p.isEnable() ? -1 : p.getIcon()).collect(Collectors.toList()));
        slide(R.id.noti_time_seekbar, 8);
        assertEquals(8, last(NotiTimeoutCommandPacket.class).getTimeout());
        assertEquals("8s", text(R.id.noti_exposure_time_txt));
        click(R.id.notification_sw);
        assertFalse(last(DisplayNotificationCommandPacket.class).isEnable());

        reopen();
        for (int id : ids) {
            assertFalse(checked(id));
        }
        assertEquals(8, progress(R.id.noti_time_seekbar));
        // With the master switch off, the per-app switches are disabled as well as unchecked.
        assertFalse(checked(R.id.notification_sw) || screen.findViewById(R.id.music_sw).isEnabled());
    }

    /** The mirroring width goes to the bound cast service's messenger (here a recording one). */
    @Test
    public void keystoneHudSizeAndMirroringWidth() {
        open(R.id.key_stone_btn);
        List<Float> cast = new ArrayList<>();
        app().castMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            cast.add(msg.what == 3 ? msg.getData().getFloat("portraitScale") : -1f);
            return true;
        }));
        slide(R.id.keystone_seekbar, 50);
        slide(R.id.hud_scale_seekbar, 25);
        slide(R.id.mirroring_scale_seekbar, 70);
        // Keystone 50 and size 25 both arrive as 0.05, so each slider has its own scale.
        assertEquals(0.05f, last(KeyStoneCommandPacket.class).getKeyStone(), 1e-6);
        assertEquals(0.05f, last(LayoutSizeCommandPacket.class).getLayoutSize(), 1e-6);
        assertEquals(List.of(70f), cast);

        // With no messenger, the 30 is still stored, as reopen shows.
        app().castMessenger = null;
        slide(R.id.mirroring_scale_seekbar, 30);
        reopen();
        assertEquals(50, progress(R.id.keystone_seekbar));
        assertEquals(25, progress(R.id.hud_scale_seekbar));
        assertEquals(30, progress(R.id.mirroring_scale_seekbar));
    }

    @Test
    public void speedGpsDisplayColoursAndThemes() {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open(R.id.obd2_btn);
        assertTrue(checked(R.id.gps_sw));
        assertTrue(checked(R.id.gps_speed_sw)); // as the connect-time push has it on a fresh install
        click(R.id.gps_sw);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog opens the location settings for a result; the result comes back
        // with GPS still off, and the screen shows it off with its settings text disabled.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(checked(R.id.gps_sw) || screen.findViewById(R.id.gps_setting_txt).isEnabled());

        click(R.id.gps_speed_sw);
        click(R.id.speed_mph_rb);
        click(R.id.speed_gauge_sw);
        done(R.id.speed_warning_etx, "80");
        click(R.id.hud_color_layout);
        click(R.id.speed_cyan_rb);
        click(R.id.theme_pink_rb);
        click(R.id.navigation_theme_car_rb);

        assertFalse(last(DisplaySpeedCommandPacket.class).isSpeedInformationVisible());
        assertEquals(1, last(DisplaySpeedUintsCommandPacket.class).getType());
        assertFalse(last(DisplaySpeedGaugeCommandPacket.class).isSpeedInformationVisible());
        assertEquals(80, last(DisplaySpeedWarningCommandPacket.class).getSpeedThreshold());
        assertEquals(Color.CYAN, last(DisplaySpeedColorCommandPacket.class).getSpeedColor());
        assertEquals(2, last(DisplayThemeCommandPacket.class).getTheme());
        assertEquals(1, last(DisplayNavigationThemeCommandPacket.class).getTheme());
        // Choosing cyan and the car theme unchecks white and the normal theme within the same
        // group.
        assertFalse(checked(R.id.speed_white_rb) || checked(R.id.navigation_theme_normal_rb));

        reopen();
        assertFalse(checked(R.id.gps_speed_sw) || checked(R.id.speed_gauge_sw));
        assertTrue(checked(R.id.speed_mph_rb));
        assertEquals("80", text(R.id.speed_warning_etx));
        assertTrue(checked(R.id.speed_cyan_rb) && checked(R.id.theme_pink_rb));
        assertTrue(checked(R.id.navigation_theme_normal_rb));
    }

    @Test
    public void speedCorrectionAcceptsOnlyHalfToOneAndAHalf() {
        open(R.id.obd2_btn);
        int before = all(SpeedCorrectionCommandPacket.class).size();
        // Values just outside 0.5–1.5 are refused, so only 0.5 and 1.5 are sent; the latest toast
        // is the refusal of 1.51.
        for (String value : new String[] {"0.49", "0.5", "1.51", "1.5"}) {
            done(R.id.gps_speed_correct_etx, value);
        }
        List<SpeedCorrectionCommandPacket> sent = all(SpeedCorrectionCommandPacket.class);
        assertEquals(before + 2, sent.size());
        assertEquals(0.5f, sent.get(before).getGPSSpeedCorrection(), 0);
        assertEquals(1.5f, sent.get(before + 1).getGPSSpeedCorrection(), 0);
        assertEquals(screen.getString(R.string.speed_correction_error), ShadowToast.getTextOfLatestToast());
        reopen();
        assertEquals("1.5", text(R.id.gps_speed_correct_etx));
    }

    @Test
    public void aLoneDecimalPointKeepsTheStoredCorrections() {
        open(R.id.obd2_btn);
        // A lone "." is not taken as a number, and each field shows its stored 1.0 again.
        done(R.id.gps_speed_correct_etx, ".");
        done(R.id.obd2_speed_correct_etx, ".");
        assertEquals("1.0", text(R.id.gps_speed_correct_etx));
        assertEquals("1.0", text(R.id.obd2_speed_correct_etx));
    }

    /** The system closes the main screen (and the HUD link with it) under the speed screen. */
    @Test
    public void aThemeChosenWithNoHudLinkIsKept() {
        open(R.id.obd2_btn);
        // main is set to null so leave() does not destroy it a second time.
        main.pause().stop().destroy();
        main = null;
        click(R.id.hud_color_layout);
        click(R.id.theme_green_rb);
        assertEquals(screen.getString(R.string.system_ready), ShadowToast.getTextOfLatestToast());
        // With no link, the choice is still stored: 4 for green.
        assertEquals(4, app().settings.getInt("cydevia_display_theme_pref", 0));
    }

    @Test
    public void anEmptyWarningFieldKeepsTheStoredThreshold() {
        open(R.id.obd2_btn);
        EditText warning = screen.findViewById(R.id.speed_warning_etx);
        // Touching the field clears its text, as the next assertion checks.
        warning.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("", text(R.id.speed_warning_etx));
        int before = all(DisplaySpeedWarningCommandPacket.class).size();
        warning.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(before + 1, all(DisplaySpeedWarningCommandPacket.class).size());
        // An empty field sends the stored threshold, 100, and keeps it in the settings.
        assertEquals(100, last(DisplaySpeedWarningCommandPacket.class).getSpeedThreshold());
        assertEquals(100, app().settings.getInt("cydevia_display_speed_warning_pref", 0));
    }

    @Test
    public void obdSwitchItemsAndCorrection() {
        // Requests to docs.google.com go to a local address for this test; leave() removes the
        // redirect.
        LocalUrls.redirect("docs.google.com", "http://127.0.0.1:9");
        open(R.id.obd2_btn);
        click(R.id.obd_sw);
        assertTrue(last(OBDIICommandPacket.class).getConnect());
        click(R.id.obd_main_layout);
        // The click's posted work must run before the spinner exists to be set.
        AppRun.idle(0);
        ((Spinner) screen.findViewById(R.id.obd2_two_item_spinner)).setSelection(5);
        AppRun.idle(0);
        done(R.id.obd2_speed_correct_etx, "0.8");

        OBDIICustomItemCommandPacket item = last(OBDIICustomItemCommandPacket.class);
        // The spinner named "two_item" maps to position 1.
        assertEquals(1, item.getObdPosition());
        assertEquals(5, item.getObdItemIndex());
        assertEquals(0.8f, last(SpeedCorrectionCommandPacket.class).getOBDspeedCorrection(), 0);

        reopen();
        assertTrue(checked(R.id.obd_sw));
        assertEquals(5, ((Spinner) screen.findViewById(R.id.obd2_two_item_spinner)).getSelectedItemPosition());
        assertEquals("0.8", text(R.id.obd2_speed_correct_etx));
    }

    // ---- the user's part

    private static HudApplication app() {
        return (HudApplication) RuntimeEnvironment.getApplication();
    }

    /** From the main screen's button, as the user opens a settings screen; the one open is left first. */
    private void open(int mainButton) {
        if (main == null) {
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
            main = AppRun.startConnected(hud);
        } else if (open != null) {
            // The previous screen is destroyed first, so reopen() gets a fresh instance that reads
            // only stored settings.
            open.pause().stop().destroy();
        }
        button = mainButton;
        main.get().findViewById(mainButton).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        open = Robolectric.buildActivity(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screen = open.get();
        AppRun.idle(0);
    }

    private void reopen() {
        open(button);
    }

    private static int id(String name) {
        // getIdentifier returns 0 for an unknown name, so the following findViewById gives null
        // and the click fails.
        return app().getResources().getIdentifier(name, "id", "com.cydevia.hudcontrol");
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** A user's change of a slider (the accessibility action sets it as from the user). */
    private void slide(int id, int value) {
        Bundle args = new Bundle();
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        // The assertion fails when the view does not handle the progress action, e.g. for a view
        // that is not a slider.
        assertTrue(screen.findViewById(id).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
    }

    private void done(int id, String value) {
        EditText field = screen.findViewById(id);
        field.setText(value);
        // Sends the keyboard's Done action, which is where the screens read the field.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private int progress(int id) {
        return ((SeekBar) screen.findViewById(id)).getProgress();
    }

    private boolean checked(int id) {
        return ((Checkable) screen.findViewById(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private <T extends HudPacket> T last(Class<T> clz) {
        AppRun.idle(0);
        return hud.last(clz);
    }

    private <T extends HudPacket> List<T> all(Class<T> clz) {
        // Unlike last(), this does not idle, so it counts only what has already arrived;
        // subclasses are not matched.
        return hud.received().stream().filter(p -> p.getClass() == clz).map(clz::cast).collect(Collectors.toList());
    }

    /** The speaker task sends from its own thread: waits (at most 10 s) until the HUD has n packets. */
    private void await(Class<? extends HudPacket> clz, int n) {
        AppRun.await(() -> all(clz).size() >= n);
        AppRun.idle(0);
        // Requires exactly n, so a packet sent twice fails.
        assertEquals(n, all(clz).size());
    }
}
