package com.cydevia.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The HUD link: a BLE GATT client of the Nordic UART service. The phone writes frames (see
 * HudPacket) to the RX characteristic in writes of at most 20 bytes, one at a time, each waiting for
 * its onCharacteristicWrite; the HUD notifies frames on the TX characteristic, which are
 * reassembled by their length, decoded and handed to the receive listeners. Every listener is
 * called on the main thread.
 */
public class HudNetworkManager {

    private static final String TAG = "HudNetworkManager";

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The phone writes to this one.
     */
    public static final UUID UART_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The HUD notifies on this one.
     */
    public static final UUID UART_TX_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * ATT_MTU 23 minus the 3-byte ATT header.
     */
    private static final int MAX_WRITE_SIZE = 20;

    /**
     * The live manager: set by the constructor and cleared by close().
     */
    public static HudNetworkManager hudNetworkManager;

    public interface OnGattStateChangeListener {
        /**
         * true comes only once the UART service is found and its notifications are on, so packets
         * can be sent at once; false comes on every disconnect, with the BluetoothGatt status.
         */
        void onConnectionStateChange(boolean isConnected, int status);

        /**
         * The connected device has no UART service or its notifications could not be enabled.
         */
        void onGattUnsupportUART();

        /**
         * The Bluetooth adapter was turned on or off.
         */
        void onActionStateChange(boolean enabled);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Set<OnGattStateChangeListener> gattStateChangeListeners = new LinkedHashSet<>();
    private final Map<HudNetwork.OnPacketReceiveListener, HudPacketFilter> packetReceiveListeners = new LinkedHashMap<>();

    /**
     * Guards the connection state, the TX queue and the RX buffer below.
     */
    private final Object lock = new Object();
    private BluetoothGatt bluetoothGatt;
    /**
     * The callback of the current connection; callbacks of an older one are ignored.
     */
    private GattCallback gattCallback;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothGattCharacteristic rxCharacteristic;
    private boolean isUartReady;
    private final LinkedList<byte[]> txQueue = new LinkedList<>();
    private boolean isWriting;
    private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();

    private BroadcastReceiver actionStateReceiver;

    public HudNetworkManager(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        hudNetworkManager = this;
    }

    /**
     * Closes the link, drops every listener and clears the static reference.
     */
    public void close() {
        closeGatt();
        unregisterActionStateChange();
        synchronized (gattStateChangeListeners) {
            gattStateChangeListeners.clear();
        }
        synchronized (packetReceiveListeners) {
            packetReceiveListeners.clear();
        }
        handler.removeCallbacksAndMessages(null);
        if (hudNetworkManager == this) {
            hudNetworkManager = null;
        }
    }

    /**
     * Starts a connection. Completion is reported to the OnGattStateChangeListeners.
     *
     * @param isReconnect true for an automatic reconnect; only logged
     * @return SUCCESS when the attempt started
     */
    public HudError connectGatt(String address, boolean isReconnect) {
        Log.d(TAG, "connectGatt() address : " + address + ", isReconnect : " + isReconnect);

        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return HudError.INVALID_PARAM;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return HudError.NOT_EXIST;
        }
        if (!adapter.isEnabled()) {
            return HudError.CAN_NOT_CONNECT;
        }

        BluetoothGatt staleGatt;
        GattCallback callback = new GattCallback();
        synchronized (lock) {
            if (bluetoothGatt != null && (connectionState == BluetoothProfile.STATE_CONNECTED
                    || connectionState == BluetoothProfile.STATE_CONNECTING)) {
                return HudError.IS_CONNECTED;
            }
            // A link that was disconnected but never closed is closed here.
            staleGatt = bluetoothGatt;
            resetLink();
            gattCallback = callback;
            connectionState = BluetoothProfile.STATE_CONNECTING;
        }
        if (staleGatt != null) {
            staleGatt.close();
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, callback);
        }

