/*
 * Tests the firmware update screen against local servers. An OTA server object serves the manifest
 * and the image, an upload server takes what the app sends over Wi-Fi Direct, and the hud object
 * answers over BLE. Each test calls open with a JSON manifest from manifest. open starts the
 * connected app, opens SoftwareUpdateActivity from the main screen and waits until the version
 * check's progress dialog has closed; download and startUpgrade then drive the later steps. The
 * image goes to a fixed file under /sdcard, so setup and teardown delete it, and /sdcard is
 * removed only when the test created it.
 */
package com.cydevia.hudcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCancelCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.standin.HudStandIn;
import com.cydevia.standin.HudUploadServer;
import com.cydevia.standin.OtaServer;
import com.cydevia.standin.ShadowWifiP2pDiscovery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * With ShadowWifiP2pDiscovery registered, the Wi-Fi Direct service the app gets records connect
 * calls, which startUpgrade reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class FirmwareUpdateTest {

    private static final String HUD_NAME = "CYDEVIA-HUD";
    private static final String IMAGE_URL = "https://ota.example.com/hud/full.dat";
    /** The app's fixed download place (SoftwareUpdateActivity.DOWNLOADDIR). */
    private static final File SDCARD = new File("/sdcard");
    private static final File IMAGE_FILE = new File("/sdcard/HUD/update.dat");

    /**
     * The parts after the name are the versions the screen shows as current: 1.3.0 for the system
     * and 1.0.0 for BLE. The tests' manifests are compared against these.
     */
    private final HudStandIn hud = new HudStandIn(HUD_NAME, "00:11:22:33:44:55", HUD_NAME + "&1.3.0&1.0.0");
    private final OtaServer ota = new OtaServer();
    private final HudUploadServer uploads = new HudUploadServer();
    /**
     * setup fills it from Random(7), so every test uploads and compares the same 45000 bytes.
     */
    private final byte[] image = new byte[45000];
    private boolean madeSdcard;
    private ActivityController<HudMainActivity> main;
    private ActivityController<SoftwareUpdateActivity> controller;
    private SoftwareUpdateActivity screen;

    @Before
    public void servers() throws Exception {
        // mkdir returns true only if it created the directory, and teardown deletes /sdcard only
        // in that case. deleteImage clears a file left by an earlier run, so a download is never
        // judged on stale bytes.
        madeSdcard = SDCARD.mkdir();
        deleteImage();
        new Random(7).nextBytes(image);
        ota.start();
        uploads.start();
    }

    @After
    public void leave() {
        // Skips an update screen the test already destroyed itself, as
        // leavingDuringTheUploadCancelsIt does. The update screen goes down before the main
        // screen.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        ota.stop();
        uploads.stop();
        deleteImage();
        if (madeSdcard) {
            SDCARD.delete();
        }
    }

    @Test
    public void newerFirmwareIsOfferedForDownload() {
        // Server system 1.4.0 is newer than the HUD's 1.3.0, so the screen offers a download.
        // Upgrade stays off until an image has been downloaded.
        open(manifest(HUD_NAME, "1.0", "1.4.0", "1.0.0", image.length));

        assertEquals(screen.getString(R.string.old_version), text(R.id.software_info_txt));
        assertTrue(screen.findViewById(R.id.sw_download_btn).isEnabled());
        assertFalse(screen.findViewById(R.id.sw_upgrade_btn).isEnabled());
    }

    @Test
    public void sameFirmwareShowsUpToDate() {
        open(manifest(HUD_NAME, "1.0", "1.3.0", "1.0.0", image.length));

        assertEquals(screen.getString(R.string.latest_version), text(R.id.software_info_txt));
        assertFalse(screen.findViewById(R.id.sw_download_btn).isEnabled());
    }

    @Test
    public void aServerVersionWithFewerPartsIsCompared() {
        // The server's shorter 1.3 must still be found up to date against the HUD's 1.3.0.
        open(manifest(HUD_NAME, "1.0", "1.3", "1.0", image.length));

        assertEquals(screen.getString(R.string.latest_version), text(R.id.software_info_txt));
    }

    @Test
    public void downloadStoresTheImageAndItsVersions() throws Exception {
        // BLE 1.1.0 differs from the HUD's 1.0.0, so the stored value shows it came from the
        // manifest.
        open(manifest(HUD_NAME, "1.0", "1.4.0", "1.1.0", image.length));
        download();

        assertArrayEquals(image, Files.readAllBytes(IMAGE_FILE.toPath()));
        SharedPreferences settings = ((HudApplication) screen.getApplication()).settings;
        assertEquals(HUD_NAME, settings.getString("cydevia_download_product_name_pref", null));
        assertEquals("1.4.0", settings.getString("cydevia_download_system_version_pref", null));
        assertEquals("1.1.0", settings.getString("cydevia_download_ble_version_pref", null));
        assertFalse(screen.findViewById(R.id.sw_download_btn).isEnabled());
    }

    @Test
    public void upgradeTellsTheHudThenUploadsTheWholeImageOverWifiDirect() throws Exception {
        open(manifest(HUD_NAME, "1.0", "1.4.0", "1.0.0", image.length));
        download();
        // Packets already received are counted first, so the three packets after this index are
        // the upgrade's own.
        int before = hud.received().size();

        startUpgrade();
        ProgressBar progress = screen.findViewById(R.id.sw_upgrade_progress);
        // The wait ends once the image file is gone. The assertions below then expect the whole
        // upload to have happened.
        AppRun.await(() -> !IMAGE_FILE.exists());

        // The packets must come in this order: full screen off, then a mode command, then the
        // update command carrying the image size.
        assertEquals(Arrays.asList(FullScreenCommandPacket.class, CydeviaModeCommandPacket.class,
                SoftwareUpdateCommandPacket.class), classes(hud.received().subList(before, before + 3)));
        assertFalse(((FullScreenCommandPacket) hud.received().get(before)).isFullScreen());
        assertEquals(0, ((CydeviaModeCommandPacket) hud.received().get(before + 1)).getMode());
        SoftwareUpdateCommandPacket command = hud.last(SoftwareUpdateCommandPacket.class);
        assertEquals(image.length, command.getSize());
        assertEquals(0, command.getType());
        assertArrayEquals(image, uploads.awaitUpload(1, 10000));
        assertEquals(100, progress.getProgress());
        assertEquals("Upgrade finish", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.sw_upgrade_btn).isEnabled());
    }

    @Test
    public void leavingDuringTheUploadCancelsIt() throws Exception {
        open(manifest(HUD_NAME, "1.0", "1.4.0", "1.0.0", image.length));
        download();
        startUpgrade();
        // One task at a time: the app has seen the upload start, not yet its end.
        View progress = screen.findViewById(R.id.sw_upgrade_progress);
        // Running one main-looper task at a time stops right after the task that shows the
        // progress bar, before any task that ends the upload can run; AppRun.await would drain the
        // whole queue. An idle looper means the app's threads have not posted yet, so the loop
        // sleeps briefly and checks again.
        long end = System.currentTimeMillis() + 10000;
        while (progress.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        // No cancel is sent yet. Going back and destroying the screen must send exactly that
        // command.
        assertNull(hud.last(SoftwareUpdateCancelCommandPacket.class));

        screen.findViewById(R.id.swupdate_back_btn).performClick();
        controller.pause().stop().destroy();

        assertNotNull(hud.last(SoftwareUpdateCancelCommandPacket.class));
    }

    @Test
    public void versionInfoShowsTheHudsAndTheNewVersions() {
        open(manifest(HUD_NAME, "1.0", "1.4.0", "1.1.0", image.length));

        screen.findViewById(R.id.sw_info_btn).performClick();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.system_info_layout).getVisibility());
        assertEquals("Current version : 1.3.0", text(R.id.cur_software_version_txt));
        assertEquals("Latest version : 1.4.0", text(R.id.new_software_version_txt));
        assertEquals("Current version : 1.0.0", text(R.id.cur_ble_version_txt));
        assertEquals("Latest version : 1.1.0", text(R.id.new_ble_version_txt));
    }

    @Test
    public void anOlderAppOpensTheStorePrompt() {
        // The manifest's android_version is above the app's own, so the screen prompts to go to
        // the store. The single button opens a market view intent for the app's package and
        // finishes the screen.
        open(manifest(HUD_NAME, "1.1", "1.4.0", "1.0.0", image.length));

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(screen.getString(R.string.goto_market),
                ((TextView) prompt.findViewById(R.id.onebtn_txt_content)).getText().toString());
        prompt.findViewById(R.id.onebtn_btn_dialog_center).performClick();

        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cydevia.hudcontrol", store.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDownloadOfAnotherSizeThanTheManifestsFails() {
        // The manifest announces one byte more than the server sends. The download must then fail,
        // no version is saved and upgrade stays off.
        open(manifest(HUD_NAME, "1.0", "1.4.0", "1.0.0", image.length + 1));

        screen.findViewById(R.id.sw_download_btn).performClick();
        AppRun.await(() -> screen.getString(R.string.download_fail_msg).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(screen.findViewById(R.id.sw_upgrade_btn).isEnabled());
        SharedPreferences settings = ((HudApplication) screen.getApplication()).settings;
        assertNull(settings.getString("cydevia_download_system_version_pref", null));
    }

    @Test
    public void aManifestWithoutTheHudsProductIsInvalid() {
        // The manifest holds an entry only under another product name, so the HUD's name is not
        // found in it.
        open(manifest("OTHER-HUD", "1.0", "1.4.0", "1.0.0", image.length));

        assertEquals(screen.getString(R.string.invalid_version_retry), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.check_version), text(R.id.software_info_txt));
        assertFalse(screen.findViewById(R.id.sw_download_btn).isEnabled());
    }

    // //////////////////////////////////////////////

    private static String manifest(String product, String app, String system, String ble, long size) {
        // Builds {"manifest":{product:{android_version, system_version, ble_version, url, size}}},
        // with size as a bare JSON number. For example, manifest(HUD_NAME, "1.0", "1.4.0",
        // "1.0.0", 45000) ends in "size":45000}}}.
        return "{\"manifest\":{\"" + product + "\":{\"android_version\":\"" + app + "\",\"system_version\":\""
                + system + "\",\"ble_version\":\"" + ble + "\",\"url\":\"" + IMAGE_URL + "\",\"size\":" + size + "}}}";
    }

    /** The app's start with the HUD connected, then software_upgrade_btn; returns once the version check has answered. */
    private void open(String manifest) {
        // Both answers are stored before the app starts, so the version check and the later
        // download find them.
        ota.put(OtaServer.HUD_MANIFEST_URL, manifest.getBytes());
        ota.put(IMAGE_URL, image);
        main = AppRun.startConnected(hud);
        main.get().findViewById(R.id.software_upgrade_btn).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SoftwareUpdateActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(SoftwareUpdateActivity.class, intent).setup();
        screen = controller.get();
        // The check answers from another thread and then closes its progress dialog; AppRun.await
        // keeps the looper running until then.
        AppRun.await(() -> !checking());
    }

    /** The version check's progress dialog is up. */
    private static boolean checking() {
        // getShownDialogs also lists dialogs shown earlier, so only one still showing counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private void download() {
        screen.findViewById(R.id.sw_download_btn).performClick();
        // The upgrade button turning on is the sign that the download has finished and been
        // stored.
        AppRun.await(() -> screen.findViewById(R.id.sw_upgrade_btn).isEnabled());
    }

    /**
     * The user taps upgrade; the HUD answers over BLE and is then found and joined over Wi-Fi Direct. Returns before
     * the main looper has run the "connected" broadcast that starts the upload.
     */
    private void startUpgrade() throws Exception {
        screen.findViewById(R.id.sw_upgrade_btn).performClick();
        AppRun.idle(0);
        // The hud joins only after idle(0) has run the click's work, so the app has already begun
        // looking for it. The recorded connect must then name the hud's Wi-Fi Direct address.
        hud.joinWifiDirect((HudApplication) screen.getApplication());
        ShadowWifiP2pDiscovery p2p = Shadow.extract(screen.getSystemService(Context.WIFI_P2P_SERVICE));
        assertEquals(HudStandIn.WIFI_DIRECT_ADDRESS, p2p.getLastConnect().deviceAddress);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Turns the packets into their classes so their order can be compared with a plain list.
     */
    private static List<Class<?>> classes(List<HudPacket> packets) {
        List<Class<?>> list = new ArrayList<>();
        for (HudPacket packet : packets) {
            list.add(packet.getClass());
        }
        return list;
    }

    /**
     * File.delete removes a directory only when it is empty, so the image is deleted first.
     */
    private static void deleteImage() {
        IMAGE_FILE.delete();
        new File("/sdcard/HUD").delete();
    }
}
