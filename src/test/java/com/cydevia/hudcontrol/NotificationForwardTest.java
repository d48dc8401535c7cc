/*
 * Drives the app's notification forwarding end to end under Robolectric, with each test playing
 * the system's side and checking what the HUD received. Each test starts the main activity already
 * connected to `hud`. It then posts a status-bar notification to the listener service, or sends
 * phone-state, SMS or music broadcasts. Every helper ends in `AppRun.idle(0)` before any check
 * reads `hud.received()`. Switch tests first walk through the NotificationControl screen to turn
 * categories off. They then compare the received count before and after.
 */
package com.cydevia.hudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.notification.InComingCallNotificationPacket;
import com.cydevia.network.packet.notification.MusicNotificationPacket;
import com.cydevia.network.packet.notification.NotificationPacket;
import com.cydevia.network.packet.notification.SocialNotificationPacket;
import com.cydevia.standin.HudStandIn;
import com.cydevia.utils.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Notifications, calls, SMS and tracks reach the HUD; the run plays the system's part. */
@RunWith(RobolectricTestRunner.class)
public class NotificationForwardTest {

    /**
     * Shared by ring, sms and the Contacts provider; the caller name and the SMS sender only line
     * up because all three use this one value.
     */
    private static final String NUMBER = "01012345678";

    /**
     * `received()` collects every packet for the whole test, including any sent while connecting,
     * so tests that expect silence snapshot its size first.
     */
    private final HudStandIn hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", "CYDEVIA-HUD&1.3.0&1.0.0");
    private ActivityController<HudMainActivity> controller;
    private HudMainActivity main;

    @Before
    public void startAndConnect() {
        // The controller is kept so leave and switchOff can drive the main activity's lifecycle;
        // `main` is the live activity used to send broadcasts.
        controller = AppRun.startConnected(hud);
        main = controller.get();
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    @Test
    public void aListedAppsNotificationGoesToTheHud() {
        post("com.kakao.talk", "Kim", "See you at 7");

        // The expected package is the app's own category identifier, not the posting package, so
        // the two strings differ on purpose.
        assertPacket(SocialNotificationPacket.class, "com.cydevia.kakaotalk", "Kim", "See you at 7");
    }

    @Test
    public void anUnlistedAppsNotificationSendsNothing() {
        // Taken after connecting, so anything sent during setup is not counted against this test.
        int before = hud.received().size();
        post("com.example.mail", "Inbox", "1 new mail");

        assertNothingSince(before);
    }

    @Test
    public void aRingingCallFromAContactGoesToTheHudWithTheContactsName() {
        // Registers the Contacts provider under the contacts authority so a phone lookup for
        // NUMBER yields a name; the call packet's message is expected to be empty.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        ring();

        assertPacket(InComingCallNotificationPacket.class, "com.cydevia.call", "Lee Minho", "");
    }

    @Test
    public void anSmsGoesToTheHudFromItsSender() {
        sms("Running late");

        // No contacts provider is registered here, so the sender title is expected to be the raw
        // number.
        assertPacket(SocialNotificationPacket.class, "com.cydevia.sms", NUMBER, "Running late");
    }

    @Test
    public void aTrackChangeGoesToTheHud() {
        main.sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("artist", "IU").putExtra("album", "Palette").putExtra("track", "Blueming"));
        AppRun.idle(0);

        // The track goes in as the title and the artist as the message; the album extra is not
        // checked.
        assertPacket(MusicNotificationPacket.class, "com.cydevia.music", "Blueming", "IU");
    }

