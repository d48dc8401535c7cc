// Stand-in for the HUD (the device): its BLE side, a Nordic UART peripheral on Robolectric's Bluetooth shadows.
package com.cydevia.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cydevia.hudcontrol.HudApplication;
import com.cydevia.network.HudNetworkManager;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.command.BluetoothConnectionCommandPacket;
import com.cydevia.network.packet.command.BluetoothDeviceListCommandPacket;
import com.cydevia.network.packet.command.BluetoothEnableCommandPacket;
import com.cydevia.network.packet.command.BluetoothScanCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.OBDIICheckConnectCommandPacket;
import com.cydevia.network.packet.command.OBDIIRequestVersionCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.network.packet.command.UartConnectionCheckCommandPacket;
import com.cydevia.network.packet.command.WifiSTAModeCommandPacket;
import com.cydevia.network.packet.event.BluetoothConnectionEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceFoundEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceListEventPacket;
import com.cydevia.network.packet.event.BluetoothSoundDevice;
import com.cydevia.network.packet.event.BluetoothStatusEventPacket;
import com.cydevia.network.packet.event.CydeviaAppStartEventPacket;
import com.cydevia.network.packet.event.EventPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.OBDIIStatusEventPacket;
import com.cydevia.network.packet.event.OBDIIVersionEventPacket;
import com.cydevia.network.packet.event.SoftwareUpdateEventPacket;
import com.cydevia.network.packet.event.UartConnectionEventPacket;
import com.cydevia.network.packet.event.WifiSTAStatusEventPacket;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * attach() turns the phone's Bluetooth on, puts the HUD in the BLE scan and makes every
 * connectGatt to its address find the UART service (6E400001-…: the phone writes 6E400002-…, the
 * HUD notifies on 6E400003-… once its 0x2902 descriptor is written). The frames the app writes are
 * reassembled, decoded and recorded in received(); the answers are posted to the main looper and
 * go out as 20-byte notifications:
 * UART check → HudVersionEvent (unless the version is null), UartConnectionEvent(mode) and, when set,
 * OBDIIVersionEvent;
 * CydeviaMode → the mode is kept, and mode 4 gets CydeviaAppStartEvent(false) (the app then casts);
 * WifiSTAMode → WifiSTAStatusEvent(1, 127.0.0.1); OBD check → OBDIIStatusEvent(2); OBD version
 * request → OBDIIVersionEvent; SoftwareUpdate → SoftwareUpdateEvent (ready for the image);
 * Bluetooth speaker list, enable, scan and connection → the events BrightnessControl waits for.
 */
public class HudStandIn {
    /** The HUD's Wi-Fi Direct device address. */
    public static final String WIFI_DIRECT_ADDRESS = "02:11:22:33:44:55";

    static final String TAG = "hud HudStandIn";

    /**
     * ATT_MTU 23 minus the 3-byte ATT header.
     */
    private static final int NOTIFICATION_SIZE = 20;

    private final String name;
    private final String address;
    private final String version;
    private String obdVersion;
    private int mode = CydeviaModeCommandPacket.ANDROID_HUD_MODE;
    private final List<BluetoothSoundDevice> speakers = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<HudPacket> received = new ArrayList<>();
    private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();

    /**
     * The current link: the app's gatt, its own callback (behind the recording one) and TX.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic tx;

    /**
     * @param version "product&system&ble", as HudVersionEventPacket carries it; null for an older HUD
     *                that reports no version
     */
    public HudStandIn(String name, String address, String version) {
        this.name = name;
        this.address = address;
        this.version = version;
    }

    /**
     * "fw&db"; null (the default) means no OBD-II version is reported.
     */
    public void setObdVersion(String obdVersion) {
        this.obdVersion = obdVersion;
    }

    /**
     * The Bluetooth speakers the HUD knows, listed and found in this order.
     */
    public void setSpeakerDevices(BluetoothSoundDevice... devices) {
        speakers.clear();
        speakers.addAll(Arrays.asList(devices));
    }

