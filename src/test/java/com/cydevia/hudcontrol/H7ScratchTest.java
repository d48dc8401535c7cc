package com.cydevia.hudcontrol;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import com.cydevia.ble_uart_test.DeviceListActivity;
import com.cydevia.network.HudNetworkManager;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.*;
import com.cydevia.network.packet.event.*;
import com.cydevia.standin.HudStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H7ScratchTest {
    @Test
    public void all() {
        HudStandIn hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", "CYDEVIA-HUD&1.3.0&1.0.0");
        hud.setObdVersion("1.0&2.0");
        hud.setSpeakerDevices(new BluetoothSoundDevice("spk", "AA:BB:CC:DD:EE:FF"));
        hud.attach(RuntimeEnvironment.getApplication());
        ActivityController<HudMainActivity> controller = AppRun.startMain();
        HudMainActivity main = controller.get();
        main.findViewById(R.id.hud_sw).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ListView lv = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        lv.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        controller.resume();
        AppRun.idle(0);
        List<HudPacket> got = new ArrayList<>();
        HudPacketFilter f = new HudPacketFilter();
        for (Class c : new Class[]{OBDIIStatusEventPacket.class, OBDIIVersionEventPacket.class, WifiSTAStatusEventPacket.class, SoftwareUpdateEventPacket.class,
                BluetoothDeviceListEventPacket.class, BluetoothStatusEventPacket.class, BluetoothDeviceFoundEventPacket.class, BluetoothConnectionEventPacket.class, CydeviaAppStartEventPacket.class, UartConnectionEventPacket.class}) f.addFilter(c);
        HudNetworkManager m = HudNetworkManager.hudNetworkManager;
        m.registerOnPacketReceiveListener(got::add, f);
        m.sendPacket(new OBDIICheckConnectCommandPacket());
        m.sendPacket(new OBDIIRequestVersionCommandPacket());
        WifiSTAModeCommandPacket w = new WifiSTAModeCommandPacket(); w.setSsid("s"); w.setPassword("p"); m.sendPacket(w);
        m.sendPacket(new SoftwareUpdateCommandPacket());
        m.sendPacket(new BluetoothDeviceListCommandPacket());
        m.sendPacket(new BluetoothEnableCommandPacket());
        BluetoothScanCommandPacket s = new BluetoothScanCommandPacket(); s.setEnable(true); m.sendPacket(s);
        BluetoothConnectionCommandPacket c = new BluetoothConnectionCommandPacket(); c.setAddress("AA:BB:CC:DD:EE:FF"); c.setConnectionRequired(true); m.sendPacket(c);
        CydeviaModeCommandPacket mode = new CydeviaModeCommandPacket(); mode.setMode(4); m.sendPacket(mode);
        AppRun.idle(0);
        hud.keepalive();
        AppRun.idle(0);
        for (HudPacket p : got) System.out.println("GOT " + p);
        controller.pause().stop().destroy();
    }
}
