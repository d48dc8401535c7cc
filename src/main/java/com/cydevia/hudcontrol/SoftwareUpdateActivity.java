/*
 * Runs an update screen for a connected HUD. On creation it subscribes to
 * SoftwareUpdateEventPacket and has HudOtaInfo fetch update metadata, whose result reaches
 * mHudInfoHandler and sets which of the download and upgrade buttons are enabled. Download runs
 * DownloadFileAsync, which writes the image to DOWNLOADFILEPATH and reports to mDownloadHandler,
 * which records the product and versions in shared preferences. Upgrade checks the file against
 * that record and sends command packets; the HUD's event packet then starts a Wi-Fi Direct link,
 * and SoftwareUpgradeWiFiDirect sends the file, reporting to mUpgradeHandler. The flags
 * mIsDownload, mIsUpdate and mIsUpdateFinish link the click paths, the handlers and onDestroy,
 * which cancels work and deletes the download folder.
 */
package com.cydevia.hudcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCancelCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.network.packet.event.SoftwareUpdateEventPacket;
import com.cydevia.utils.HudDialog;
import com.cydevia.utils.HudOtaInfo;
import com.cydevia.utils.CydeviaHeaderParser;
import com.cydevia.utils.SoftwareUpgradeWiFiDirect;
import com.cydevia.utils.WiFiApManager;
import com.cydevia.utils.WiFiDirectManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * @설명 SW 업데이트 화면을 담당하는 Activity
 * 
 */
