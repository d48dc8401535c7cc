/*
 * Tests the Bluetooth link between HudMainActivity and a HudStandIn: the settings pushed on
 * connect, disconnecting with the switch, reconnecting after a dropped link or after Bluetooth
 * comes back on, and how incoming packets are reassembled and filtered. Each test starts already
 * connected through AppRun.startConnected and reads what the HUD side recorded through received(),
 * last() and isConnected(). Packet listeners are registered on the static
 * HudNetworkManager.hudNetworkManager, so the lists returned by listen() are filled only once the
 * looper is idled after sending.
 */
package com.cydevia.hudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cydevia.network.HudNetworkManager;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.*;
import com.cydevia.network.packet.event.OBDIIStatusEventPacket;
import com.cydevia.network.packet.event.OBDIIVersionEventPacket;
import com.cydevia.standin.HudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HudLinkTest {

    private final HudStandIn hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", "CYDEVIA-HUD&1.3.0&1.0.0");
    private ActivityController<HudMainActivity> controller;
    private HudMainActivity main;

    @Before
    public void startAndConnect() {
        // Every test begins with the connect push already done, so the received list starts with
        // it.
        controller = AppRun.startConnected(hud);
        main = controller.get();
    }

    /** Leaving the app closes the link; the manager is static and would outlive the test. */
    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    @Test
    public void connectPushesEverySettingModeLastAndShowsConnected() {
        // Expected connect push in order: 20 single packets, then 14 notification settings, 4
        // more, 3 custom OBD-II items, and 4 closing with the mode command, giving 45 packets.
        List<Class<?>> push = new ArrayList<>(Arrays.asList(UartConnectionCheckCommandPacket.class,
                SystemTimeCommandPacket.class, DisplayBrightnessCommandPacket.class, BrightnessModeCommandPacket.class,
                DayTimeBrightnessCommandPacket.class, NightTimeBrightnessCommandPacket.class,
                ManualBrightnessCommandPacket.class, MinBrightnessCommandPacket.class,
                SoftMinBrightnessCommandPacket.class, CydeviaCastMinBrightnessCommandPacket.class,
                DisplayTimeCommandPacket.class, DisplayTimeAmPmCommandPacket.class, DisplaySpeedCommandPacket.class,
                DisplaySpeedUintsCommandPacket.class, KeyStoneCommandPacket.class, LayoutSizeCommandPacket.class,
                FullScreenCommandPacket.class, NotiTimeoutCommandPacket.class, DisplayNotificationCommandPacket.class,
                DisplayNotificationInitSettingCommandPacket.class));
        push.addAll(Collections.nCopies(14, DisplayNotificationSettingCommandPacket.class));
        push.addAll(Arrays.asList(DisplaySpeedColorCommandPacket.class, DisplayThemeCommandPacket.class,
                OBDIICommandPacket.class, SpeedCorrectionCommandPacket.class));
        push.addAll(Collections.nCopies(3, OBDIICustomItemCommandPacket.class));
        push.addAll(Arrays.asList(DisplaySpeedGaugeCommandPacket.class, DisplaySpeedWarningCommandPacket.class,
                GpsSignalWeekCommandPacket.class, CydeviaModeCommandPacket.class));

        List<Class<?>> received = new ArrayList<>();
        for (HudPacket packet : hud.received()) {
            received.add(packet.getClass());
        }
        // Only the first 45 received packets are compared, so packets sent after the mode command
        // do not matter. List.equals checks position by position, so the order is tested too. If
        // fewer than 45 arrived, subList throws.
        assertEquals(push, received.subList(0, push.size()));
        // The mode command ending the push carries 7 in this starting state.
        assertEquals(7, hud.last(CydeviaModeCommandPacket.class).getMode());
        assertEquals(main.getString(R.string.hud_connect), text(R.id.hud_connect_txt));
        assertTrue(((ToggleButton) main.findViewById(R.id.hud_sw)).isChecked());
    }

    @Test
    public void switchingOffSendsDisconnectAndShowsDisconnected() {
        main.findViewById(R.id.hud_sw).performClick();
        // Runs the posted work so the disconnect reaches the HUD side before the asserts.
        AppRun.idle(0);

        assertNotNull(hud.last(HudDisconnectCommandPacket.class));
        assertFalse(hud.isConnected());
        assertEquals(main.getString(R.string.hud_disconnect), text(R.id.hud_connect_txt));
    }

    @Test
    public void aDroppedLinkReconnectsWhileTheSwitchIsOn() {
        hud.drop();
        AppRun.idle(0);

        // A count of 2 for both the first and the last packet of the push shows the whole push ran
        // again on reconnect.
        assertEquals(2, count(UartConnectionCheckCommandPacket.class));
        assertEquals(2, count(CydeviaModeCommandPacket.class));
        assertTrue(hud.isConnected());
        assertEquals(main.getString(R.string.hud_connect), text(R.id.hud_connect_txt));
    }

    @Test
    public void bluetoothBackOnReconnectsWhileTheSwitchIsOn() {
        bluetooth(BluetoothAdapter.STATE_OFF);
        // The STATE_OFF broadcast alone is enough to take the link down.
        assertFalse(hud.isConnected());

        bluetooth(BluetoothAdapter.STATE_ON);
        // A second UART check shows STATE_ON started a fresh connect with its push.
        assertEquals(2, count(UartConnectionCheckCommandPacket.class));
        assertTrue(hud.isConnected());
    }

    private void bluetooth(int state) {
        // Delivers the same intent action and extra that the system sends when the Bluetooth
        // adapter changes state.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppRun.idle(0);
    }

    @Test
    public void framesSplitOrJoinedInNotificationsAreReassembled() throws Exception {
        List<HudPacket> got = listen(OBDIIVersionEventPacket.class, OBDIIStatusEventPacket.class);

        OBDIIVersionEventPacket version = new OBDIIVersionEventPacket();
        // A long version string gives a frame much longer than a short status frame, so the reader
        // has to join and split bytes.
        version.setVersion("FW-0123456789012345678901234567890123456789&DB-0123456789012345678901234567890123456789");
        // This first version frame arrives whole and becomes got[0].
        hud.send(version);
        OBDIIStatusEventPacket status = new OBDIIStatusEventPacket();
        status.setStatus(2);
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(status.toFrame());
        two.write(version.toFrame());
        byte[] bytes = two.toByteArray();
        // The joined bytes (status frame, then version frame) are cut at byte 14 into two
        // notifications. The reader has to carry the partial bytes across notifications and still
        // split the two frames, yielding status and then version.
        hud.notifyRaw(Arrays.copyOfRange(bytes, 0, 14));
        hud.notifyRaw(Arrays.copyOfRange(bytes, 14, bytes.length));
        AppRun.idle(0);

        // Three packets in order: the whole version, then status and version from the joined
        // notifications.
        assertEquals(3, got.size());
        assertEquals(version.getVersion(), ((OBDIIVersionEventPacket) got.get(0)).getVersion());
        assertEquals(2, ((OBDIIStatusEventPacket) got.get(1)).getStatus());
        assertEquals(version.getVersion(), ((OBDIIVersionEventPacket) got.get(2)).getVersion());
    }

    @Test
    public void aFilterKeepsOutPacketsTheListenerDidNotAskFor() {
        // Only the status class is in the filter, so the version packet sent first must never
        // reach the list.
        List<HudPacket> got = listen(OBDIIStatusEventPacket.class);

        OBDIIVersionEventPacket version = new OBDIIVersionEventPacket();
        version.setVersion("1.0&2.0");
        hud.send(version);
        OBDIIStatusEventPacket status = new OBDIIStatusEventPacket();
        status.setStatus(1);
        hud.send(status);
        AppRun.idle(0);

        assertEquals(1, got.size());
        assertTrue(got.get(0) instanceof OBDIIStatusEventPacket);
    }

    @SafeVarargs
    private final List<HudPacket> listen(Class<? extends HudPacket>... classes) {
        // Each given class is added to one filter; a packet whose class is not listed is not
        // delivered to this listener.
        HudPacketFilter filter = new HudPacketFilter();
        for (Class<? extends HudPacket> clz : classes) {
            filter.addFilter(clz);
        }
        List<HudPacket> got = new ArrayList<>();
        // The returned list is filled by got::add as packets arrive, so callers read it only after
        // idling the looper.
        HudNetworkManager.hudNetworkManager.registerOnPacketReceiveListener(got::add, filter);
        return got;
    }

    private int count(Class<?> clz) {
        int n = 0;
        for (HudPacket packet : hud.received()) {
            // Compares exact classes, so a subclass of clz is not counted.
            n += packet.getClass() == clz ? 1 : 0;
        }
        return n;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