    @Test
    public void nothingArrivesWithEachAppsSwitchOff() {
        // All four category switches are turned off in one visit to the screen.
        switchOff(R.id.kakao_sw, R.id.call_sw, R.id.sms_sw, R.id.music_sw);
        // Snapshot after switchOff, because returning to the main activity happens before this
        // count.
        int before = hud.received().size();

        post("com.kakao.talk", "Kim", "See you at 7");
        ring();
        sms("Running late");
        main.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "IU").putExtra("track", "Blueming"));
        AppRun.idle(0);

        assertNothingSince(before);
    }

    @Test
    public void nothingArrivesWithTheMasterSwitchOff() {
        // Only the master switch is turned off; the category switches keep their state.
        switchOff(R.id.notification_sw);
        int before = hud.received().size();

        post("com.kakao.talk", "Kim", "See you at 7");
        ring();
        sms("Running late");

        assertNothingSince(before);
    }

    // The system's part: the listener binding, the telephony broadcasts.

    private void post(String pkg, String title, String text) {
        // A fresh listener is built and bound through the SERVICE_INTERFACE intent for each post.
        // onNotificationPosted is then called directly, as the system would call it.
        NotificationService listener = Robolectric.buildService(NotificationService.class,
                new Intent(NotificationService.SERVICE_INTERFACE)).create().bind().get();
        Notification n = new Notification.Builder(main, "chat").setContentTitle(title).setContentText(text).build();
        // The posting package fills both package arguments; the id, uid, pid and null tag are not
        // checked by any assertion.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        AppRun.idle(0);
    }

    private void ring() {
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
        AppRun.idle(0);
    }

    /** One SMS-DELIVER PDU (3GPP TS 23.040) from NUMBER, the text in UCS-2. */
    private void sms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes per character for this text, which is what UCS-2 expects:
        // "Running late" has 12 characters and yields 24 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: 11 for NUMBER.
        pdu.write(NUMBER.length());
        pdu.write(0x81); // unknown type, ISDN plan
        // The trailing F pads an odd digit count so the loop can take pairs: 11 digits plus F make
        // 12 characters, giving 6 bytes.
        String digits = NUMBER + "F";
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            // Semi-octets are swapped, with the first digit in the low nibble; for example "01"
            // becomes 0x10.
            pdu.write(Character.digit(digits.charAt(i), 16) | Character.digit(digits.charAt(i + 1), 16) << 4);
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[] { 0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00 }, 0, 7); // 25-01-01 12:34:00
        // For UCS-2 the user-data length counts octets. A single PDU holds at most 140, so text
        // must stay at or under 70 characters.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        // The PDU travels as a one-element "pdus" array with format "3gpp", the shape an
        // SMS_RECEIVED broadcast carries.
        main.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
        AppRun.idle(0);
    }

    /** The phone's contacts: one contact, Lee Minho at NUMBER, found by a phone lookup. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns follow the caller's projection. addRow needs one value per column, so a
            // match only works when exactly one column is requested.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a phone_lookup path whose last segment equals NUMBER exactly matches; any other
            // query gets an empty cursor.
            if (uri.getPath().startsWith("/phone_lookup/") && NUMBER.equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] { "Lee Minho" });
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The user turns these switches off on the notification screen and comes back. */
    private void switchOff(int... ids) {
        // The click starts NotificationControl. getNextStartedActivity hands over that intent so
        // the screen is built as the app asked.
        main.findViewById(R.id.notification_btn).performClick();
        // Pauses the main activity as it would be while covered by the other screen.
        controller.pause();
        ActivityController<NotificationControl> screen =
                Robolectric.buildActivity(NotificationControl.class, shadowOf(main).getNextStartedActivity()).setup();
        for (int id : ids) {
            screen.get().findViewById(id).performClick();
        }
        // Leaving through the back button, destroying the screen and then resuming main lets
        // main's resume run after the switches changed.
        screen.get().findViewById(R.id.notification_back_btn).performClick();
        screen.pause().stop().destroy();
        controller.resume();
        AppRun.idle(0);
    }

    /** Nothing sent, while the HUD is still connected. */
    private void assertNothingSince(int before) {
        assertEquals(before, hud.received().size());
        // Also requires the link to be up, so an empty result cannot come from a dropped
        // connection.
        assertTrue(((HudApplication) main.getApplication()).isHudConnect());
    }

    /**
     * Only NotificationPacket instances count, so other traffic is ignored. Exactly one must have
     * arrived, and its class must match exactly rather than by subtype.
     */
    private void assertPacket(Class<? extends NotificationPacket> clz, String pkg, String title, String message) {
        List<HudPacket> got = new ArrayList<>();
        for (HudPacket packet : hud.received()) {
            if (packet instanceof NotificationPacket) {
                got.add(packet);
            }
        }
        assertEquals(1, got.size());
        NotificationPacket packet = (NotificationPacket) got.get(0);
        assertEquals(clz, packet.getClass());
        assertEquals(pkg, packet.getPackageName());
        assertEquals(title, packet.getTitle());
        assertEquals(message, packet.getMessage());
    }
}
