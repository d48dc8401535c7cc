/*
 * Pushes a firmware image to a device that runs its own Wi-Fi access point. The constructor turns
 * Wi-Fi on and registers a broadcast receiver, and startSoftwareUpgrade only records the image and
 * arms the isDownload flag. Scan-result and connectivity broadcasts then drive refresh, which
 * looks for a scan result whose SSID equals the device name and joins it through requestWifi. Once
 * the joined SSID matches, the DHCP gateway address is taken as the device's IP, and startDownload
 * clears the flag and starts a thread that streams the file over TCP. Progress and outcomes reach
 * the caller as what codes on the supplied Handler.
 */
package com.cydevia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SoftwareUpgrade {

    protected static final String TAG = "hud SoftwareUpgrade";

	/**
	 * Message codes sent through mHandler, so the caller's Handler must switch on these what
	 * values; SOFT_UPDATE_PROGRESS also carries the whole percent as an Integer in obj.
	 */
	public final int SOFT_UPDATE_WIFI_CONNECT = 0;
	public final int SOFT_UPDATE_WIFI_FAIL = 1;
	public final int SOFT_UPDATE_UPLOAD_SUCCESS = 2;
	public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL = 3;
	public final int SOFT_UPDATE_PROGRESS = 4;

	private Context mContext;
	private Handler mHandler;

	private String mDeviceName;
	protected static final String DEVICE_NAME = "Cydevia HUD";
    protected static final String PASSWORD = "87654321";
    static final String[] SECURITY_MODES = { "WEP", "WPA", "WPA2",
        "WPA_EAP", "IEEE8021X" };
    
	private WifiManager mWifiManager;
	private ConnectivityManager m_ConnManager = null;
	private List<ScanResult> mWifiScanResult;
	private Handler mWifiHandler = null;
	
	private int mNetworkId = -1;
    /**
     * Indexes mWifiScanResult: refresh resets it to 0 and counts up to the matching entry, and
     * requestWifi reads the entry at that index.
     */
    private int mSelectWifiIdx = -1;
    
	/**
	 * Armed by startSoftwareUpgrade and cleared by startDownload, so each arming starts at most
	 * one DownloadThread; refresh and the connectivity branch do nothing while it is false.
	 */
	private boolean isDownload = false;
	
	private String mImagePath;
	private long mImageSize;

	private String [] mCurHudVersion;

	public SoftwareUpgrade(Context context, Handler handler, String deviceName, String hudVer) {
		mContext = context;
		mHandler = handler;

		// The parts split on '&' are stored, but nothing in this class reads them.
		mCurHudVersion = hudVer.split("&");

		mDeviceName =  deviceName;

		mWifiHandler = new Handler(mHandlerCallback);

		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		m_ConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// enableWifi can block the calling thread for about 11 seconds while Wi-Fi turns on, and
		// it registers mWifiReceiver, which stopSoftwareUpgrade later unregisters.
		enableWifi();
	}

	/**
	 * Only records the image and arms isDownload; the transfer begins when a later connectivity
	 * broadcast finds the device's network joined, so no upload starts if no such broadcast
	 * arrives.
	 */
	public void startSoftwareUpgrade(String imagePath, long imageSize) {
		mImagePath = imagePath;
		mImageSize = imageSize;
		isDownload = true;
	}

	/**
	 * Calling this a second time makes unregisterReceiver throw IllegalArgumentException, because
	 * the receiver is no longer registered.
	 */
	public void stopSoftwareUpgrade() {
		mContext.unregisterReceiver(mWifiReceiver);
	}

	/**
	 * Clearing isDownload before the thread starts keeps repeated connectivity broadcasts from
	 * launching a second upload to the same gateway.
	 */
	private void startDownload(String ip) {
		if(isDownload) {
			isDownload = false;
			mHandler.sendEmptyMessage(SOFT_UPDATE_WIFI_CONNECT);
			DownloadThread downloadThread = new DownloadThread(mImagePath, ip, mImageSize);
			downloadThread.start();
		}
	}

	private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A connectivity change either starts the upload, when the current SSID equals the
			// device name, or starts a rescan-and-join when the phone is not on that network.
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if(!isDownload) return;

				if(mWifiManager.getConnectionInfo().getSSID().replaceAll("\"", "").equals(mDeviceName)){
					// the HUD access point is the gateway of the joined network
					DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
					int ip = dhcpInfo.gateway;

					// DhcpInfo keeps the first octet in the low byte, so the octets are read from
					// low to high; for example, a gateway of 0x0101A8C0 becomes 192.168.1.1.
					String gatewayIp = String.format("%d.%d.%d.%d",
							(ip  & 0xff),
							(ip >> 8 & 0xff),
							(ip >> 16 & 0xff),
							(ip >> 24 & 0xff));

					if(!gatewayIp.equals("0.0.0.0")) {
						startDownload(gatewayIp);
					}
				} else {
					if(!isWifiConneced()) {
						refresh();
					} 
				}
			}
			// Scan results that arrive while the phone is not on the device network trigger
			// another join attempt.
			if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				Log.i(TAG, "CONNECTIVITY_CHANGE");
				if(!isWifiConneced()) {
					refresh();
				}
			}
		}
	};

	/**
	 * Compares obj by reference against the scan-results action constant and
	 * NetworkInfo.State.CONNECTED, so only those exact objects select a branch.
	 */
	private Callback mHandlerCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.obj == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION){
				Log.i(TAG, " SCAN_RESULTS_AVAILABLE_ACTION ");
				if(!isWifiConneced()) {
					refresh();
				}
			} else if(msg.obj == NetworkInfo.State.CONNECTED) {
				if(!mWifiManager.getConnectionInfo().getSSID().replaceAll("\"", "").equals(mDeviceName)){
					refresh();
				}
			}
			return true;
		}
	};

	/**
	 * getSSID wraps the name in double quotes, so the quotes are stripped before the comparison
	 * with mDeviceName.
	 */
	private boolean isWifiConneced() {
		if(mWifiManager.getConnectionInfo().getSSID().replaceAll("\"", "").equals(mDeviceName)){
			return true;
		} else {
			return false;
		}
	}


	private void enableWifi() {
		if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED ){
			Toast.makeText(mContext, "Wifi enable for upgrade", Toast.LENGTH_SHORT).show();
			mWifiManager.setWifiEnabled(true);

			int timeOut = 0;
			// Polls once a second, at most 11 times, then goes on to register the receiver even if
			// Wi-Fi is still not enabled.
			while (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && timeOut<=10) {
				try {
					timeOut++;
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		mContext.registerReceiver(mWifiReceiver, makeIntentFilter());
	}

	/**
	 * Wi-Fi network-state broadcasts are received too, but onReceive acts only on the connectivity
	 * and scan-result actions.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		return intentFilter;
	}

	/**
	 * Builds a configuration for the scan result at mSelectWifiIdx and picks its key settings from
	 * getScanResultSecurity. It then adds the network and enables it with disableOthers set, so
	 * the phone leaves its current network. It returns true when enableNetwork succeeds; the
	 * result of saveConfiguration only affects logging.
	 */
	private boolean requestWifi(int netId) {
		ScanResult connectedScanResult = mWifiScanResult.get(mSelectWifiIdx);

		WifiConfiguration wc = new WifiConfiguration();
		String SecurityCheck  = getScanResultSecurity(connectedScanResult.capabilities);
		
		String duplicate_string = "\"" + connectedScanResult.SSID + "\"";
		
		wc.SSID = "\"".concat(connectedScanResult.SSID).concat("\"");
		wc.status = WifiConfiguration.Status.DISABLED;
		wc.priority = 40;

		// getScanResultSecurity returns "Open" when no mode matches, which is why this comparison
		// ignores case.
		if(SecurityCheck.equalsIgnoreCase("OPEN")) {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wc.allowedAuthAlgorithms.clear();
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		} else if(SecurityCheck.equalsIgnoreCase("WEP")) {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wc.wepKeys[0] = "\"".concat(PASSWORD).concat("\"");
			wc.wepTxKeyIndex = 0;
		} else {
			// Every other mode, including WPA_EAP and IEEE8021X, gets a WPA-PSK configuration
			// keyed with PASSWORD.
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.preSharedKey = "\"".concat(PASSWORD).concat("\"");
		}
		
		mNetworkId = mWifiManager.addNetwork(wc);

		mWifiManager.setWifiEnabled(true);
		
		
		boolean status = mWifiManager.enableNetwork(mNetworkId, true);

		Log.e(TAG, "networkId = " + mNetworkId + " status = " + status);

		if(status) {
			if(mWifiManager.saveConfiguration()) {
				Log.e(TAG, "success, is changed");
			}
			return true;
		}else {
			Log.e(TAG, "connect fail");
		}

		return false;
	}
	
	/**
	 * Tests modes from the end of SECURITY_MODES so that WPA2 is checked before WPA; a
	 * capabilities string such as [WPA2-PSK-CCMP] contains both and yields WPA2.
	 */
	public String getScanResultSecurity(String cap) {
        for (int i = SECURITY_MODES.length - 1; i >= 0; i--) {
            if (cap.contains(SECURITY_MODES[i])) {

                return SECURITY_MODES[i];
            }
        }

        return "Open";
    }

	private boolean isFileCheck() {
		if(!new File(mImagePath).exists()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when no upgrade is armed. startScan works asynchronously, so
	 * getScanResults gives the last completed scan, not the one just requested. If a matching SSID
	 * is found, requestWifi joins it, and a failure sends SOFT_UPDATE_WIFI_FAIL.
	 */
	private boolean refresh() {
		mSelectWifiIdx = 0;
		if(!isDownload) return true;

		mWifiManager.startScan();
		mWifiScanResult = mWifiManager.getScanResults();

		boolean found = false;
		Iterator<ScanResult> iterator = mWifiScanResult.iterator();
		while(iterator.hasNext()) {
			ScanResult result = iterator.next();
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("ssid", result.SSID);

			Log.e(TAG, "000 SSID = " + result.SSID + "   frequency = " + result.frequency + ", devices : " + mDeviceName);

			// Scan SSIDs have no quotes and are compared directly; if no entry matches,
			// mSelectWifiIdx ends at the list size and no join is tried.
			if(result.SSID.equals(mDeviceName)) {
				found = true;
				break;
			}
			mSelectWifiIdx++;
		}

		if(found && !requestWifi(mNetworkId)) {
			mHandler.sendEmptyMessage(SOFT_UPDATE_WIFI_FAIL);
		}

		return false;
	}

	public int sizeof(long size) {
		return 0;
	}

	/**
	 * Connects to port 7980 on the gateway, streams the image file in 2048-byte chunks, and
	 * reports progress, success or failure through mHandler.
	 */
	private class DownloadThread extends Thread {
		private final int serverPort = 7980;
		private String mServerIp;
		private Socket mSock;

		private long mTotalFileSize;
		private long mWriteFileSize = 0;

		private String mFilePath;


		public DownloadThread(String filePath, String ip, long fileSize) {
			mFilePath = filePath;
			mServerIp = ip;
			mTotalFileSize = fileSize;

			Log.i(TAG, "start DownloadThread");
		}

		// writes v as 8 big-endian bytes into b from index start
		public void longToBytes_BE(long v, byte b[], int start) {
			for(int i=0; i<8; i++) {
				b[7-i+start] = (byte)(((v%0x100) & 0xFF));
				v >>= 8;
			}
		}

		public void run() {
			mSock = new Socket();
			SocketAddress hostAddress = new InetSocketAddress(mServerIp, serverPort);

			// An UnknownHostException ends the thread without sending any message, while any other
			// connect error sends SOFT_UPDATE_SOCKET_CONNECT_FAIL.
			try {
				mSock.connect(hostAddress);
			} catch (UnknownHostException e){
				return;
			}catch (IOException e){
				mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
				return;
			} 

			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new FileInputStream(new File(mFilePath)));
				DataOutputStream dos = new DataOutputStream(mSock.getOutputStream());
				byte[] buffer = new byte[2048];

				int count;
				int curProgress = 0;
				int percentage = 0;

				// read returns -1 at end of file, which ends the loop; a count of zero writes
				// nothing.
				while((count = dis.read(buffer)) >= 0) {
					if(count > 0) {
						mWriteFileSize += count; 
						dos.write(buffer, 0, count);

						// The product is taken as a long before the cast. For example, 512000 of
						// 1024000 bytes gives 50. A message goes out only when the whole percent
						// changes. A mTotalFileSize of 0 throws here, and the catch below ends the
						// transfer with a failure message.
						percentage = (int)(mWriteFileSize*100/mTotalFileSize);
						if(curProgress != percentage) {
							curProgress = percentage;
							Message message = mHandler.obtainMessage(SOFT_UPDATE_PROGRESS, percentage);
							mHandler.sendMessage(message);
						}
					}
				}

				dos.flush(); 
				dos.close();

				// Success is reported only after the output stream is closed, and closing it also
				// closes the socket.
				mHandler.sendEmptyMessage(SOFT_UPDATE_UPLOAD_SUCCESS);
			}
			catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
			} finally {
				try {
					if (dis != null) dis.close();
					mSock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			super.run();
		}
	}
}
