/*
 * Scans for BLE devices, shows each address once in a list, and returns the address of the row
 * tapped. Scan results reach addDevice on the UI thread, and addDevice appends each new address to
 * `addresses` and a matching row to the adapter, keeping both in step. A non-null
 * `bluetoothLeScanner` means a scan is running. onResume starts the scan, and onPause and finish
 * stop it.
 */
package com.cydevia.ble_uart_test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices and lets the user pick the HUD. Returns RESULT_OK with the picked address
 * as a String extra under BluetoothDevice.EXTRA_DEVICE; Back returns RESULT_CANCELED. The scan
 * runs while the activity is in the foreground and stops when it finishes.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "DeviceListActivity";

    /**
     * 0 scans for the HUD over BLE, the only kind there is.
     */
    private static final String EXTRA_BLUETOOTH_TYPE = "bluetooth_type";

    private BluetoothLeScanner bluetoothLeScanner;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Entry i is the address of list row i. Both are appended together in addDevice, so a row
     * position indexes this list directly.
     */
    private final List<String> addresses = new ArrayList<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Running on the UI thread keeps changes to the adapter and the address list on the
            // same thread as onItemClick, which reads them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(result.getDevice());
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed : " + errorCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so Back or an early finish returns RESULT_CANCELED with no extra.
        setResult(Activity.RESULT_CANCELED);
        Log.d(TAG, "bluetooth_type : " + getIntent().getIntExtra(EXTRA_BLUETOOTH_TYPE, 0));

        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(this);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.w(TAG, "Bluetooth is off");
            // onResume checks isFinishing, so no scan starts after this.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            startScan();
        }
    }

    @Override
    protected void onPause() {
        stopScan();
        super.onPause();
    }

    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        // A null scanner means the scan was stopped, so a result that was posted but runs after
        // stopScan is dropped. An address already listed is ignored.
        if (bluetoothLeScanner == null || addresses.contains(address)) {
            return;
        }
        String name = device.getName();
        addresses.add(address);
        // An unnamed device is shown by its address alone. A named one shows its name above its
        // address.
        deviceAdapter.add(name == null ? address : name + "\n" + address);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        // The position matches the index in `addresses`, because rows were added in the same
        // order.
        result.putExtra(BluetoothDevice.EXTRA_DEVICE, addresses.get(position));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void finish() {
        stopScan();
        super.finish();
    }

    private void startScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A non-null scanner means a scan is already running, so a repeated onResume does not
        // start a second one.
        if (bluetoothLeScanner != null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off. The field then stays null, so
        // a later onResume tries again.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(scanCallback);
        }
    }

    private void stopScan() {
        if (bluetoothLeScanner != null) {
            // With Bluetooth off the scan is already gone, and stopScan would throw.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
            // Cleared even when stopScan was skipped, so addDevice drops late results and
            // startScan can start a new scan.
            bluetoothLeScanner = null;
        }
    }
}
