/*
 * Exercises the speed screen's OBD-II panel against a local OTA server and upload server, from the
 * version check to registration. start clears the OBD directory, starts both servers, gives the
 * HUD an OBD version, connects, and opens SpeedControl from the main screen's OBD button. Each
 * test builds a small SQLite vehicle database, which pack wraps into a package. openObdPanel
 * serves a manifest naming that package, download waits until the register button enables, and
 * openCarDialog opens the car dialog. Tests check the version texts, the unpacked file, the
 * broken-file toast, the packets sent to the HUD and the Wi-Fi Direct upload.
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
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydevia.network.packet.command.OBDIICheckConnectCommandPacket;
import com.cydevia.network.packet.command.OBDIIRegisterCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.obd.SelectCarDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** OBD-II package and vehicle registration, from the speed screen's OBD panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class ObdTest {
    /** SpeedControl's fixed paths; the phone's /sdcard is a plain directory here. */
    private static final File OBD_DIR = new File("/sdcard/HUD/OBDII");
    /**
     * The unpacked image is expected here, byte for byte equal to the database pack was given.
     */
    private static final File DB_FILE = new File(OBD_DIR, "obd_db.db3");
    /**
     * Used both as the key the OTA server serves the package under and as the manifest's url, so
     * the app fetches exactly what was put.
     */
    private static final String PACKAGE_URL = "https://obd.example/update.dat";

    private final HudStandIn hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", "CYDEVIA-HUD&1.3.0&1.0.0");
    private final OtaServer ota = new OtaServer();
    private final HudUploadServer upload = new HudUploadServer();
    private ActivityController<HudMainActivity> main;
    private ActivityController<SpeedControl> speed;
    /**
     * Rebuilt in start for each test, from the live SpeedControl's string resources.
     */
    private byte[] db;

    @Before
    public void start() throws Exception {
        // Creates the root so SpeedControl's fixed paths can be made under it.
        new File("/sdcard").mkdir();
        // Runs before and after each test, so a file left by another test cannot make a download
        // look successful.
        clearObdDir();
        ota.start();
        upload.start();
        hud.setObdVersion("1.0&1.0.0.0");
        main = AppRun.startConnected(hud);
        main.get().findViewById(R.id.obd2_btn).performClick();
        // The intent the OBD button started is reused so SpeedControl gets the same extras the app
        // sent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        speed = Robolectric.buildActivity(SpeedControl.class, intent).setup();
        // Must follow setup of speed, because buildDb reads fuel names from its resources.
        db = buildDb();
    }

    @After
    public void leave() throws Exception {
        // Tears down the screens first, then the servers, then the files they left.
        speed.pause().stop().destroy();
        main.pause().stop().destroy();
        upload.stop();
        ota.stop();
        clearObdDir();
    }

    @Test
    public void obdInfoShowsTheHudsAndTheManifestsVersions() throws Exception {
        openObdPanel(pack(db, false));
        click(R.id.obd2_info_btn);

        assertEquals("Current version : 1.0", text(R.id.cur_obd_fw_version_txt));
        assertEquals("Current version : 1.0.0.0", text(R.id.cur_obd_db_version_txt));
        assertEquals("Latest version : 1.1", text(R.id.new_obd_fw_version_txt));
        assertEquals("Latest version : 1.0.0.1", text(R.id.new_obd_db_version_txt));
    }

    @Test
    public void downloadFetchesUnpacksAndChecksThePackage() throws Exception {
        download(pack(db, false));

        // The request line carries the path part of PACKAGE_URL.
        assertTrue(ota.getRequests().contains("GET /update.dat"));
        // Equality shows the first 256 bytes were decrypted back; the absence of a toast shows no
        // error was reported.
        assertArrayEquals(db, Files.readAllBytes(DB_FILE.toPath()));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPackageWithAWrongMd5IsBrokenAndKeepsRegisterOff() throws Exception {
        // The header MD5 differs from the image's own, so the package must fail its check.
        openObdPanel(pack(db, true));
        click(R.id.obd_download_btn);
        // Waits for the toast rather than the register button, which never enables here.
        AppRun.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals("File broken.", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.obd_regist_btn).isEnabled());
    }

    @Test
    public void registerSendsTheChosenCarThenUploadsThePackage() throws Exception {
        // Kept so the update size and the uploaded bytes can be compared with the whole package,
        // header included.
        byte[] pkg = pack(db, false);
        download(pkg);
        SelectCarDialog dialog = openCarDialog();
        // These four picks select the "Trim L" row: MakerA, 2017 within 2015–2019, gasoline, and
        // FE 12.5 rather than Trim H's 11.8.
        choose(dialog, R.id.spinnerMaker, "MakerA");
        choose(dialog, R.id.spinnerYear, "2017");
        choose(dialog, R.id.spinnerFuelType, speed.get().getString(R.string.gasoline));
        choose(dialog, R.id.spinnerModelFe, "12.5");
        dialog.findViewById(R.id.diagBtnConfirm).performClick();
        AppRun.idle(0);

        // The displacement, capacity (as mPerson) and LengthW (as mLength) come from that row. A
        // mFuelKind of 0 goes with the gasoline pick.
        assertEquals("OBDIIRegisterCommandPacket[mIsAllDownload : true, mManufacturer : MakerA, mMadeYear : 2017, "
                + "mFuelKind : 0, mDisplacement : 1998, mModel : CarX, mLevel : Trim L, mFuelConsumeRate : 12.5, "
                + "mPerson : 5, mLength : 4570]", hud.last(OBDIIRegisterCommandPacket.class).toString());
        SoftwareUpdateCommandPacket update = hud.last(SoftwareUpdateCommandPacket.class);
        // The size is the whole package length, not the image length.
        assertEquals(1, update.getType());
        assertEquals(pkg.length, update.getSize());

        hud.joinWifiDirect((HudApplication) speed.get().getApplication());
        AppRun.idle(0);

        assertArrayEquals(pkg, upload.awaitUpload(1, 10000));
    }

    @Test
    public void reChoosingTheMakerLeavesNoMixOfTwoCarsToConfirm() throws Exception {
        download(pack(db, false));
        SelectCarDialog dialog = openCarDialog();
        choose(dialog, R.id.spinnerMaker, "MakerA");
        // MakerA, 2016 and diesel narrow the choice to "Trim D", whose range starts at 2016, so
        // confirm enables.
        choose(dialog, R.id.spinnerYear, "2016");
        choose(dialog, R.id.spinnerFuelType, speed.get().getString(R.string.diesel));
        assertTrue(dialog.findViewById(R.id.diagBtnConfirm).isEnabled());

        // MakerB has no "Trim D". Changing the maker must drop the dependent picks rather than
        // leave a mix of two cars to confirm.
        choose(dialog, R.id.spinnerMaker, "MakerB");

        assertFalse(dialog.findViewById(R.id.diagBtnConfirm).isEnabled());
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinnerModelClass)).getCount()); // no "Trim D" to re-pick
        assertTrue(dialog.isShowing());
        assertNull(hud.last(OBDIIRegisterCommandPacket.class));
    }

    @Test
    public void aCarOfAnotherFuelIsNotRegistered() throws Exception {
        download(pack(db, false));
        SelectCarDialog dialog = openCarDialog();
        // MakerC's only car has "CNG" as its fuel, which is none of the app's fuel names.
        choose(dialog, R.id.spinnerMaker, "MakerC");
        choose(dialog, R.id.spinnerYear, "2018");
        assertTrue(dialog.findViewById(R.id.diagBtnConfirm).isEnabled());

        dialog.findViewById(R.id.diagBtnConfirm).performClick();
        AppRun.idle(0);

        // Confirm closes the dialog but no register packet goes out.
        assertFalse(dialog.isShowing());
        assertNull(hud.last(OBDIIRegisterCommandPacket.class));
    }

    // ---------------------------------------------------------------- the user's part

    /** The OTA server holds the manifest and pkg; the OBD panel opens and its version check ends. */
    private void openObdPanel(byte[] pkg) throws Exception {
        ota.put(PACKAGE_URL, pkg);
        // The manifest's size is the package length, and its versions are the "latest" ones the
        // info test reads.
        ota.put(OtaServer.OBD_MANIFEST_URL, ("{\"manifest\":{\"CYDEVIA-OBDII-BLE\":{\"obd_fw_version\":\"1.1\","
                + "\"obd_db_version\":\"1.0.0.1\",\"url\":\"" + PACKAGE_URL + "\",\"size\":" + pkg.length + "}}}")
                .getBytes("UTF-8"));
        click(R.id.obd_main_layout);
        // The download button enabling marks the end of the version check.
        AppRun.await(() -> view(R.id.obd_download_btn).isEnabled());
    }

    private void download(byte[] pkg) throws Exception {
        openObdPanel(pkg);
        // Register must stay off until a package has been downloaded and checked.
        assertFalse(view(R.id.obd_regist_btn).isEnabled());
        click(R.id.obd_download_btn);
        AppRun.await(() -> view(R.id.obd_regist_btn).isEnabled());
    }

    /** Register: the app checks the OBD link first, the HUD answers connected, the car dialog opens. */
    private SelectCarDialog openCarDialog() {
        click(R.id.obd_regist_btn);
        // The check-connect packet must go out before the dialog appears.
        assertNotNull(hud.last(OBDIICheckConnectCommandPacket.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (SelectCarDialog) dialog;
    }

    /** Picks value in the spinner's list, as its drop-down does. */
    private static void choose(Dialog dialog, int id, String value) {
        Spinner spinner = dialog.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(spinner.getItemAtPosition(i))) {
                // Idling after the selection lets the dialog react, for example by refilling the
                // next spinner, before the next pick. A value missing from the list fails the
                // test.
                spinner.setSelection(i);
                AppRun.idle(0);
                return;
            }
        }
        throw new AssertionError(value + " not offered");
    }

    private android.view.View view(int id) {
        return speed.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        AppRun.idle(0);
    }

    private static void clearObdDir() {
        // listFiles gives null when the directory does not exist yet. Only direct children are
        // deleted, and failed deletes are ignored.
        File[] files = OBD_DIR.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }

    // ---------------------------------------------------------------- the OBD package a run builds

    /** A small vehicle database (data.md §2.3) whose Fuel values are the app's fuel names, but for one car. */
    private byte[] buildDb() throws Exception {
        File file = File.createTempFile("obd", ".db3");
        // The empty temp file is removed so openOrCreateDatabase creates a fresh database at that
        // path.
        file.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(file, null);
        sql.execSQL("CREATE TABLE Info (ver TEXT)");
        sql.execSQL("CREATE TABLE Vehicle_FBP (Maker TEXT, Type01 TEXT, Model TEXT, Released INTEGER, Discontinued INTEGER,"
                + " Fuel TEXT, Displacement INTEGER, FE REAL, Capacity INTEGER, LengthW INTEGER)");
        // Matches the manifest's obd_db_version.
        sql.execSQL("INSERT INTO Info VALUES ('1.0.0.1')");
        // Fuel values come from the app's own strings so they match the names the dialog compares
        // against; only the MakerC row uses a literal.
        String gasoline = speed.get().getString(R.string.gasoline);
        Object[][] rows = {
                {"MakerA", "CarX", "Trim L", 2015, 2019, gasoline, 1998, 12.5, 5, 4570},
                {"MakerA", "CarX", "Trim H", 2015, 2019, gasoline, 1998, 11.8, 5, 4570},
                {"MakerA", "CarX", "Trim D", 2016, 9999, speed.get().getString(R.string.diesel), 1995, 15.1, 5, 4570},
                {"MakerB", "VanY", "Base", 2012, 2020, speed.get().getString(R.string.lpg), 2359, 8.1, 7, 4820},
                {"MakerC", "BusZ", "City", 2018, 2018, "CNG", 11149, 2.3, 40, 10990}};
        for (Object[] row : rows) {
            sql.execSQL("INSERT INTO Vehicle_FBP VALUES (?,?,?,?,?,?,?,?,?,?)", row);
        }
        sql.close();
        // Read after close so the file on disk is complete.
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /**
     * update.dat with the database as its one image (ID 0x01): a 256-byte header (entry at 12: offset,
     * size little-endian, MD5), then the image with its first 256 bytes AES-128/ECB encrypted under the
     * header's MD5. wrongMd5 puts another MD5 in the header (and encrypts under it).
     */
    private static byte[] pack(byte[] image, boolean wrongMd5) throws Exception {
        // A 16-byte MD5 is exactly an AES-128 key. With wrongMd5, flipping the lowest bit of the
        // first byte changes both the stored MD5 and the key.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(image);
        if (wrongMd5) {
            md5[0] ^= 1;
        }
        ByteBuffer header = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        header.put("CYDV".getBytes("US-ASCII")).put(6, (byte) 0x01).put(8, (byte) 1);
        // The entry holds the offset 256, where the image starts right after the header, then the
        // image size. The MD5 follows at bytes 20–35.
        header.putInt(12, 256).putInt(16, image.length).position(20);
        header.put(md5);
        // NoPadding needs whole 16-byte blocks, and 256 bytes is 16 of them. The image must be at
        // least 256 bytes long for both writes below.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5, "AES"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array());
        out.write(aes.doFinal(image, 0, 256));
        // Everything after the first 256 bytes is copied unencrypted.
        out.write(image, 256, image.length - 256);
        return out.toByteArray();
    }
}