    public void attach(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::serve);

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, null, -50, 0);
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Every packet the app wrote, in order.
     */
    public synchronized List<HudPacket> received() {
        return new ArrayList<>(received);
    }

    /**
     * The last received packet of that class, or null.
     */
    public synchronized <T extends HudPacket> T last(Class<T> clz) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getClass() == clz) {
                return clz.cast(received.get(i));
            }
        }
        return null;
    }

    /**
     * true while the app holds an open, connected link to this HUD.
     */
    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /**
     * Sends the packet as 20-byte notifications.
     */
    public void send(EventPacket packet) {
        byte[] frame;
        try {
            frame = packet.toFrame();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        Log.d(TAG, "send " + packet.getClass().getSimpleName());
        for (int offset = 0; offset < frame.length; offset += NOTIFICATION_SIZE) {
            notifyRaw(Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + NOTIFICATION_SIZE)));
        }
    }

    /**
     * One notification with exactly these bytes: any part of a frame, or several frames.
     */
    public void notifyRaw(byte[] value) {
        if (!isConnected()) {
            Log.w(TAG, "not connected, notification dropped");
            return;
        }
        tx.setValue(value);
        appCallback.onCharacteristicChanged(gatt, tx);
    }

    /**
     * The HUD's periodic keepalive: another UART connection event.
     */
    public void keepalive() {
        send(uartEvent());
    }

    /**
     * The HUD side loses the link.
     */
    public void drop() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /**
     * The HUD as the Wi-Fi Direct peer: discovery lists it under its name, then the group forms with
     * the HUD as owner at 127.0.0.1, where its upload receiver (HudUploadServer) listens.
     */
    public void joinWifiDirect(HudApplication app) throws Exception {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = WIFI_DIRECT_ADDRESS;
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(device)))));
        shadowOf(Looper.getMainLooper()).idle();

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        WifiP2pManager manager = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        shadowOf(manager).setConnectionInfo(ReflectionHelpers.getField(app.wifiDirectManager, "mChannel"), info);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    // //////////////////////////////////////////////
    //
    // GATT server side
    //
    // //////////////////////////////////////////////

    /**
     * Called inside each connectGatt to this address; the connection completes from the main
     * looper, as a real one would come later.
     */
    private void serve(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(HudNetworkManager.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(HudNetworkManager.UART_RX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic newTx = new BluetoothGattCharacteristic(HudNetworkManager.UART_TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        newTx.addDescriptor(new BluetoothGattDescriptor(HudNetworkManager.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(newTx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(newTx);

        final BluetoothGattCallback callback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new RecordingCallback(shadowGatt, callback));

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shadowGatt.isClosed()) {
                    return;
                }
                gatt = newGatt;
                appCallback = callback;
                tx = newTx;
                rxBuffer.reset();
                Log.d(TAG, "connected");
                shadowGatt.notifyConnection(address);
            }
        });
    }

    /**
     * Sees each write of the app before the app's own callback does.
     */
    private class RecordingCallback extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadowGatt;
        private final BluetoothGattCallback app;

        RecordingCallback(ShadowBluetoothGatt shadowGatt, BluetoothGattCallback app) {
            this.shadowGatt = shadowGatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == HudStandIn.this.gatt) {
                receive(shadowGatt.getLatestWrittenBytes());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    private void receive(byte[] value) {
        List<HudPacket> packets = new ArrayList<>();
        synchronized (this) {
            rxBuffer.write(value, 0, value.length);
            for (byte[] frame : HudPacket.takeFrames(rxBuffer)) {
                HudPacket packet = HudPacket.decodeCommand(frame);
                if (packet == null) {
                    throw new IllegalStateException("undecodable frame from the app");
                }
                received.add(packet);
                packets.add(packet);
            }
        }
        for (final HudPacket packet : packets) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    answer(packet);
                }
            });
        }
    }

    // //////////////////////////////////////////////
    //
    // Answers
    //
    // //////////////////////////////////////////////

    private void answer(HudPacket packet) {
        if (packet instanceof UartConnectionCheckCommandPacket) {
            if (version != null) {
                HudVersionEventPacket versionEvent = new HudVersionEventPacket();
                versionEvent.setHudVersion(version);
                send(versionEvent);
            }
            send(uartEvent());
            if (obdVersion != null) {
                send(obdVersionEvent());
            }
        } else if (packet instanceof CydeviaModeCommandPacket) {
            mode = ((CydeviaModeCommandPacket) packet).getMode();
            if (mode == CydeviaModeCommandPacket.ANDROID_KIVICCAST_STA_MODE) {
                // false: the HUD's cast client is not running yet, so the phone starts casting.
                CydeviaAppStartEventPacket appStart = new CydeviaAppStartEventPacket();
                appStart.setCydeviaAppStart(false);
                send(appStart);
            }
        } else if (packet instanceof WifiSTAModeCommandPacket) {
            WifiSTAStatusEventPacket status = new WifiSTAStatusEventPacket();
            status.setStatus(1);
            status.setAddress("127.0.0.1");
            send(status);
        } else if (packet instanceof OBDIICheckConnectCommandPacket) {
            OBDIIStatusEventPacket status = new OBDIIStatusEventPacket();
            status.setStatus(2);
            send(status);
        } else if (packet instanceof OBDIIRequestVersionCommandPacket) {
            send(obdVersionEvent());
        } else if (packet instanceof SoftwareUpdateCommandPacket) {
            send(new SoftwareUpdateEventPacket());
        } else if (packet instanceof BluetoothDeviceListCommandPacket) {
            BluetoothDeviceListEventPacket list = new BluetoothDeviceListEventPacket();
            list.setBluetoothEnabled(true);
            list.setDeviceList(new ArrayList<>(speakers));
            send(list);
        } else if (packet instanceof BluetoothEnableCommandPacket) {
            send(bluetoothStatus(BluetoothStatusEventPacket.Status.BLUETOOTH_ON));
        } else if (packet instanceof BluetoothScanCommandPacket) {
            if (((BluetoothScanCommandPacket) packet).isEnable()) {
                send(bluetoothStatus(BluetoothStatusEventPacket.Status.DISCOVERY_STARTED));
                for (BluetoothSoundDevice speaker : speakers) {
                    BluetoothDeviceFoundEventPacket found = new BluetoothDeviceFoundEventPacket();
                    found.setSoundDevice(speaker);
                    send(found);
                }
                send(bluetoothStatus(BluetoothStatusEventPacket.Status.DISCOVERY_FINISHED));
            }
        } else if (packet instanceof BluetoothConnectionCommandPacket) {
            BluetoothConnectionCommandPacket command = (BluetoothConnectionCommandPacket) packet;
            BluetoothSoundDevice device = new BluetoothSoundDevice("", command.getAddress());
            for (BluetoothSoundDevice speaker : speakers) {
                if (speaker.getAddress().equals(command.getAddress())) {
                    speaker.setConnected(command.isConnectionRequired());
                    device = speaker;
                }
            }
            BluetoothConnectionEventPacket connection = new BluetoothConnectionEventPacket();
            connection.setSoundDevice(device);
            connection.setEvent(command.isConnectionRequired()
                    ? BluetoothConnectionEventPacket.Event.CONNECTED : BluetoothConnectionEventPacket.Event.DISCONNECTED);
            send(connection);
        }
    }

    private UartConnectionEventPacket uartEvent() {
        UartConnectionEventPacket event = new UartConnectionEventPacket();
        event.setCydeviaMode(mode);
        return event;
    }

    private OBDIIVersionEventPacket obdVersionEvent() {
        OBDIIVersionEventPacket event = new OBDIIVersionEventPacket();
        event.setVersion(obdVersion);
        return event;
    }

    private static BluetoothStatusEventPacket bluetoothStatus(BluetoothStatusEventPacket.Status value) {
        BluetoothStatusEventPacket status = new BluetoothStatusEventPacket();
        status.setStatus(value);
        return status;
    }
}