public class SoftwareUpdateActivity
		extends
			Activity
		implements View.OnClickListener, WiFiDirectManager.OnWifiDirectStateChangeListener,
		HudNetwork.OnPacketReceiveListener {

	protected static final String TAG = "hud SoftwareUpdateActivity";

	/**
	 * Folder for the downloaded image; deleteDownloadFile removes its files and then the folder,
	 * so nothing else should be kept here.
	 */
	protected static final String DOWNLOADDIR = "/sdcard/HUD";
	/**
	 * Path of the downloaded image; the download writes it and the upload reads it, from the path
	 * and from mImageFile.
	 */
	protected static final String DOWNLOADFILEPATH = "/sdcard/HUD/update.dat";
	protected static final String DOWNLOADDFUFILEPATH = "/sdcard/HUD/dfu_update.zip";
	/**
	 * Metadata address that checkUpdate passes to HudOtaInfo.getHudOtaInfo.
	 */
	protected static final String HUD_INFO_PATH = "https://docs.google.com/uc?export=download&id=HUD_INFO_FILE_ID";
	protected static final String HUD_TEST_INFO_PATH = "https://docs.google.com/uc?export=download&id=HUD_TEST_INFO_FILE_ID";

	// Soft Update Handler message list
	public final int SOFT_UPDATE_WIFI_CONNECT = 0; // wifi 연결 시작
	public final int SOFT_UPDATE_WIFI_FAIL = 1; // wifi 연결 실패
	public final int SOFT_UPDATE_UPLOAD_SUCCESS = 2; // wifi 업로드 성공
	public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL = 3; // wifi 소켓연결 실패
	/**
	 * SOFT_UPDATE_PROGRESS carries an Integer percent in msg.obj, while SOFT_BLE_UPDATE_PROGRESS
	 * carries progress in arg1, a total in arg2 and the current count in msg.obj.
	 */
	public final int SOFT_UPDATE_PROGRESS = 4;
	public final int SOFT_BLE_UPDATE_PROGRESS = 5;
	public final int SOFT_UPDATE_RETRY = 6; // 재 연결 시도
	/**
	 * The timeout and exception codes share one case in mUpgradeHandler, so both use the same
	 * retry budget.
	 */
	public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL_TIMEOUT = 7; // wifi 소켓연결

	public final int SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION = 8; // wifi 소켓 연결
																// 예외 처리

	public final int DOWNLOAD_NONE = 0;
	/**
	 * Codes sent to mDownloadHandler only; they share values with some SOFT_UPDATE codes, which is
	 * harmless because each set goes to its own handler.
	 */
	public final int DOWNLOAD_SUCCESS = 1; // 다운로드 성공
	public final int DOWNLOAD_FAIL = 2; // 다운로드 실패

	/**
	 * Result codes that the handler built in checkUpdate switches on; each one dismisses the
	 * version-check spinner before it is handled.
	 */
	public final int HUD_INFO_DOWNLOAD_ENABLE = 0;
	public final int HUD_INFO_DOWNLOAD_DISENABLE = 1;
	public final int HUD_INFO_FAIL = 2;
	public final int HUD_INFO_INVALID_DATA = 3;

	/**
	 * Marker written to all three download preferences when no valid downloaded file is on record;
	 * checkDownloadFile treats a system version equal to it as invalid.
	 */
	public final String UPDATE_NO_VERSION = "no_version";
	/**
	 * Limit for compareVer results in checkDownloadFile: a result above it, for stored against
	 * server version, makes the file count as stale.
	 */
	public final int UPDATE_NO_FILE = 0;

	// 네이비게이션 버튼 관리
	private Button mbBack_btn;
	private Button mbDownload;
	private Button mbUpgrade;
	private TextView mBleUpgradeTxt;
	private Button mbSystemInfo;
	private TextView mSoftwere_info;

	// 진행상황 프로그래스 표시.
	private ProgressBar mDownloadProgress;
	private ProgressBar mUpgradeProgress;

	// 시스템 정보 뷰
	private RelativeLayout mSystem_info;

	// 시스템 정보 텍스트 정보
	private TextView mCurSystemVerTxt;
	private TextView mNewSystemVerTxt;
	private TextView mCurBleVerTxt;
	private TextView mNewBleVerTxt;

	// 버전과 관련된 필드값.
	HudOtaInfo mHudparser;
	private Handler mHudInfoHandler;
	/**
	 * Download URL, set only when the metadata result is HUD_INFO_DOWNLOAD_ENABLE; startDownload
	 * passes it to the task.
	 */
	private String mHudOtaPath;

	/**
	 * Application object that supplies settings, the preference editor, the HUD network manager,
	 * the Wi-Fi Direct manager and the download flag used throughout.
	 */
	private HudApplication hudApplication = null;

	private HudDialog mMarketDialog;

	private Toast mToast;

	Handler handler = new Handler();

	/**
	 * Schedules mWifiDirectConnectTask for retries; every poster removes pending copies first, so
	 * at most one is queued.
	 */
	private Handler mWifiDirectHandler;

	// SoftwareUpgrade
	private SoftwareUpgradeWiFiDirect mSoftwareUpgradeWiFiDirect = null;
	/**
	 * True from startDownload until the handler takes a result or onDestroy runs; the background
	 * loop also reads it and stops when it turns false.
	 */
	private boolean mIsDownload = false;
	/**
	 * Set when the link is up (SOFT_UPDATE_WIFI_CONNECT) and cleared by destroySoftwareUpgrade;
	 * while true, teardown sends a cancel packet and the upgrade button is ignored.
	 */
	private boolean mIsUpdate = false;
	/**
	 * Set after a successful upload, so later teardown does not send a cancel packet for a
	 * finished upgrade.
	 */
	private boolean mIsUpdateFinish = false;
	private WiFiApManager mWifiApManager = null;
	/**
	 * One spinner serves both the version check and the wait for the HUD; while it is showing,
	 * upgrade clicks are ignored.
	 */
	private ProgressDialog mConnectProgress;
	private DownloadFileAsync mDownThread = null;
	/**
	 * Filled only by startSystemVersion, from the HUD version split on "&".
	 */
	private String[] mCurHudVersion = null;
	/**
	 * Assigned in the upgrade click; every transfer-start path reads its length, so a transfer can
	 * start only after that click.
	 */
	private File mImageFile;

	private CydeviaHeaderParser mHeaderPaser = new CydeviaHeaderParser();

	private boolean mIsWifiDirectDonwload = true;
	/**
	 * Reset to zero for each upgrade and incremented on each socket timeout or exception, which
	 * limits automatic reconnects.
	 */
	private int mConnectRetryCnt = 0;

	/**
	 * Length of the image sent in the update command; SOFT_UPDATE_RETRY sends it again unchanged.
	 */
	private long mImageSize;

	private SharedPreferences mPreferenceSettings;
	private HudDialog mResentVersionDialog;

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		// Passing zero for both animations turns off the transition for this screen.
		overridePendingTransition(0, 0);

		hudApplication = (HudApplication) this.getApplication();
		mPreferenceSettings = hudApplication.settings;

		// Packet Listener
		HudPacketFilter filter = new HudPacketFilter();
		// With this filter only SoftwareUpdateEventPacket reaches onPacketReceived.
		filter.addFilter(SoftwareUpdateEventPacket.class);

		// With no network manager there is no registration, so onPacketReceived never runs and an
		// upgrade cannot pass the HUD handshake.
		if (hudApplication.hudNetworkManager != null) {
			hudApplication.hudNetworkManager.registerOnPacketReceiveListener(this, filter);
		}

		// initView must come first, because checkUpdate writes to mSoftwere_info and calls
		// isShowing on mConnectProgress, both created there.
		initView();
		checkUpdate();

		mWifiDirectHandler = new Handler();
	}

	/**
	 * 
	 * @설명 View에 대한 Layout 정의 및 Click Listener 설정.
	 * 
	 */
	private void initView() {
		setContentView(R.layout.activity_hud_upgrade);

		mbBack_btn = (Button) findViewById(R.id.swupdate_back_btn);
		mbBack_btn.setOnClickListener(this);

		mbDownload = (Button) findViewById(R.id.sw_download_btn);
		mbDownload.setOnClickListener(this);

		mbUpgrade = (Button) findViewById(R.id.sw_upgrade_btn);
		mbUpgrade.setOnClickListener(this);

		mbSystemInfo = (Button) findViewById(R.id.sw_info_btn);
		mbSystemInfo.setOnClickListener(this);

		mBleUpgradeTxt = (TextView) findViewById(R.id.sw_upgrade_txt);

		mSoftwere_info = (TextView) findViewById(R.id.software_info_txt);

		mDownloadProgress = (ProgressBar) findViewById(R.id.sw_download_progress);
		mUpgradeProgress = (ProgressBar) findViewById(R.id.sw_upgrade_progress);

		mSystem_info = (RelativeLayout) findViewById(R.id.system_info_layout);

		Button softwareUpgradeBack = (Button) findViewById(R.id.system_info_back_btn);
		softwareUpgradeBack.setOnClickListener(this);

		mCurSystemVerTxt = (TextView) findViewById(R.id.cur_software_version_txt);
		mNewSystemVerTxt = (TextView) findViewById(R.id.new_software_version_txt);
		mCurBleVerTxt = (TextView) findViewById(R.id.cur_ble_version_txt);
		mNewBleVerTxt = (TextView) findViewById(R.id.new_ble_version_txt);

		Button mBtnBrightness = (Button) findViewById(R.id.sw_bright_sound_btn);
		mBtnBrightness.setOnClickListener(this);

		Button mBtnNotification = (Button) findViewById(R.id.sw_notification_btn);
		mBtnNotification.setOnClickListener(this);

		Button mBtnOBD2 = (Button) findViewById(R.id.sw_obd2_btn);
		mBtnOBD2.setOnClickListener(this);

		Button mBtnKeyStone = (Button) findViewById(R.id.sw_key_stone_btn);
		mBtnKeyStone.setOnClickListener(this);

		// Created here because onClick, checkUpdate and onDestroy call isShowing on it.
		mConnectProgress = new ProgressDialog(this);
		mConnectProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Dismissing before the activity goes away keeps the dialog window from outliving it.
		if (mConnectProgress.isShowing()) {
			mConnectProgress.dismiss();
		}

		if (hudApplication.hudNetworkManager != null) {
			hudApplication.hudNetworkManager.unregisterOnPacketReceiveListener(this);
		}

		// Clearing the flag makes the background loop break at its next read, cancel(true) also
		// interrupts the task, and then the partial image and its folder are deleted.
		if (mIsDownload == true) {
			mIsDownload = false;

			if (mDownThread != null) {
				mDownThread.cancel(true);
			}

			deleteDownloadFile();
		}

		// Stops any socket transfer and, if an upgrade started but did not finish, tells the HUD
		// it was cancelled.
		destroySoftwareUpgrade();

		// Drops a queued reconnect so it cannot run startWifiDirectSoftwareUpgrade after this
		// activity is gone.
		mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
		hudApplication.wifiDirectManager.stopWifiDirectManager();
		hudApplication.wifiDirectManager.setOverlayOnWifiDirectStateChangeListener(null);

		// Download Thread Flag
		hudApplication.setDownload(false);

		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.swupdate_back_btn :
				finish();
				break;
			case R.id.sw_download_btn :

				// While the system-info panel is open, the download and upgrade buttons do
				// nothing.
				if (mSystem_info.getVisibility() == View.VISIBLE) {
					break;
				}

				// The flag stops a second task from writing to the same file while one is running.
				if (mIsDownload == false) {
					startDownload();
				}

				break;
			case R.id.sw_upgrade_btn :
				if (mSystem_info.getVisibility() == View.VISIBLE) {
					break;
				}

				if (mIsUpdate == true || mConnectProgress.isShowing()) {
					break;
				}

				mImageFile = new File(DOWNLOADFILEPATH);

				// The HUD must be connected, because the steps below send it packets.
				if (hudApplication.isHudConnect() == false) {
					softUpdateDialog(getString(R.string.request_hud_connect));

					break;
				}

				if (mImageFile.exists() == true) {

					// True means checkDownloadFile has already deleted the file, so the buttons go
					// back to the download state.
					if (checkDownloadFile() == true) {
						mbDownload.setEnabled(true);
						mbUpgrade.setEnabled(false);

						break;
					}

					// Each upgrade attempt starts with a fresh reconnect budget and an empty
					// progress bar.
					mConnectRetryCnt = 0;
					mUpgradeProgress.setProgress(0);

					mImageSize = mImageFile.length();

					// full screen 해체
					FullScreenCommandPacket fullScreenCommandPacket = new FullScreenCommandPacket();
					fullScreenCommandPacket.setFullScreen(false);
					hudApplication.hudNetworkManager.sendPacket(fullScreenCommandPacket);

					mIsWifiDirectDonwload = true;

					// wifi ap disable시작
					mWifiApManager = new WiFiApManager(getApplicationContext(),
							mWifiApHandler);
					mWifiApManager.setWifiApEnabled(false);

					CydeviaModeCommandPacket cydeviaModeCommandPacket = new CydeviaModeCommandPacket();
					cydeviaModeCommandPacket.setMode(0);
					hudApplication.hudNetworkManager.sendPacket(cydeviaModeCommandPacket);

					// The HUD answers this with SoftwareUpdateEventPacket, which onPacketReceived
					// turns into the Wi-Fi Direct transfer.
					SoftwareUpdateCommandPacket softwareUpdateCommandPacket = new SoftwareUpdateCommandPacket();
					softwareUpdateCommandPacket.setSize(mImageSize);
					softwareUpdateCommandPacket
							.setType(0);
					hudApplication.hudNetworkManager.sendPacket(softwareUpdateCommandPacket);

					mConnectProgress.setMessage(getResources().getString(R.string.copy_file));

					// The spinner stays up until mUpgradeHandler gets a connect, progress or
					// failure message, which dismisses it.
					mConnectProgress.show();

				} else {
					Toast.makeText(SoftwareUpdateActivity.this,
							getResources().getString(R.string.no_file), Toast.LENGTH_SHORT)
							.show();
				}

				break;
			case R.id.sw_info_btn :
				startSystemVersion(true);
				break;
			case R.id.sw_bright_sound_btn :
				// finish runs before the new screen starts, so onDestroy's cleanup also runs when
				// switching screens.
				finish();
				startActivity(new Intent(SoftwareUpdateActivity.this, BrightnessControl.class));
				break;
			case R.id.sw_notification_btn :
				finish();
				startActivity(new Intent(SoftwareUpdateActivity.this, NotificationControl.class));
				break;
			case R.id.sw_obd2_btn :
				finish();
				startActivity(new Intent(SoftwareUpdateActivity.this, SpeedControl.class));
				break;
			case R.id.sw_key_stone_btn :
				finish();
				startActivity(new Intent(SoftwareUpdateActivity.this, KeyStoneControl.class));
				break;
			case R.id.system_info_back_btn :
				startSystemVersion(false);
				break;

		}
	}

	/**
	 * 
	 * @설명 Software Upgrade Socket통신 종료.
	 * 
	 */
	private void destroySoftwareUpgrade() {
		// Ends the socket transfer and drops the uploader; the next start path creates a new one.
		if (mSoftwareUpgradeWiFiDirect != null) {
			mSoftwareUpgradeWiFiDirect.stopSoftwareUpgrade();
			mSoftwareUpgradeWiFiDirect = null;
		}

		// upgrade 진행 취소 (hud 에 알려줌.)
		Log.d(TAG, "destroySoftwareUpgrade");

		// A cancel packet goes out only for an upgrade that connected and did not finish; e.g.
		// after SOFT_UPDATE_UPLOAD_SUCCESS, mIsUpdateFinish is true and nothing is sent.
		if (mIsUpdate == true && mIsUpdateFinish == false) {
			SoftwareUpdateCancelCommandPacket softwareUpdateCommandPacket = new SoftwareUpdateCancelCommandPacket();
			hudApplication.hudNetworkManager.sendPacket(softwareUpdateCommandPacket);
		}

		mIsUpdate = false;
	}

	/**
	 * 
	 * @설명 WifiHandler AP Enable/Disable.
	 * 
	 */
	private Handler mWifiApHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			// Empty switch: every message from WiFiApManager is ignored.
			switch (msg.what)
			{
			}
			;
		}
	};

	/**
	 * Posted with a delay by the retry paths; each run sets up Wi-Fi Direct again and either
	 * restarts it or begins the transfer.
	 */
	private Runnable mWifiDirectConnectTask = new Runnable() {
		public void run() {
			Log.i(TAG, "start Wifi Direct" + hudApplication.getDeviceName());

			startWifiDirectSoftwareUpgrade();
		}
	};

	/**
	 * Returns this package's versionName, or null if the lookup fails, which makes the metadata
	 * handler show an error and finish.
	 */
	public String getAppVersion() {
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "", e);
		}
		return version;
	}

	/**
	 * 
	 * @설명 다운로드 결과 핸들러.
	 * 
	 */
	private Handler mDownloadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Acts only while mIsDownload is still true, so a result that arrives after
				// onDestroy cleared it changes nothing.
				case DOWNLOAD_SUCCESS :

					if (mIsDownload == true) {
						mDownloadProgress.setProgress(0);
						mDownloadProgress.setVisibility(View.INVISIBLE);
						mIsDownload = false;
						mbDownload.setEnabled(false);
						mbUpgrade.setEnabled(true);

						// Saves the server's product name and versions, which checkUpdate and the
						// upgrade click later check the file against.
						saveDownloadFileInfo(true);
					}

					break;
				case DOWNLOAD_FAIL :

					// The message depends on connectivity: a generic failure when a network is up,
					// a request to connect when it is not.
					if (isConnectedNetwork() == true) {
						Toast.makeText(getApplicationContext(), R.string.download_fail_msg,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.request_network_msg,
								Toast.LENGTH_SHORT).show();
					}

					mIsDownload = false;
					mDownloadProgress.setProgress(0);
					mDownloadProgress.setVisibility(View.INVISIBLE);

					break;
				default :
					break;
			}
		}
	};

	/**
	 * 
	 * @설명 PCA에 대한 업그레이드 핸들러. <br />
	 *
	 *
	 */
	private Handler mUpgradeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

				// The link is up: mIsUpdate becomes true, so any later teardown before success
				// sends a cancel packet.
				case SOFT_UPDATE_WIFI_CONNECT :

					mIsUpdate = true;

					if (mConnectProgress.isShowing()) {
						mConnectProgress.dismiss();
					}

					mUpgradeProgress.setVisibility(View.VISIBLE);

					break;
				// Both failure codes hide the progress, stop the transfer and clear mIsUpdate.
				case SOFT_UPDATE_WIFI_FAIL : {

					if (mConnectProgress.isShowing()) {
						mConnectProgress.dismiss();
					}

					mUpgradeProgress.setVisibility(View.INVISIBLE);
					destroySoftwareUpgrade();
					break;
				}
				// After success, the download flag is cleared, the folder is deleted and the saved
				// record is reset to the marker, so a new download is needed. Removing the Wi-Fi
				// Direct listener keeps later state changes from restarting the transfer.
				case SOFT_UPDATE_UPLOAD_SUCCESS : {
					mUpgradeProgress.setVisibility(View.INVISIBLE);
					mToast = Toast.makeText(
							SoftwareUpdateActivity.this
									.getApplicationContext(), "Upgrade finish",
							Toast.LENGTH_SHORT);
					mToast.show();
					mbUpgrade.setEnabled(false);

					hudApplication.setDownload(false);

					deleteDownloadFile();

					// Set before any teardown can run, so destroySoftwareUpgrade will not cancel a
					// finished upgrade.
					mIsUpdateFinish = true;

					saveDownloadFileInfo(false);

					hudApplication.wifiDirectManager.setOverlayOnWifiDirectStateChangeListener(null);

					break;
				}
				case SOFT_UPDATE_SOCKET_CONNECT_FAIL : {

					if (mConnectProgress.isShowing()) {
						mConnectProgress.dismiss();
					}

					mUpgradeProgress.setVisibility(View.INVISIBLE);
					destroySoftwareUpgrade();
					break;
				}
				case SOFT_UPDATE_PROGRESS : {
					// The cast assumes msg.obj is an Integer percent for this code.
					mUpgradeProgress.setProgress((Integer) msg.obj);
					break;
				}
				case SOFT_BLE_UPDATE_PROGRESS : {

					// Any arg1 above 1 means the transfer is moving, so the copy spinner gives way
					// to the progress bar.
					if (msg.arg1 > 1) {

						if (mConnectProgress.isShowing()) {
							mConnectProgress.dismiss();
						}

						mUpgradeProgress.setVisibility(View.VISIBLE);
					}

					// With a total above 1 the label shows count over total, e.g. obj 3 and arg2
					// 10 give "downloading... 3/10".
					if (msg.arg2 > 1) {
						mBleUpgradeTxt.setText("downloading... " + (Integer) msg.obj
								+ "/" + msg.arg2);
					}

					mUpgradeProgress.setProgress(msg.arg1);
					break;
				}
				// Tears down the socket, then blocks this handler's thread for 500 ms and sends
				// the update command again with the same size, so the HUD's next event packet
				// starts a new transfer.
				case SOFT_UPDATE_RETRY : {

					destroySoftwareUpgrade();

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					SoftwareUpdateCommandPacket softwareUpdateCommandPacket = new SoftwareUpdateCommandPacket();
					softwareUpdateCommandPacket.setSize(mImageSize);
					softwareUpdateCommandPacket
							.setType(0);
					hudApplication.hudNetworkManager.sendPacket(softwareUpdateCommandPacket);

					break;
				}
				case SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION :
				case SOFT_UPDATE_SOCKET_CONNECT_FAIL_TIMEOUT : {

					// Post-increment compares the old value: counts 0 to 5 pass, so failures one
					// to six each schedule a reconnect after 1000 ms and the seventh gives up with
					// a toast.
					if (mConnectRetryCnt++ <= 5) {
						// Retried after 1 s without holding the main thread.
						mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
						mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 1000);

					} else {

						if (mConnectProgress.isShowing()) {
							mConnectProgress.dismiss();
						}

						mUpgradeProgress.setVisibility(View.INVISIBLE);
						destroySoftwareUpgrade();

						mToast = Toast.makeText(
								getApplicationContext(),
								getString(R.string.socktimeout),
								Toast.LENGTH_SHORT);
						mToast.show();

					}
					break;
				}

				default :
					break;
			}
		}

	};

	/**
	 * 
	 * @설명 Download binary file Async.
	 * 
	 */
	public class DownloadFileAsync extends AsyncTask<String, Integer, String> {

		/**
		 * Expected byte count from the metadata; it is the divisor for progress, so it must not be
		 * zero, and it is the target for the success check.
		 */
		private long imageSize;
		/**
		 * Bytes read so far; onPostExecute compares it with imageSize.
		 */
		private long totalDownloadSize;

		public void setImageSize(long imageSize) {
			this.imageSize = imageSize;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {

			int count;
			// Both streams are closed on an error too.
			InputStream input = null;
			OutputStream output = null;
			try {

				// Only the first argument, the URL, is read; the other two strings that
				// startDownload passes are unused.
				URL url = new URL(aurl[0].toString());
				// The content length is read and thrown away; the bytes come from a second stream
				// opened by url.openStream.
				URLConnection connection = url.openConnection();
				connection.connect();

				connection.getContentLength();

				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(DOWNLOADFILEPATH);

				byte data[] = new byte[4096];

				totalDownloadSize = 0;

				while ((count = input.read(data)) != -1) {
					totalDownloadSize += count;

					// Checked after counting but before writing, so a stop leaves the current
					// chunk out of the file.
					if (mIsDownload == false) {
						break;
					}

					// Long arithmetic keeps the product from overflowing, e.g. 1,048,576 read of
					// 4,194,304 gives (1,048,576 × 100) / 4,194,304 = 25.
					publishProgress((int) (totalDownloadSize * 100 / imageSize));

					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (IOException e) {
				e.printStackTrace();

				mDownloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			} finally {
				// Closes the streams on the exception path too, where the closes in the try block
				// were skipped.
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mDownloadProgress.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String unused) {
			// Success needs an exact byte match; a short read, an early stop or an IOException all
			// end in DOWNLOAD_FAIL.
			if (totalDownloadSize == imageSize) {
				mDownloadHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
			} else {
				mDownloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}

		}
	}

	/**
	 * Returns true when it has deleted the downloaded file as unusable; false means the file can
	 * be uploaded.
	 */
	private boolean checkDownloadFile() {

		File imageFile = new File(DOWNLOADFILEPATH);

		boolean isDownloadRemove = false;

		// A size different from the metadata deletes the file at once and returns true, with no
		// dialog and no reset of the saved record.
		if (imageFile.exists() == true
				&& mHudparser.getImageSize().longValue() != imageFile.length()) {
			deleteDownloadFile();

			return true;
		}

		// Reads the record saved by saveDownloadFileInfo(true); missing keys fall back to the
		// no-version marker.
		String productName = mPreferenceSettings.getString(
				"cydevia_download_product_name_pref",
				UPDATE_NO_VERSION);
		String systemVersion = mPreferenceSettings.getString(
				"cydevia_download_system_version_pref",
				UPDATE_NO_VERSION);
		String bleVersion = mPreferenceSettings.getString("cydevia_download_ble_version_pref",
				UPDATE_NO_VERSION);

		// No saved system version means the file's origin is unknown, so it is dropped.
		if (systemVersion.equals(UPDATE_NO_VERSION)) {
			isDownloadRemove = true;
			softUpdateDialog(getString(R.string.invalid_setting_value_notfy));
		} else {

			if (productName.equals(mHudparser.getProductName())) {

				// If either the system or the BLE comparison of stored against server version
				// returns above zero, the file counts as stale and a dialog says so.
				if (hudApplication.compareVer(systemVersion,
						mHudparser.getSystemVersion()) > UPDATE_NO_FILE
						||
						hudApplication.compareVer(bleVersion, mHudparser.getBleVersion()) > UPDATE_NO_FILE) {
					isDownloadRemove = true;
					softUpdateDialog(getString(R.string.recent_file_notfy));
				}
			} else {
				// A file for a different product name is always dropped.
				isDownloadRemove = true;
				softUpdateDialog(getString(R.string.invalid_product_name_notfy));
			}
		}

		if (isDownloadRemove == true) {
			deleteDownloadFile();
			saveDownloadFileInfo(false);
		}

		return isDownloadRemove;
	}

	/**
	 * true stores the current metadata as the record of the downloaded file; false writes the
	 * no-version marker to all three keys.
	 */
	private void saveDownloadFileInfo(boolean isDownload) {

		SharedPreferences.Editor editor = hudApplication.editor;

		if (isDownload == true) {
			editor.putString("cydevia_download_product_name_pref", mHudparser.getProductName());
			editor.putString("cydevia_download_system_version_pref", mHudparser.getSystemVersion());
			editor.putString("cydevia_download_ble_version_pref", mHudparser.getBleVersion());
		} else {
			editor.putString("cydevia_download_product_name_pref", UPDATE_NO_VERSION);
			editor.putString("cydevia_download_system_version_pref", UPDATE_NO_VERSION);
			editor.putString("cydevia_download_ble_version_pref", UPDATE_NO_VERSION);
		}

		// commit changes
		editor.commit();
	}

	private void checkUpdate() {

		// Without a HUD version there is nothing to compare, so only the prompt to connect the HUD
		// is shown.
		if (hudApplication.getHudVersion() == null) {

			mSoftwere_info.setText(R.string.request_hud_connect);
			return;
		}

		// 인터넷 연결 상태 판단.
		if (isConnectedNetwork() == false) {

			Toast.makeText(getApplicationContext(), R.string.request_network_msg,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (mConnectProgress.isShowing() == false) {
			mConnectProgress.setMessage(getResources().getString(R.string.check_version));
			mConnectProgress.show();
		}

		// 다운 주소 수정해야함.
		mHudInfoHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg) {

				if (mConnectProgress.isShowing()) {
					mConnectProgress.dismiss();
				}

				switch (msg.what) {
					case HUD_INFO_DOWNLOAD_ENABLE :

						Log.i(TAG, "DOWNLOAD_ENABLE");

						// Download Path.
						mHudOtaPath = mHudparser.getUrl();
						mSoftwere_info.setText(R.string.old_version);

						// A null app version, or none from the server, ends the screen; if
						// compareVer(app, server) is above 0 the user is sent to the store instead
						// of updating.
						String nowAppVersion = getAppVersion();

						// Appversion과 비교.
						if (nowAppVersion == null || mHudparser.getAppVersion() == null) {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.fail_version),
									Toast.LENGTH_SHORT).show();
							finish();
							return;
						}

						if (hudApplication.compareVer(nowAppVersion, mHudparser
								.getAppVersion()) > 0) {
							gotoMarketDialog();
						} else {

							// An existing file is checked first: if it is dropped, download is
							// enabled; if it is kept, only upgrade is enabled.
							if (new File(DOWNLOADFILEPATH).exists() == true) {

								if (checkDownloadFile() == true) {

									mbDownload.setEnabled(true);
									mbUpgrade.setEnabled(false);
								} else {
									mbDownload.setEnabled(false);
									mbUpgrade.setEnabled(true);
								}
							} else {
								// download
								// Download가 되었는지 확인.

								mbDownload.setEnabled(true);
							}
						}

						break;
					case HUD_INFO_DOWNLOAD_DISENABLE :
						mSoftwere_info.setText(R.string.latest_version);

						Log.i(TAG, "DOWNLOAD_DISENABLE");
						break;
					case HUD_INFO_FAIL :
						Toast.makeText(SoftwareUpdateActivity.this
								.getApplicationContext(),
								getResources().getString(R.string.fail_version),
								Toast.LENGTH_SHORT).show();
						Log.i(TAG, "DOWNLOAD_FAIL");
						break;
					case HUD_INFO_INVALID_DATA : {
						Toast.makeText(SoftwareUpdateActivity.this
								.getApplicationContext(), getResources()
								.getString(R.string.invalid_version_retry),
								Toast.LENGTH_SHORT)
								.show();
						Log.i(TAG, "DOWNLOAD_INVALID_DATA");
						break;
					}
					default :
						break;

				}

				super.handleMessage(msg);
			}
		};

		// HudOtaInfo gets the HUD version and the handler; the fetch below stores its data under
		// DOWNLOADDIR and reports back through mHudInfoHandler.
		mHudparser = new HudOtaInfo(hudApplication.getHudVersion(), mHudInfoHandler);

		mHudparser.getHudOtaInfo(DOWNLOADDIR, HUD_INFO_PATH,
				0);

	}

	/**
	 * 
	 * @설명 네트워크 연결 상태 판단 함수.
	 * 
	 * @return true일경우 연결, false 미연결 됨.
	 * 
	 */
	private boolean isConnectedNetwork() {
		boolean result = false;

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any active network that is connected counts, whatever its type.
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();

		if (mWifi != null) {
			result = mWifi.isConnected();
		}

		return result;
	}

	/**
	 * 
	 * @설명 시스템 정보 보여주는 뷰 세팅.
	 * 
	 */
	private void startSystemVersion(boolean isShow) {

		if (isShow == true) {

			if (hudApplication.getHudVersion() == null) {
				Toast.makeText(getApplicationContext(), R.string.request_hud_connect,
						Toast.LENGTH_SHORT).show();

				return;
			}

			// 인터넷 연결 상태 판단.
			if (isConnectedNetwork() == false) {

				Toast.makeText(getApplicationContext(), R.string.request_network_msg,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Without metadata there is no new version to show, so the panel stays hidden.
			if (mHudparser == null) {
				return;
			}

			// 1:SYSTEM VER, 2:BLE VER
			mCurHudVersion = hudApplication.getHudVersion().split("&");

			mSystem_info.setVisibility(View.VISIBLE);
			mCurSystemVerTxt.setText(getResources().getString(R.string.cur_version) + " : "
					+ mCurHudVersion[1]);
			mCurBleVerTxt.setText(getResources().getString(R.string.cur_version) + " : "
					+ mCurHudVersion[2]);

			// A null version from the metadata shows as "invalid version" rather than a blank.
			if (mHudparser.getSystemVersion() != null) {
				mNewSystemVerTxt.setText(getResources().getString(R.string.new_version)
						+ " : " + mHudparser.getSystemVersion());
			} else {
				mNewSystemVerTxt.setText(getResources().getString(R.string.new_version)
						+ " : " + "invalid version");
			}

			if (mHudparser.getBleVersion() != null) {
				mNewBleVerTxt.setText(getResources().getString(R.string.new_version)
						+ " : " + mHudparser.getBleVersion());
			} else {
				mNewBleVerTxt.setText(getResources().getString(R.string.new_version)
						+ " : " + "invalid version");
			}

		} else {
			mSystem_info.setVisibility(View.GONE);
		}

	}

	private void startWifiDirectSoftwareUpgrade() {

		// WiFiDriect Listener init
		hudApplication.wifiDirectManager.initialize(this);
		// Wi-Fi is turned on and this activity is set as the overlay listener, so its state
		// callbacks reach onWifiDirectStateChanged.
		hudApplication.wifiDirectManager.ensureWifiEnable();
		hudApplication.wifiDirectManager.setOverlayOnWifiDirectStateChangeListener(this);

		// 연결되지 않았으면 WiFi Direct 재시작.
		if (hudApplication.wifiDirectManager.getWiFiDirectConnect() == false) {
			hudApplication.wifiDirectManager.stopWifiDirectManager();
			hudApplication.wifiDirectManager.startWifiDirectManager(hudApplication
					.getDeviceName());
			return;
		}

		String IP = hudApplication.wifiDirectManager.getWiFiDirectIP();

		// The uploader is built only once a peer IP is known, and reused if one already exists.
		if (mSoftwareUpgradeWiFiDirect == null && IP != null) {
			mSoftwareUpgradeWiFiDirect = new SoftwareUpgradeWiFiDirect(SoftwareUpdateActivity.this,
					mUpgradeHandler);
		}

		// Download Thread Flag
		hudApplication.setDownload(true);
		// The transfer takes the image path, its length from mImageFile and the peer IP read again
		// from the manager.
		if (IP != null) {
			mSoftwareUpgradeWiFiDirect.startSoftwareUpgrade(DOWNLOADFILEPATH, mImageFile.length(),
					hudApplication.wifiDirectManager.getWiFiDirectIP());
		}
	}

	private void startWifiSTASoftwareUpgrade() {

		boolean isHotSpot = true;

		String IP = hudApplication.getWifiSTAAddress();

		if (IP == null || IP.isEmpty()) {
			isHotSpot = false;
		}

		if (isHotSpot == true) {
			if (mSoftwareUpgradeWiFiDirect == null) {
				mSoftwareUpgradeWiFiDirect = new SoftwareUpgradeWiFiDirect(SoftwareUpdateActivity.this,
						mUpgradeHandler);
			}

			hudApplication.setDownload(true);
			mSoftwareUpgradeWiFiDirect.startSoftwareUpgrade(DOWNLOADFILEPATH, mImageFile.length(), IP);

		} else {
			if (mConnectProgress.isShowing()) {
				mConnectProgress.dismiss();
			}

			Toast.makeText(SoftwareUpdateActivity.this, R.string.disconnect_hotspot,
					Toast.LENGTH_SHORT).show();
		}

	}

	private void deleteDownloadFile() {
		// Downlaod 폴더 삭제.
		File downloadPath = new File(DOWNLOADDIR);
		File downloadList[] = null;

		if (downloadPath.exists() == true) {

			// Only direct children are deleted; File.delete on the folder works only once it is
			// empty.
			downloadList = downloadPath.listFiles();

			for (File file : downloadList) {
				file.delete();
			}

			downloadPath.delete();
		}
	}

	private void startDownload() {

		// 다운로드시 디렉토리가 없을경우를 위해.
		File downloadPath = new File(DOWNLOADDIR);

		if (downloadPath.exists() == false) {
			// The folder is made before the network check, so a failed check can leave an empty
			// folder behind.
			downloadPath.mkdir();
		}

		// 인터넷 연결 상태 판단.
		if (isConnectedNetwork() == false) {

			Toast.makeText(getApplicationContext(), R.string.request_network_msg,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The flag is set before the task starts; otherwise the loop would break at its first
		// read.
		mIsDownload = true;
		mDownloadProgress.setVisibility(View.VISIBLE);

		mDownThread = new DownloadFileAsync();
		mDownThread.setImageSize(mHudparser.getImageSize());

		// THREAD_POOL_EXECUTOR runs the task at once instead of queuing it behind other AsyncTasks
		// on the serial executor.
		mDownThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mHudOtaPath, "", "1"});
	}

	// HUD Packet 리스너
	@Override
	public void onPacketReceived(HudPacket hudPacket) {

		// This packet is the HUD's answer to the update command, the signal to start the Wi-Fi
		// Direct transfer.
		if (hudPacket instanceof SoftwareUpdateEventPacket) {
			startWifiDirectSoftwareUpgrade();
		}
	}

	@Override
	public void onWifiDirectStateChanged(int state) {

		switch (state) {
			case 0 :

				// State 0 is the connected case: a pending reconnect is dropped, then the transfer
				// starts if an IP is known, or the manager restarts 500 ms later if not.
				mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);

				Log.i(TAG, "WIFIDIRECT CONNECT");

				if (hudApplication.wifiDirectManager.getWiFiDirectIP() != null) {

					if (mSoftwareUpgradeWiFiDirect == null) {
						mSoftwareUpgradeWiFiDirect = new SoftwareUpgradeWiFiDirect(
								SoftwareUpdateActivity.this, mUpgradeHandler);
					}

					// Download Thread Flag
					hudApplication.setDownload(true);
					mSoftwareUpgradeWiFiDirect.startSoftwareUpgrade(DOWNLOADFILEPATH,
							mImageFile.length(),
							hudApplication.wifiDirectManager.getWiFiDirectIP());

				} else {
					Log.i(TAG, "WIFIDIRECT REQUEST CONNECT");
					hudApplication.wifiDirectManager.stopWifiDirectManager();

					mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
					mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
				}

				break;
			case 2 :

				// States 2 and 1 both stop the manager and queue a reconnect after 500 ms; state 1
				// also shows a toast.
				Log.i(TAG, "WIFIDIRECT_DISCONNECT");

				hudApplication.wifiDirectManager.stopWifiDirectManager();

				mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
				mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
				break;
			case 1 :

				Log.i(TAG, "WIFIDIRECT_RETRY");
				mToast = Toast.makeText(getApplicationContext(), getResources().getString(
						R.string.reconnect_wifidirect), Toast.LENGTH_SHORT);
				mToast.show();

				hudApplication.wifiDirectManager.stopWifiDirectManager();

				mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
				mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
				break;
			default :
				break;

		}
	}

	private View.OnClickListener goMargetOkListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			mMarketDialog.dismiss();
			// ok 버튼을 눌렀을 경우.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens this app's store page with a market URI built from the package name, then
			// closes the screen.
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
			finish();
		}
	};

	private void gotoMarketDialog()
	{
		// Shown when the installed app is older than the server requires; its only button goes to
		// the store.
		mMarketDialog = new HudDialog(this, HudDialog.DIALOG_TYPE_SINGLE_BTN, getString(R.string.notification),
				getString(R.string.goto_market), getString(R.string.ok),
				goMargetOkListener, 0);
		mMarketDialog.show();
	}

	// 알림 다이얼로그 표시.

	private void softUpdateDialog(String msg) {
		// Each call makes a new dialog and keeps only the latest in the field, so OkListener
		// dismisses only the newest one.
		mResentVersionDialog = new HudDialog(this, HudDialog.DIALOG_TYPE_SINGLE_BTN,
				getString(R.string.notification), msg, getString(R.string.ok), OkListener,
				0);

		mResentVersionDialog.show();
	}

	private View.OnClickListener OkListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			mResentVersionDialog.dismiss();
		}
	};

}