        synchronized (lock) {
            if (gattCallback != callback) {
                // Closed meanwhile.
                if (gatt != null) {
                    gatt.close();
                }
                return HudError.CAN_NOT_CONNECT;
            }
            if (gatt == null) {
                gattCallback = null;
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                return HudError.CAN_NOT_CONNECT;
            }
            bluetoothGatt = gatt;
        }
        return HudError.SUCCESS;
    }

    /**
     * Starts a disconnect; onConnectionStateChange(false, ...) follows. The BluetoothGatt is kept
     * until closeGatt().
     */
    public HudError disconnectGatt() {
        BluetoothGatt gatt;
        synchronized (lock) {
            gatt = bluetoothGatt;
            if (gatt == null) {
                return HudError.IS_DISCONNECTED;
            }
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTING;
            }
            isUartReady = false;
        }
        Log.d(TAG, "disconnectGatt()");
        gatt.disconnect();
        return HudError.SUCCESS;
    }

    /**
     * Closes the BluetoothGatt at once. No listener is called for it.
     */
    public HudError closeGatt() {
        BluetoothGatt gatt;
        synchronized (lock) {
            gatt = bluetoothGatt;
            if (gatt == null) {
                return HudError.IS_DISCONNECTED;
            }
            bluetoothGatt = null;
            gattCallback = null;
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            resetLink();
        }
        Log.d(TAG, "closeGatt()");
        gatt.close();
        return HudError.SUCCESS;
    }

    public boolean isGattConnected() {
        synchronized (lock) {
            return bluetoothGatt != null && connectionState == BluetoothProfile.STATE_CONNECTED;
        }
    }

    /**
     * true when there is no link and none is being made.
     */
    public boolean isGattDisconnectedOrDisconnecting() {
        synchronized (lock) {
            return bluetoothGatt == null || connectionState == BluetoothProfile.STATE_DISCONNECTED
                    || connectionState == BluetoothProfile.STATE_DISCONNECTING;
        }
    }

    /**
     * Drops a partly received frame and the writes not yet made.
     */
    public void resetPacket() {
        synchronized (lock) {
            rxBuffer.reset();
            txQueue.clear();
            isWriting = false;
        }
    }

    /**
     * Serializes the packet now and queues its frame for writing.
     *
     * @return false when the UART link is not ready or the packet cannot be serialized
     */
    public boolean sendPacket(HudPacket packet) {
        byte[] frame;
        try {
            frame = packet.toFrame();
        } catch (Exception e) {
            Log.e(TAG, "sendPacket() can't serialize " + packet.getClass().getSimpleName(), e);
            return false;
        }

        synchronized (lock) {
            if (bluetoothGatt == null || !isUartReady) {
                Log.w(TAG, "sendPacket() no UART link : " + packet.getClass().getSimpleName());
                return false;
            }
            Log.d(TAG, "sendPacket() " + packet);
            for (int offset = 0; offset < frame.length; offset += MAX_WRITE_SIZE) {
                txQueue.add(Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + MAX_WRITE_SIZE)));
            }
            writeNext();
        }
        return true;
    }

    public void registerActionStateChange() {
        if (actionStateReceiver != null) {
            return;
        }
        actionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "Bluetooth state : " + state);
                if (state == BluetoothAdapter.STATE_ON) {
                    notifyActionStateChange(true);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    notifyActionStateChange(false);
                }
            }
        };
        context.registerReceiver(actionStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterActionStateChange() {
        if (actionStateReceiver != null) {
            context.unregisterReceiver(actionStateReceiver);
            actionStateReceiver = null;
        }
    }

    public void registerGattStateChangeListener(OnGattStateChangeListener listener) {
        synchronized (gattStateChangeListeners) {
            gattStateChangeListeners.add(listener);
        }
    }

    public void unregisterGattStateChangeListener(OnGattStateChangeListener listener) {
        synchronized (gattStateChangeListeners) {
            gattStateChangeListeners.remove(listener);
        }
    }

    /**
     * Registering a listener again replaces its filter.
     */
    public void registerOnPacketReceiveListener(HudNetwork.OnPacketReceiveListener listener, HudPacketFilter filter) {
        synchronized (packetReceiveListeners) {
            packetReceiveListeners.put(listener, filter);
        }
    }

    public void unregisterOnPacketReceiveListener(HudNetwork.OnPacketReceiveListener listener) {
        synchronized (packetReceiveListeners) {
            packetReceiveListeners.remove(listener);
        }
    }

    // //////////////////////////////////////////////
    //
    // Link state (called with lock held)
    //
    // //////////////////////////////////////////////

    private void resetLink() {
        rxCharacteristic = null;
        isUartReady = false;
        rxBuffer.reset();
        txQueue.clear();
        isWriting = false;
    }

    /**
     * Starts the next queued write unless one is in flight. The callback of a write may come
     * before writeCharacteristic returns, on the same thread.
     */
    private void writeNext() {
        if (isWriting || txQueue.isEmpty() || bluetoothGatt == null || rxCharacteristic == null) {
            return;
        }
        byte[] chunk = txQueue.poll();
        isWriting = true;
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result = bluetoothGatt.writeCharacteristic(rxCharacteristic, chunk,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            rxCharacteristic.setValue(chunk);
            rxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            result = bluetoothGatt.writeCharacteristic(rxCharacteristic);
        }
        if (!result) {
            // The rest of a cut frame would be misread, so everything queued is dropped.
            Log.e(TAG, "writeCharacteristic failed, " + txQueue.size() + " writes dropped");
            isWriting = false;
            txQueue.clear();
        }
    }

    // //////////////////////////////////////////////
    //
    // Listener calls, posted to the main thread
    //
    // //////////////////////////////////////////////

    private List<OnGattStateChangeListener> gattStateChangeListeners() {
        synchronized (gattStateChangeListeners) {
            return new ArrayList<>(gattStateChangeListeners);
        }
    }

    private void notifyConnectionStateChange(final boolean isConnected, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnGattStateChangeListener listener : gattStateChangeListeners()) {
                    listener.onConnectionStateChange(isConnected, status);
                }
            }
        });
    }

    private void notifyGattUnsupportUART() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnGattStateChangeListener listener : gattStateChangeListeners()) {
                    listener.onGattUnsupportUART();
                }
            }
        });
    }

    private void notifyActionStateChange(final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnGattStateChangeListener listener : gattStateChangeListeners()) {
                    listener.onActionStateChange(enabled);
                }
            }
        });
    }

    /**
     * The listeners and filters are read when the packet is delivered, so a listener removed in
     * the meantime gets nothing.
     */
    private void notifyPacketReceived(final HudPacket packet) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Map.Entry<HudNetwork.OnPacketReceiveListener, HudPacketFilter>> entries;
                synchronized (packetReceiveListeners) {
                    entries = new ArrayList<>(new LinkedHashMap<>(packetReceiveListeners).entrySet());
                }
                for (Map.Entry<HudNetwork.OnPacketReceiveListener, HudPacketFilter> entry : entries) {
                    if (entry.getValue().contains(packet)) {
                        entry.getKey().onPacketReceived(packet);
                    }
                }
            }
        });
    }

    // //////////////////////////////////////////////
    //
    // GATT callback
    //
    // //////////////////////////////////////////////

    /**
     * One per connectGatt(). The callbacks may run on a binder thread, or on the caller's thread
     * inside the BluetoothGatt call that causes them.
     */
    private class GattCallback extends BluetoothGattCallback {

        /**
         * Takes the gatt as current if this is still the current connection's callback.
         */
        private boolean isCurrent(BluetoothGatt gatt) {
            if (gattCallback != this) {
                return false;
            }
            if (bluetoothGatt == null) {
                // The callback came before connectGatt() returned.
                bluetoothGatt = gatt;
            }
            return true;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange() status : " + status + ", newState : " + newState);
            synchronized (lock) {
                if (!isCurrent(gatt)) {
                    return;
                }
                connectionState = newState;
                if (newState != BluetoothProfile.STATE_CONNECTED) {
                    rxCharacteristic = null;
                    isUartReady = false;
                }
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    Log.e(TAG, "discoverServices failed");
                    notifyGattUnsupportUART();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifyConnectionStateChange(false, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered() status : " + status);
            BluetoothGattCharacteristic rx = null;
            BluetoothGattCharacteristic tx = null;
            BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                rx = service.getCharacteristic(UART_RX_CHARACTERISTIC_UUID);
                tx = service.getCharacteristic(UART_TX_CHARACTERISTIC_UUID);
            }
            BluetoothGattDescriptor descriptor = tx == null ? null : tx.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);

            synchronized (lock) {
                if (!isCurrent(gatt)) {
                    return;
                }
                rxCharacteristic = rx;
            }

            if (rx == null || descriptor == null || !gatt.setCharacteristicNotification(tx, true)) {
                Log.e(TAG, "UART service not supported");
                notifyGattUnsupportUART();
                return;
            }

            boolean result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                result = gatt.writeDescriptor(descriptor);
            }
            if (!result) {
                Log.e(TAG, "writeDescriptor failed");
                notifyGattUnsupportUART();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite() status : " + status);
            if (!CLIENT_CHARACTERISTIC_CONFIG_UUID.equals(descriptor.getUuid())) {
                return;
            }
            synchronized (lock) {
                if (!isCurrent(gatt)) {
                    return;
                }
                isUartReady = status == BluetoothGatt.GATT_SUCCESS && rxCharacteristic != null;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyConnectionStateChange(true, status);
            } else {
                notifyGattUnsupportUART();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (lock) {
                if (!isCurrent(gatt)) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "onCharacteristicWrite() status : " + status);
                }
                isWriting = false;
                writeNext();
            }
        }

        /**
         * The deprecated form is the one every API level calls.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!UART_TX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }
            byte[] value = characteristic.getValue();
            if (value == null) {
                return;
            }

            List<byte[]> frames;
            synchronized (lock) {
                if (!isCurrent(gatt)) {
                    return;
                }
                rxBuffer.write(value, 0, value.length);
                frames = HudPacket.takeFrames(rxBuffer);
            }

            for (byte[] frame : frames) {
                HudPacket packet = HudPacket.decodeEvent(frame);
                if (packet != null) {
                    // Only the name; the packet's contents are not logged.
                    Log.d(TAG, "received " + packet.getClass().getSimpleName());
                    notifyPacketReceived(packet);
                }
            }
        }
    }
}
