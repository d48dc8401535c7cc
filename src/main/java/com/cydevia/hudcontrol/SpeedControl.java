/*
 * Provides the head-up display's speed and OBD-II settings screen. Each user change updates a
 * field, is stored through saveSetting, and is sent to the HUD as a command packet when
 * hudNetworkManager exists. The OBD-II part runs as a chain of steps. checkUpdate asks HudOtaInfo
 * for version data, and mDownloadeHandler enables the download and register buttons.
 * DownloadFileAsync writes the update file, ParseOBDImage builds the image, and mMakeImageHandler
 * then enables registration. setOBDIIRegist sends the selected car and may call startOBDIIUpdate,
 * which starts a Wi-Fi Direct transfer driven by onPacketReceived, onWifiDirectStateChanged and
 * mUpgradeHandler. The flags mIsDownload, mIsUpdate, mIsUpdateFinish and isOBDRegist carry state
 * between these asynchronous steps.
 */
package com.cydevia.hudcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.DisplayNavigationThemeCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedColorCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedGaugeCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedUintsCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedWarningCommandPacket;
import com.cydevia.network.packet.command.DisplayThemeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.OBDIICheckConnectCommandPacket;
import com.cydevia.network.packet.command.OBDIICommandPacket;
import com.cydevia.network.packet.command.OBDIICustomItemCommandPacket;
import com.cydevia.network.packet.command.OBDIIRegisterCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCancelCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.network.packet.command.SpeedCorrectionCommandPacket;
import com.cydevia.network.packet.event.OBDIIStatusEventPacket;
import com.cydevia.network.packet.event.OBDIIVersionEventPacket;
import com.cydevia.network.packet.event.SoftwareUpdateEventPacket;
import com.cydevia.obd.ParseOBDImage;
import com.cydevia.obd.SelectCarDialog;
import com.cydevia.obd.UserInputInfor;
import com.cydevia.utils.HudOtaInfo;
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
 * The activity is its own listener for view clicks, GPS switch state changes, Wi-Fi Direct state
 * events and HUD packets, so each of those arrives in one of the overridden methods below.
 */
public class SpeedControl extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WiFiDirectManager.OnWifiDirectStateChangeListener, HudNetwork.OnPacketReceiveListener {
	
	protected static final String TAG = "hud SpeedControl";

	/**
	 * Database file location, passed to SelectCarDialog. Its existence enables the register button
	 * in mDownloadeHandler. It lies inside DOWNLOADDIR, so deleteDownloadFile removes it as well.
	 */
	private static final String OBDIIFILEPATH = "/sdcard/HUD/OBDII/obd_db.db3";

	//소프트웨어 업데이트를 위한 변수들 추가.. 
	protected static final String DOWNLOADDIR = "/sdcard/HUD/OBDII";
	/**
	 * DownloadFileAsync writes the downloaded update here. ParseOBDImage reads it,
	 * startOBDIIUpdate sends its length to the HUD, and the Wi-Fi Direct transfer sends this same
	 * path.
	 */
	protected static final String DOWNLOADFILEPATH = "/sdcard/HUD/OBDII/update.dat";

	protected static final String HUD_OBDII_PATH = "https://docs.google.com/uc?export=download&id=1JglMrGEBSTTjY4eD4BJT6-CQ-mbD4Ap1";
	/**
	 * Version-info source that checkUpdate passes to HudOtaInfo.
	 */
	protected static final String HUD_OBDII_TEST_PATH = "https://docs.google.com/uc?export=download&id=10QNGuRHXGdjRgBuwOWTqm7RX7wGrzgXV";

	private static final int OBD2_REFRESH_TIME = 2000;
	private static final int OBD2_FIRST_REFRESH_TIME = 1000;

	/**
	 * Request codes for the GPS enable and disable dialogs. onActivityResult treats both the same
	 * way and resyncs the switch from the real GPS state.
	 */
	private static final int REQUEST_ENABLE_GPS = 1;
	private static final int REQUEST_DISABLE_GPS = 2;

	/**
	 * Values held in mSpeedUnits, stored in preferences and sent unchanged in
	 * DisplaySpeedUintsCommandPacket.
	 */
	private static final int HUD_SPEED_KPH = 0;
	private static final int HUD_SPEED_MPH = 1;

	/**
	 * Error value in a DB-failure status event; when it appears, onPacketReceived restarts the
	 * whole update with startOBDIIUpdate.
	 */
	private static final int OBDII_FILE_NOT_FOUND = 25;

	private static final int TABLE_ROW_MARGIN = 7;
	/**
	 * Application object shared across screens; it holds the network manager, the preferences and
	 * their editor, the Wi-Fi Direct manager, and the HUD and OBD-II version strings.
	 */
	private HudApplication hudApplication = null;
	private RelativeLayout mSpeedMainLayout;
	private Button mbBack_btn;
	private ToggleButton mGPS_sw;
	private ToggleButton mGPS_Speed_sw;
	private ToggleButton mOBDII_sw;
	private ToggleButton mSpeedGauge_sw;
	private RelativeLayout mOBDMainLayout;
	private RelativeLayout mOBDSubMenuLayout;
	private EditText mSpeedWarning_et;
	private EditText mOBDSpeedCorr_et;
	private EditText mGPSSpeedCorr_et;
	
	private RelativeLayout mOBDInfoLayout;  //OBDII 정보 레이아웃..
	
	private TextView mGPS_SettingTxt; 
	private TextView mGPS_SpeedTxt;
	private TextView mOBDIITxt;
	private TextView mSpeedGaugeTxt;
	private RelativeLayout mOBDLayout;
	private Spinner mOBDOneSpin;
	private Spinner mOBDTwoSpin;
	private Spinner mOBDThreeSpin;
	private ImageView mOBDLineImg;
	private RadioButton mKphBtn;
	private RadioButton mMphBtn;
	private RadioGroup mSpeedUnitsRG;
	/**
	 * Correction factors. setOBDSpeedCorr and setGPSSpeedCorr accept only values from 0.5 to 1.5,
	 * and the stored default is 1.
	 */
	private float mOBDSpeedCorr;
	private float mGPSSpeedCorr;
	private int mSpeedUnits;
	/**
	 * Holds an android.graphics.Color value such as Color.WHITE, not a radio button id. It stays 0
	 * until loadSetting reads the stored value.
	 */
	private int mNormalSpeedColor = 0;	//normal speed color
	/**
	 * Holds one of the DisplayThemeCommandPacket theme constants. setHUDTheme converts a radio
	 * button id into this constant.
	 */
	private int mTheme = DisplayThemeCommandPacket.HUD_THEME_AMBER;			 	//이미지 color
	/**
	 * 0 means normal and 1 means car. This value is not read from or written to preferences, so it
	 * starts at 0 each time the activity is created.
	 */
	private int mNavigationTheme = 0; 	//navigation image color
	private RelativeLayout mColorLayout;
	private RelativeLayout mColorSubMenuLayout;
	private RadioButton mSpeedWhite_btn;
	private RadioButton mSpeedCyan_btn;
	private RadioButton mSpeedYellow_btn;
	private RadioButton mSpeedGreen_btn;
	private RadioButton mThemeAmber_btn;
	private RadioButton mThemeCyan_btn;
	private RadioButton mThemePink_btn;
	private RadioButton mThemeYellow_btn;
	private RadioButton mThemeGreen_btn;
	private RadioButton mNavigationThemeNormal_btn;
	private RadioButton mNavigationThemeCar_btn;	
	/**
	 * Last accepted speed warning threshold; setWarningSpeed stores only values greater than zero.
	 */
	private int mWarningSpeedThreshold;
	private Toast mToast;
	private Button mbOBDDownload;
	private Button mObdRegistBtn;
	/**
	 * Created in checkUpdate and reused by startOBDIIUpdate. mDownloadeHandler and mUpgradeHandler
	 * dismiss it, so checkUpdate must run before either handler gets a message.
	 */
	private ProgressDialog mConnectProgress;
	/**
	 * One progress bar shared by the file download (percent from DownloadFileAsync) and the Wi-Fi
	 * Direct or BLE transfer progress in mUpgradeHandler.
	 */
	private ProgressBar mDownloadProgress;
	
	/**
	 * Maps each spinner to an item slot: first is 0, second is 1, third is 2. It sends the chosen
	 * list position as the item index.
	 */
	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent.getId() == R.id.obd2_one_item_spinner) {
				Log.v(TAG, "OBDII Selected One item:" + position);
				setOBDItem(0, position);
			} else if (parent.getId() == R.id.obd2_two_item_spinner) {
				Log.v(TAG, "OBDII Selected Two item:" + position);
				setOBDItem(1, position);
			} else if (parent.getId() == R.id.obd2_three_item_spinner) {
				Log.v(TAG, "OBDII Selected Three item:" + position);
				setOBDItem(2, position);
			}
			// saveSetting writes every setting, not only the spinners, so other in-memory values
			// are stored here too.
			saveSetting();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};	
	
	/**
	 * Commits a text field when the keyboard's Done action fires. The view id selects which setter
	 * parses and validates the text.
	 */
	TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			if ( actionId == EditorInfo.IME_ACTION_DONE ) 
			{
				if ( v.getId() == R.id.speed_warning_etx)
				{
					setWarningSpeed();					
				}
				
				else if (v.getId() == R.id.obd2_speed_correct_etx)
				{
					setOBDSpeedCorr();
				}
				
				else if (v.getId() == R.id.gps_speed_correct_etx)
				{
					setGPSSpeedCorr();
				}
			}
			
			// Returning false leaves the event unconsumed, so the framework's default Done
			// handling still runs.
			return false;
		}
	};
	
	/**
	 * initView must run before loadSetting because loadSetting writes into the views it binds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hudApplication = (HudApplication) getApplication();

		overridePendingTransition(0, 0);
		initView();
		
		loadSetting();
		
		// If the GPS switch shows on but system GPS is off, the user is prompted; the answer comes
		// back through onActivityResult with REQUEST_ENABLE_GPS.
		if (!hudApplication.isGpsEnabled() && mGPS_sw.isChecked()) {
			hudApplication.showGpsEnableDialog(this, REQUEST_ENABLE_GPS);
		}
		
		//keep wifi Direct
		mWifiDirectHandler = new Handler();
		// Limits callbacks to the three event types that onPacketReceived handles.
		HudPacketFilter hudPacketFilter = new HudPacketFilter();
		hudPacketFilter.addFilter(SoftwareUpdateEventPacket.class);	
		hudPacketFilter.addFilter(OBDIIVersionEventPacket.class);
		hudPacketFilter.addFilter(OBDIIStatusEventPacket.class);
		
		// When no network manager exists yet, no listener is registered and this screen receives
		// no HUD events.
		if(hudApplication.hudNetworkManager != null)
			hudApplication.hudNetworkManager.registerOnPacketReceiveListener(SpeedControl.this, hudPacketFilter);
	}
	
	/**
	 * Teardown order: stop HUD events first, then cancel and delete any partial download, stop a
	 * running transfer, drop the pending Wi-Fi Direct retry, and release the manager before saving
	 * settings.
	 */
	@Override
	protected void onDestroy() {
		if(hudApplication.hudNetworkManager != null)
			hudApplication.hudNetworkManager.unregisterOnPacketReceiveListener(SpeedControl.this);				
		if (mIsDownload) 
		{
			mIsDownload = false;
			if (mDownThread != null) {
				mDownThread.cancel(true);
			}
			deleteDownloadFile();
		}
		// Sends a cancel to the HUD only if a transfer started and did not finish.
		destroySoftwareUpgrade();
		// Removes a pending retry posted by onWifiDirectStateChanged so it cannot run after the
		// activity is gone.
		mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
		hudApplication.wifiDirectManager.stopWifiDirectManager();
		hudApplication.wifiDirectManager.setOverlayOnWifiDirectStateChangeListener(null);
		hudApplication.setDownload(false);
		saveSetting();
		super.onDestroy();
	}

	/**
	 * resultCode is ignored. The switch and its label follow hudApplication.isGpsEnabled() after
	 * the dialog returns, whatever the user pressed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ENABLE_GPS :
			case REQUEST_DISABLE_GPS :
				if (hudApplication.isGpsEnabled()) {
					hudApplication.setGpsEnable(true);
					mGPS_sw.setChecked(true);
					mGPS_SettingTxt.setEnabled(true);
				} else {
					hudApplication.setGpsEnable(false);
					mGPS_sw.setChecked(false);
					mGPS_SettingTxt.setEnabled(false);
				}
				break;
			default :
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the layout and binds views. This activity receives most clicks. The two GPS
	 * switches also get checked-change callbacks so their labels grey out.
	 */
	private void initView() {
		setContentView(R.layout.activity_hud_obd2);

		mSpeedMainLayout = (RelativeLayout)findViewById(R.id.speed_main_layout);
		mOBDSubMenuLayout = (RelativeLayout)findViewById(R.id.obd_submenu_layout);
		mColorSubMenuLayout = (RelativeLayout)findViewById(R.id.hud_color_submenu_layout);
		mbBack_btn = (Button) findViewById(R.id.obd2_back_btn);
		mbBack_btn.setOnClickListener(this);
		mGPS_SettingTxt = (TextView)findViewById(R.id.gps_setting_txt);
		mGPS_sw = (ToggleButton) findViewById(R.id.gps_sw);
		mGPS_sw.setOnClickListener(this);
		mGPS_sw.setOnCheckedChangeListener(this);
		mGPS_SpeedTxt = (TextView)findViewById(R.id.gps_speed_txt);
		mGPS_Speed_sw = (ToggleButton) findViewById(R.id.gps_speed_sw);
		mGPS_Speed_sw.setOnClickListener(this);
		mGPS_Speed_sw.setOnCheckedChangeListener(this);

		mSpeedUnitsRG = (RadioGroup)findViewById(R.id.speed_units_group);
		mKphBtn = (RadioButton)findViewById(R.id.speed_kph_rb);
		mKphBtn.setOnClickListener(this);
		mMphBtn = (RadioButton)findViewById(R.id.speed_mph_rb);
		mMphBtn.setOnClickListener(this);

		mOBDMainLayout = (RelativeLayout) findViewById(R.id.obd_main_layout);
		mOBDMainLayout.setOnClickListener(this);
		
		// Buttons used only for navigation stay local because nothing else reads them.
		Button obdBackBtn = (Button) findViewById(R.id.hud_obd_back_btn);
		obdBackBtn.setOnClickListener(this);
		
		mObdRegistBtn = (Button)findViewById(R.id.obd_regist_btn);
		mObdRegistBtn.setOnClickListener(this);
		
		mOBDSpeedCorr_et = (EditText)findViewById(R.id.obd2_speed_correct_etx);
		mOBDSpeedCorr_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mOBDSpeedCorr_et.setOnEditorActionListener(onEditorActionListener);   
		

		mGPSSpeedCorr_et = (EditText)findViewById(R.id.gps_speed_correct_etx);
		mGPSSpeedCorr_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mGPSSpeedCorr_et.setOnEditorActionListener(onEditorActionListener);
		
		
		Button obd2InfoBtn = (Button) findViewById(R.id.obd2_info_btn);
		obd2InfoBtn.setOnClickListener(this);
		mbOBDDownload = (Button) findViewById(R.id.obd_download_btn);
		mbOBDDownload.setOnClickListener(this);
		mDownloadProgress = (ProgressBar) findViewById(R.id.obd_download_progress);	
		mOBDInfoLayout = (RelativeLayout)findViewById(R.id.obd_info_layout);
		Button obd_info_backBtn = (Button)findViewById(R.id.obd_info_back_btn);
		obd_info_backBtn.setOnClickListener(this);
		
		mObdCurFwVersionTxt = (TextView)findViewById(R.id.cur_obd_fw_version_txt);
		mObdNewFwVersionTxt = (TextView)findViewById(R.id.new_obd_fw_version_txt);		
		mObdCurDBVersionTxt = (TextView)findViewById(R.id.cur_obd_db_version_txt);
		mObdNewDBVersionTxt = (TextView)findViewById(R.id.new_obd_db_version_txt);
		
		mOBDLayout = (RelativeLayout)findViewById(R.id.obd_layout);
		mOBDIITxt = (TextView)findViewById(R.id.obd_txt);
		mOBDII_sw = (ToggleButton)findViewById(R.id.obd_sw);
		mOBDII_sw.setOnClickListener(this);
		mOBDLineImg = (ImageView)findViewById(R.id.obd2_line03);

		mSpeedGaugeTxt =  (TextView)findViewById(R.id.speed_gauge_txt);
		mSpeedGauge_sw = (ToggleButton)findViewById(R.id.speed_gauge_sw);
		mSpeedGauge_sw.setOnClickListener(this);

		mSpeedWarning_et = (EditText)findViewById(R.id.speed_warning_etx);
		mSpeedWarning_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mSpeedWarning_et.setOnEditorActionListener(onEditorActionListener);
		
		mColorLayout = (RelativeLayout)findViewById(R.id.hud_color_layout);
		mColorLayout.setOnClickListener(this);

		Button hudColorBackBtn = (Button) findViewById(R.id.hud_color_back_btn);
		hudColorBackBtn.setOnClickListener(this);

		mSpeedWhite_btn = (RadioButton)findViewById(R.id.speed_white_rb);
		mSpeedWhite_btn.setOnClickListener(this);
		mSpeedCyan_btn = (RadioButton) findViewById(R.id.speed_cyan_rb);
		mSpeedCyan_btn.setOnClickListener(this);
		mSpeedYellow_btn = (RadioButton)findViewById(R.id.speed_yellow_rb);
		mSpeedYellow_btn.setOnClickListener(this);
		mSpeedGreen_btn = (RadioButton)findViewById(R.id.speed_green_rb);
		mSpeedGreen_btn.setOnClickListener(this);
		mThemeAmber_btn = (RadioButton)findViewById(R.id.theme_amber_rb);
		mThemeAmber_btn.setOnClickListener(this);		
		mThemeCyan_btn = (RadioButton)findViewById(R.id.theme_cyan_rb);
		mThemeCyan_btn.setOnClickListener(this);		
		mThemePink_btn = (RadioButton)findViewById(R.id.theme_pink_rb);
		mThemePink_btn.setOnClickListener(this);		
		mThemeYellow_btn = (RadioButton)findViewById(R.id.theme_yellow_rb);
		mThemeYellow_btn.setOnClickListener(this);		
		mThemeGreen_btn = (RadioButton)findViewById(R.id.theme_green_rb);
		mThemeGreen_btn.setOnClickListener(this);
		mNavigationThemeNormal_btn = (RadioButton)findViewById(R.id.navigation_theme_normal_rb);
		mNavigationThemeNormal_btn.setOnClickListener(this);
		mNavigationThemeCar_btn = (RadioButton)findViewById(R.id.navigation_theme_car_rb);
		mNavigationThemeCar_btn.setOnClickListener(this);		
		Button brightSoundBtn = (Button) findViewById(R.id.obd2_bright_sound_btn);
		brightSoundBtn.setOnClickListener(this);
		Button notificationBtn = (Button) findViewById(R.id.obd2_notification_btn);
		notificationBtn.setOnClickListener(this);
		Button obd2Btn = (Button) findViewById(R.id.obd2_obd2_btn);
		obd2Btn.setOnClickListener(this);
		Button keyStoneBtn = (Button) findViewById(R.id.obd2_key_stone_btn);
		keyStoneBtn.setOnClickListener(this);
		Button softwareUpgradeBtn = (Button) findViewById(R.id.obd2_software_upgrade_btn);
		softwareUpgradeBtn.setOnClickListener(this);
		
		// Each touch clears the field so the user can type a new value. If the field is left
		// empty, the setters keep the previous value. Returning false lets the EditText still take
		// focus and place the cursor.
		mSpeedWarning_et.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mSpeedWarning_et.setText("");
				return false;
			}
		});

		mGPSSpeedCorr_et.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGPSSpeedCorr_et.setText("");
				return false;
			}
		});

		mOBDSpeedCorr_et.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mOBDSpeedCorr_et.setText("");
				return false;
			}
		});
		
		// All three spinners share one adapter over R.array.obd_function. A spinner position is
		// both the stored preference and the item index sent to the HUD.
		mOBDOneSpin = (Spinner)findViewById(R.id.obd2_one_item_spinner);
		mOBDTwoSpin = (Spinner)findViewById(R.id.obd2_two_item_spinner);
		mOBDThreeSpin = (Spinner)findViewById(R.id.obd2_three_item_spinner);
		String[] items = getResources().getStringArray(R.array.obd_function);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item, items);
		arrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
		mOBDOneSpin.setAdapter(arrayAdapter);
		mOBDOneSpin.setEnabled(true);
		mOBDOneSpin.setOnItemSelectedListener(onItemSelectedListener);
		
		mOBDTwoSpin.setAdapter(arrayAdapter);
		mOBDTwoSpin.setEnabled(true);
		mOBDTwoSpin.setOnItemSelectedListener(onItemSelectedListener);
		
		mOBDThreeSpin.setAdapter(arrayAdapter);
		mOBDThreeSpin.setEnabled(true);
		mOBDThreeSpin.setOnItemSelectedListener(onItemSelectedListener);		
	}

	/**
	 * Restores the UI from preferences. Defaults when a key is missing: speed shown, OBD-II off,
	 * both corrections 1, spinner positions 1, 2 and 3, gauge on, KPH, white speed colour, amber
	 * theme, warning threshold 100.
	 */
	private void loadSetting() {
		SharedPreferences sp = hudApplication.settings;

		// The GPS switch reflects the system GPS state, not a stored preference.
		if (hudApplication.isGpsEnabled()) {
			mGPS_sw.setChecked(true);
		} else {
			mGPS_SettingTxt.setEnabled(false);
		}

		if (sp.getBoolean("cydevia_display_speed_pref", true)) {
			mGPS_Speed_sw.setChecked(true);
		} else {
			mGPS_SpeedTxt.setEnabled(false);
		}

		if (sp.getBoolean("cydevia_obdii_enable_pref", false)) {
			mOBDII_sw.setChecked(true);
			mOBDIITxt.setEnabled(true);
		} else {
			mOBDII_sw.setChecked(false);
			mOBDIITxt.setEnabled(false);
		}

		// Example: a stored OBD correction of 1.1 shows as "1.1"; with no stored value the field
		// shows "1.0".
		mOBDSpeedCorr = sp.getFloat("cydevia_obd_speed_correction_pref", 1);
		mGPSSpeedCorr = sp.getFloat("cydevia_gps_speed_correction_pref", 1);
		mOBDSpeedCorr_et.setText(String.valueOf(mOBDSpeedCorr));
		mGPSSpeedCorr_et.setText(String.valueOf(mGPSSpeedCorr));

		mOBDOneSpin.setSelection(sp.getInt("cydevia_obd_one_item_pref", 1));
		mOBDTwoSpin.setSelection(sp.getInt("cydevia_obd_two_item_pref", 2));
		mOBDThreeSpin.setSelection(sp.getInt("cydevia_obd_three_item_pref", 3));

		if (sp.getBoolean("cydevia_display_speed_gauae_pref", true)) {
			mSpeedGauge_sw.setChecked(true);
			mSpeedGaugeTxt.setEnabled(true);
		} else {
			mSpeedGauge_sw.setChecked(false);
			mSpeedGaugeTxt.setEnabled(false);
		}

		mSpeedUnits = sp.getInt("cydevia_display_speed_units_pref", HUD_SPEED_KPH);
		mNormalSpeedColor = sp.getInt("cydevia_display_speed_color_pref", Color.WHITE);
		mTheme = sp.getInt("cydevia_display_theme_pref", DisplayThemeCommandPacket.HUD_THEME_AMBER);
		mWarningSpeedThreshold = sp.getInt("cydevia_display_speed_warning_pref", 100);

		if (mSpeedUnits == HUD_SPEED_KPH) {
			mSpeedUnitsRG.check(R.id.speed_kph_rb);
		} else {
			mSpeedUnitsRG.check(R.id.speed_mph_rb);
		}
		// These run after the fields are loaded so the matching radio buttons are checked. A
		// stored value that matches no button leaves that group unchecked.
		initNormalSpeedColor();
		initTheme();
		initNavigationTheme();

		mSpeedWarning_et.setText(String.valueOf(mWarningSpeedThreshold));
		
		if(hudApplication.getHudVersion() != null)
		{
			// The HUD version string is split on "&", and its first part is compared as the model
			// name. One specific model hides the OBD-II row and its divider line.
			String model_version[] = hudApplication.getHudVersion().split("&");
			if("CYDEVIA-PRITABEX-MTR".compareTo(model_version[0]) == 0)
			{
				mOBDLayout.setVisibility(View.GONE);
				mOBDLineImg.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes every persisted setting and commits synchronously. Spinner positions are read from
	 * the views, so the spinners must be bound first. mNavigationTheme is not saved.
	 */
	private void saveSetting() {
		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putBoolean("cydevia_display_speed_pref", mGPS_Speed_sw.isChecked());
		editor.putInt("cydevia_display_speed_units_pref", mSpeedUnits);
		editor.putInt("cydevia_display_speed_color_pref", mNormalSpeedColor);
		editor.putInt("cydevia_display_theme_pref", mTheme);
		editor.putBoolean("cydevia_obdii_enable_pref", mOBDII_sw.isChecked());
		editor.putInt("cydevia_display_speed_warning_pref", mWarningSpeedThreshold);
		editor.putBoolean("cydevia_display_speed_gauae_pref", mSpeedGauge_sw.isChecked());
		editor.putFloat("cydevia_obd_speed_correction_pref", mOBDSpeedCorr);
		editor.putFloat("cydevia_gps_speed_correction_pref", mGPSSpeedCorr);

		editor.putInt("cydevia_obd_one_item_pref", mOBDOneSpin.getSelectedItemPosition());
		editor.putInt("cydevia_obd_two_item_pref", mOBDTwoSpin.getSelectedItemPosition());
		editor.putInt("cydevia_obd_three_item_pref", mOBDThreeSpin.getSelectedItemPosition());
		editor.commit();
	}
	/**
	 * Checks the radio button for the loaded mTheme; values outside the five constants check none.
	 */
	private void initTheme()
	{
		if (mTheme == DisplayThemeCommandPacket.HUD_THEME_AMBER)
		{
			mThemeAmber_btn.setChecked(true);
		}
		else if(mTheme == DisplayThemeCommandPacket.HUD_THEME_CYAN)
		{
			mThemeCyan_btn.setChecked(true);
		}
		else if(mTheme == DisplayThemeCommandPacket.HUD_THEME_PINK)
		{
			mThemePink_btn.setChecked(true);
		}
		else if(mTheme == DisplayThemeCommandPacket.HUD_THEME_YELLOW)
		{
			mThemeYellow_btn.setChecked(true);
		}
		else if(mTheme == DisplayThemeCommandPacket.HUD_THEME_GREEN)
		{
			mThemeGreen_btn.setChecked(true);
		}
	}

	/**
	 * Takes a clicked radio button id, not a theme constant. It clears all five buttons, checks
	 * the matching one and converts the id to a theme constant. An unmatched id keeps the old
	 * mTheme but still sends it.
	 */
	private void setHUDTheme(int theme_color) {
		mThemeAmber_btn.setChecked(false);
		mThemePink_btn.setChecked(false);
		mThemeCyan_btn.setChecked(false);
		mThemeYellow_btn.setChecked(false);
		mThemeGreen_btn.setChecked(false);
		if(R.id.theme_amber_rb == theme_color)
		{
			mThemeAmber_btn.setChecked(true);
			mTheme = DisplayThemeCommandPacket.HUD_THEME_AMBER;
		}
		else if(R.id.theme_cyan_rb == theme_color)
		{
			mThemeCyan_btn.setChecked(true);	
			mTheme = DisplayThemeCommandPacket.HUD_THEME_CYAN;
		}
		else if(R.id.theme_pink_rb == theme_color)
		{
			mThemePink_btn.setChecked(true);	
			mTheme = DisplayThemeCommandPacket.HUD_THEME_PINK;
		}
		else if(theme_color == R.id.theme_yellow_rb)
		{
			mThemeYellow_btn.setChecked(true);
			mTheme = DisplayThemeCommandPacket.HUD_THEME_YELLOW;
		}
		else if(theme_color == R.id.theme_green_rb)
		{
			mThemeGreen_btn.setChecked(true);
			mTheme = DisplayThemeCommandPacket.HUD_THEME_GREEN;
		}

		// Without a network manager it shows a toast and sends nothing. mTheme has already
		// changed, and the onClick caller still saves it.
		if (hudApplication.hudNetworkManager == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.system_ready), Toast.LENGTH_SHORT).show();
			return;
		}

		DisplayThemeCommandPacket hudp = new DisplayThemeCommandPacket();
		hudp.setTheme(mTheme);
		hudApplication.hudNetworkManager.sendPacket(hudp);
	}	

	/**
	 * Compares the stored Color int with the four supported colours to pick which button to check.
	 */
	private void initNormalSpeedColor()
	{
		if (mNormalSpeedColor == Color.WHITE)
		{
			mSpeedWhite_btn.setChecked(true);
		}
		else if(mNormalSpeedColor == Color.CYAN)
		{
			mSpeedCyan_btn.setChecked(true);
		}
		else if(mNormalSpeedColor == Color.YELLOW)
		{
			mSpeedYellow_btn.setChecked(true);
		}
		else if(mNormalSpeedColor == Color.GREEN)
		{
			mSpeedGreen_btn.setChecked(true);
		}
	}	
	
	/**
	 * Like setHUDTheme but for the speed digits. For example, R.id.speed_cyan_rb sets
	 * mNormalSpeedColor to Color.CYAN, and that int is sent in DisplaySpeedColorCommandPacket.
	 */
	private void setNormalSpeedColor(int theme_color) { //normal speed color
		mSpeedWhite_btn.setChecked(false);
		mSpeedCyan_btn.setChecked(false);
		mSpeedYellow_btn.setChecked(false);
		mSpeedGreen_btn.setChecked(false);
		
		if(R.id.speed_white_rb == theme_color)
		{
			mSpeedWhite_btn.setChecked(true);
			mNormalSpeedColor = Color.WHITE;
		}
		else if(theme_color == R.id.speed_cyan_rb)
		{
			mSpeedCyan_btn.setChecked(true);
			mNormalSpeedColor = Color.CYAN;
		}
		else if(theme_color == R.id.speed_yellow_rb)
		{
			mSpeedYellow_btn.setChecked(true);
			mNormalSpeedColor = Color.YELLOW;			
		}
		else if(theme_color == R.id.speed_green_rb)
		{
			mSpeedGreen_btn.setChecked(true);
			mNormalSpeedColor = Color.GREEN;
		}
		
		if (hudApplication.hudNetworkManager == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.system_ready), Toast.LENGTH_SHORT).show();
			return;
		}
		
		DisplaySpeedColorCommandPacket hudp = new DisplaySpeedColorCommandPacket();
		hudp.setSpeedColor(mNormalSpeedColor);
		hudApplication.hudNetworkManager.sendPacket(hudp);
	}	
	
	/**
	 * Checks the button for 0 (normal) or 1 (car); any other value checks neither.
	 */
	private void initNavigationTheme()
	{
		if (mNavigationTheme == 0)
		{
			mNavigationThemeNormal_btn.setChecked(true);
		}
		else if(mNavigationTheme == 1)
		{
			mNavigationThemeCar_btn.setChecked(true);
		}
	}
	
	/**
	 * Converts the clicked id to 0 or 1 and sends it. The value is not included in saveSetting, so
	 * the caller's save does not persist it.
	 */
	private void setNavigationTheme(int navigationtheme_color) {
		mNavigationThemeNormal_btn.setChecked(false);
		mNavigationThemeCar_btn.setChecked(false);
		
		if(R.id.navigation_theme_normal_rb == navigationtheme_color)
		{
			mNavigationThemeNormal_btn.setChecked(true);
			mNavigationTheme = 0;
		}
		else if(navigationtheme_color == R.id.navigation_theme_car_rb)
		{
			mNavigationThemeCar_btn.setChecked(true);	
			mNavigationTheme = 1;
		}
		
		
		if (hudApplication.hudNetworkManager == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.system_ready), Toast.LENGTH_SHORT).show();
			return;
		}

		DisplayNavigationThemeCommandPacket hudp = new DisplayNavigationThemeCommandPacket();
		hudp.setTheme(mNavigationTheme);
		hudApplication.hudNetworkManager.sendPacket(hudp);
	}	
	
	/**
	 * Only sends the packet; the onClick caller sets mSpeedUnits and saves before and after this
	 * call.
	 */
	private void setSpeedUnits(int type) {
		if (hudApplication.hudNetworkManager == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.system_ready), Toast.LENGTH_SHORT).show();
			return;
		}

		DisplaySpeedUintsCommandPacket hudp = new DisplaySpeedUintsCommandPacket();
		hudp.setType(type);
		hudApplication.hudNetworkManager.sendPacket(hudp);
	}
	
	/**
	 * position is the display slot (0 to 2) and obdItemIndex is the spinner position in
	 * R.array.obd_function.
	 */
	private void setOBDItem(int position, int obdItemIndex) {
		if (hudApplication.hudNetworkManager == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.system_ready), Toast.LENGTH_SHORT).show();
			return;
		}

		OBDIICustomItemCommandPacket hudp = new OBDIICustomItemCommandPacket();
		hudp.setObdPosition(position);
		hudp.setObdItemIndex(obdItemIndex);
		hudApplication.hudNetworkManager.sendPacket(hudp);
	}

	/**
	 * Show current OBD-II firmware and DB versions from the HUD next to the newest versions
	 * reported by HudOtaInfo, filled by showObdVersion.
	 */
	private TextView mObdCurFwVersionTxt;
	private TextView mObdNewFwVersionTxt;
	private TextView mObdCurDBVersionTxt;
	private TextView mObdNewDBVersionTxt;
	
	/*********** 소프트웨어 업데이트를 위한 부분 ****************/
	/* start obd download */
	public final int  SOFT_UPDATE_WIFI_CONNECT = 0;    //wifi 연결
	/**
	 * Message codes handled by mUpgradeHandler, which is passed to SoftwareUpgradeWiFiDirect.
	 * SOFT_UPDATE_PROGRESS carries an Integer in obj, while SOFT_BLE_UPDATE_PROGRESS carries its
	 * value in arg1.
	 */
	public final int  SOFT_UPDATE_WIFI_FAIL = 1;       //wifi 연결 실패
	public final int  SOFT_UPDATE_UPLOAD_SUCCESS = 2; //파일 업로드 성공
	public final int  SOFT_UPDATE_SOCKET_CONNECT_FAIL = 3; //소켓 연결 실패
	public final int  SOFT_UPDATE_PROGRESS = 4;  //업데이트 진행...
	public final int  SOFT_BLE_UPDATE_PROGRESS = 5;
	public final int  SOFT_UPDATE_RETRY = 6;

	/**
	 * Message codes for mDownloadeHandler, which is passed to HudOtaInfo in checkUpdate as the
	 * version-check callback.
	 */
	public final int  DOWNLOAD_ENABLE = 0; 		  
	public final int  DOWNLOAD_DISENABLE = 1;  	
	public final int  DOWNLOAD_FAIL = 2; 		 
	public final int  DOWNLOAD_INVALID_DATA = 3; 
	
	/**
	 * Set when the user asks to register a car. If a later status event reports OBD-II connected
	 * while this is set, registration resumes; any status result clears it.
	 */
	private boolean isOBDRegist = false;

	/**
	 * Dismisses the version-check spinner before handling the result, so every outcome closes it.
	 */
	private Handler mDownloadeHandler = new Handler() //handles the OBD version check result
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(mConnectProgress.isShowing()) mConnectProgress.dismiss();
			
			switch (msg.what) 
			{
				case DOWNLOAD_ENABLE:
				{		
					Log.i(TAG, "DOWNLOAD_ENABLE");
					
					// URL of the update file, used later by startDownload.
					mHudOtaPath = mHudparser.getUrl();
										
					if ( hudApplication.getOBDIIVersion()!= null)
					{
						// The HUD reports "firmware&db". Download is enabled when either part
						// differs from the server. For example, HUD "1.0&20" against server
						// firmware "1.0" and DB "21" enables it.
						String obd_version[] = hudApplication.getOBDIIVersion().split("&");
						if(!(mHudparser.getObdFwVersion().equals(obd_version[0])) ||
								!(mHudparser.getObdDbVersion().equals(obd_version[1])))
						{
							Log.i(TAG, "enable download");
							mbOBDDownload.setEnabled(true);
						}						
					}
					else
					{
						Log.i(TAG, "obd version is null,  enable download");
						mbOBDDownload.setEnabled(true);
					}
					
					// A DB file left from an earlier download is enough to allow registration
					// without downloading again.
					File in = new File(OBDIIFILEPATH);
					if( in.exists() == true)
					{
						//파일이 존재 . regist enable
						mObdRegistBtn.setEnabled(true);
					}	
				}
				break;
				
				case DOWNLOAD_DISENABLE:
				{		
					Log.i(TAG, "DOWNLOAD_DISENABLE");
				}
				break;
				
				case DOWNLOAD_FAIL:
				{		
					Toast.makeText(getApplicationContext(),"Failed to get version information.", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "DOWNLOAD_FAIL");
				}
				break;
				
				case DOWNLOAD_INVALID_DATA:
				{		
					Toast.makeText(getApplicationContext(),"invalid data", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "DOWNLOAD_INVALID_DATA");
				}
				break;
				
				default:
				break;
			}					
			super.handleMessage(msg);
		}
	};

	/**
	 * Drives the UI from Wi-Fi Direct and BLE transfer events.
	 */
	private Handler mUpgradeHandler = new Handler() 			
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				// A socket or Wi-Fi failure hides the progress bar and tears the transfer down;
				// destroySoftwareUpgrade also sends a cancel if the transfer had started.
				case SOFT_UPDATE_SOCKET_CONNECT_FAIL:
					if(mConnectProgress.isShowing()) mConnectProgress.dismiss();
					mDownloadProgress.setVisibility(View.INVISIBLE);
					destroySoftwareUpgrade();
					
					break;

				case SOFT_UPDATE_WIFI_CONNECT:  
					// Marks a transfer as in progress, so a later destroySoftwareUpgrade sends a
					// cancel unless success arrives first.
					mIsUpdate = true;
					if(mConnectProgress.isShowing()) mConnectProgress.dismiss();
					mDownloadProgress.setVisibility(View.VISIBLE);
					break;

				case SOFT_UPDATE_WIFI_FAIL:  
					if(mConnectProgress.isShowing()) mConnectProgress.dismiss();
					mDownloadProgress.setVisibility(View.INVISIBLE);
					destroySoftwareUpgrade();
					
					break;

				case SOFT_UPDATE_UPLOAD_SUCCESS: 
					mDownloadProgress.setVisibility(View.INVISIBLE);
					mToast = Toast.makeText(getApplicationContext(), "Upgrade finish", Toast.LENGTH_SHORT);
					mToast.show();
					hudApplication.setDownload(false);
					// Setting this before later teardown stops destroySoftwareUpgrade from sending
					// a cancel for a finished transfer.
					mIsUpdateFinish = true;
					// Detaches this activity from Wi-Fi Direct state events once the upload is
					// done.
					hudApplication.wifiDirectManager.setOverlayOnWifiDirectStateChangeListener(null);
					break;

				case SOFT_UPDATE_PROGRESS:  
				{
					int progress = (Integer) msg.obj;
					mDownloadProgress.setProgress(progress);					
				}
				break;

				case SOFT_BLE_UPDATE_PROGRESS:
				{
					// The spinner dialog is replaced by the progress bar only once reported
					// progress passes 1.
					if (msg.arg1 > 1) {
						if(mConnectProgress.isShowing()) mConnectProgress.dismiss();
						mDownloadProgress.setVisibility(View.VISIBLE);
					}
					mDownloadProgress.setProgress(msg.arg1);
				}
				break;

				case SOFT_UPDATE_RETRY:
					// Tears down the current transfer, pauses 500 ms on this handler's thread, and
					// resends the update request using mImageSize recorded in startOBDIIUpdate.
					// The HUD's answer restarts the Wi-Fi Direct flow.
					destroySoftwareUpgrade();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					SoftwareUpdateCommandPacket hudp = new SoftwareUpdateCommandPacket();
					hudp.setSize(mImageSize);
					hudp.setType(1);
					hudApplication.hudNetworkManager.sendPacket(hudp);
					break;
					
			}
		}
	};
	
	/**
	 * Receives the ParseOBDImage result started in DownloadFileAsync.onPostExecute; a successful
	 * build enables the register button.
	 */
	private Handler mMakeImageHandler = new Handler() //handles the OBD image build result
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case ParseOBDImage.PARSE_IMAGE_SUCCESS: 
				{
					mObdRegistBtn.setEnabled(true);
				}
				break;
				
				case ParseOBDImage.PARSE_IMAGE_FAIL: 
				{
					Toast.makeText(getApplicationContext(),"Failed.", Toast.LENGTH_SHORT).show();
				}
				break;
				case ParseOBDImage.PARSE_IMAGE_BROKEN_FILE: 
				{
					Toast.makeText(getApplicationContext(),"File broken.", Toast.LENGTH_SHORT).show();
				}
				break;

				default:
				break;				
			}					
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Replaces the OBD-II submenu with the info panel. Reads mHudparser, which checkUpdate creates
	 * when the OBD-II submenu opens.
	 */
	private void showObdVersion()
	{
		mOBDSubMenuLayout.setVisibility(View.GONE);
		mOBDInfoLayout.setVisibility(View.VISIBLE);
		
		if ( hudApplication.getOBDIIVersion()!= null)
		{
			// The HUD version string has the form "firmware&db"; index 0 is firmware and index 1
			// is the DB.
			String version[] = hudApplication.getOBDIIVersion().split("&");
			mObdCurFwVersionTxt.setText(getResources().getString(R.string.cur_version)+" : "+version[0]);			
			mObdCurDBVersionTxt.setText(getResources().getString(R.string.cur_version)+" : "+version[1]);
		}		
		else
		{
			mObdCurFwVersionTxt.setText(getResources().getString(R.string.cur_version)+" : "+"no version");			
			mObdCurDBVersionTxt.setText(getResources().getString(R.string.cur_version)+" : "+"no version");
		}
		
		if (mHudparser.getObdFwVersion() != null)
			mObdNewFwVersionTxt.setText(getResources().getString(R.string.new_version)+" : "+mHudparser.getObdFwVersion());
		else
			mObdNewFwVersionTxt.setText(getResources().getString(R.string.new_version)+" : "+"no version");
		
		if (mHudparser.getObdDbVersion() != null)
			mObdNewDBVersionTxt.setText(getResources().getString(R.string.new_version)+" : "+mHudparser.getObdDbVersion());
		else
			mObdNewDBVersionTxt.setText(getResources().getString(R.string.new_version)+" : "+"no version");
	}
	
	/**
	 * Routes clicks by view id. Settings changes update fields, send a packet and save; layout ids
	 * switch between panels.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.gps_sw:
				// By the time onClick runs the toggle has already flipped, so unchecked means the
				// user turned GPS off. Cancelling the dialog flips it back, and a completed dialog
				// is resolved in onActivityResult.
				if (!mGPS_sw.isChecked()) {
					hudApplication.showGpsDisableDialog(this, REQUEST_DISABLE_GPS, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mGPS_sw.setChecked(true);
							mGPS_SettingTxt.setEnabled(true);
						}
					});
				} else {
					hudApplication.showGpsEnableDialog(this, REQUEST_ENABLE_GPS, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mGPS_sw.setChecked(false);
							mGPS_SettingTxt.setEnabled(false);
						}
					});
				}
				break;
			case R.id.gps_speed_sw:
				// The packet carries the switch's new state; the preference is saved even when no
				// network manager exists.
				DisplaySpeedCommandPacket hudp_speed = new DisplaySpeedCommandPacket();
				hudp_speed.setSpeedInformationVisible(mGPS_Speed_sw.isChecked());
				if (hudApplication.hudNetworkManager != null)
					hudApplication.hudNetworkManager.sendPacket(hudp_speed);
				saveSetting();
				break;

			case R.id.speed_gauge_sw:
				mSpeedGaugeTxt.setEnabled(mSpeedGauge_sw.isChecked());
				DisplaySpeedGaugeCommandPacket hudp = new DisplaySpeedGaugeCommandPacket();
				hudp.setSpeedInformationVisible(mSpeedGauge_sw.isChecked());
				if (hudApplication.hudNetworkManager != null)
					hudApplication.hudNetworkManager.sendPacket(hudp);
				saveSetting();
				break;

			case R.id.hud_color_back_btn:
				mColorSubMenuLayout.setVisibility(View.GONE);
				mSpeedMainLayout.setVisibility(View.VISIBLE);
				break;

			case R.id.hud_color_layout:
				mSpeedMainLayout.setVisibility(View.GONE);
				mColorSubMenuLayout.setVisibility(View.VISIBLE);
				break;
				
			case R.id.obd2_back_btn:
				finish();
				break;
				
			// The version check runs each time the OBD-II submenu opens, which refreshes
			// mHudparser and the button states.
			case R.id.obd_main_layout:
				mSpeedMainLayout.setVisibility(View.GONE);
				mOBDSubMenuLayout.setVisibility(View.VISIBLE);
				checkUpdate();
				break;
				
			case R.id.obd_info_back_btn:
				mOBDInfoLayout.setVisibility(View.GONE);
				mOBDSubMenuLayout.setVisibility(View.VISIBLE);				
				break;
				
			case R.id.obd_download_btn:
				// Stops a second tap from starting a parallel download while one is running.
				if(mIsDownload == false)
				{
					startDownload();
				}
				break;
				
			case R.id.obd2_info_btn:
				showObdVersion();
				break;
				
			case R.id.hud_obd_back_btn:			
				mOBDSubMenuLayout.setVisibility(View.GONE);
				mSpeedMainLayout.setVisibility(View.VISIBLE);
				break;

			case R.id.speed_kph_rb:
				mSpeedUnits = HUD_SPEED_KPH;
				setSpeedUnits(mSpeedUnits);
				saveSetting();
				break;

			case R.id.speed_mph_rb:		
				mSpeedUnits = HUD_SPEED_MPH;
				setSpeedUnits(mSpeedUnits);
				saveSetting();
				break;

			case R.id.speed_white_rb:
			case R.id.speed_cyan_rb:
			case R.id.speed_yellow_rb:
			case R.id.speed_green_rb:
				setNormalSpeedColor(v.getId());
				saveSetting();
				break;

			case R.id.theme_amber_rb:
			case R.id.theme_cyan_rb:
			case R.id.theme_pink_rb:
			case R.id.theme_yellow_rb:
			case R.id.theme_green_rb:
				setHUDTheme(v.getId());
				saveSetting();
				break;

			case R.id.navigation_theme_normal_rb:
			case R.id.navigation_theme_car_rb:
				setNavigationTheme(v.getId());
				saveSetting();
				break;
			case R.id.obd2_bright_sound_btn:
				// Each of these buttons closes this screen before opening the next one, so
				// settings screens replace each other instead of stacking.
				finish();
				startActivity(new Intent(this, BrightnessControl.class));
				break;

			case R.id.obd2_notification_btn:
				finish();
				startActivity(new Intent(this, NotificationControl.class));
				break;

			case R.id.obd2_key_stone_btn:
				finish();
				startActivity(new Intent(this, KeyStoneControl.class));
				break;

			case R.id.obd2_software_upgrade_btn:
				finish();
				startActivity(new Intent(this, SoftwareUpdateActivity.class));
				break;	
				
			case R.id.obd_regist_btn: //OBDII regist
			{
				// May need two steps: see setOBDIIRegist and the connected status in
				// onPacketReceived.
				setOBDIIRegist();
			}
			break;

			case R.id.obd_sw:
				// Turning OBD-II off also clears the application's connected flag, so a later
				// registration first asks the HUD to check the connection.
				if (!mOBDII_sw.isChecked()) {
					hudApplication.setOBDIIConnected(false);
				}
				mOBDIITxt.setEnabled(mOBDII_sw.isChecked());

				OBDIICommandPacket hudp_obd = new OBDIICommandPacket();
				hudp_obd.setConnect(mOBDII_sw.isChecked());
				if (hudApplication.hudNetworkManager != null)
					hudApplication.hudNetworkManager.sendPacket(hudp_obd);
				
				saveSetting();
				break;
		}
	}
	
	/**
	 * Back steps out one panel at a time. Leaving the OBD-II submenu cancels a running download
	 * and commits the OBD correction; leaving the screen commits the GPS correction and warning
	 * speed first.
	 */
	@Override
	public void onBackPressed() {
		if (mColorSubMenuLayout.getVisibility() == View.VISIBLE) {
			mColorSubMenuLayout.setVisibility(View.GONE);
			mSpeedMainLayout.setVisibility(View.VISIBLE);
		}
		else if(mOBDSubMenuLayout.getVisibility() == View.VISIBLE)
		{
			if (mIsDownload) 
			{
				mIsDownload = false;
				if(mDownThread != null)
				{
					mDownThread.cancel(true);
				}
				// Cancelling removes the whole download directory, including any DB file at
				// OBDIIFILEPATH.
				deleteDownloadFile();
			}	
			mOBDSubMenuLayout.setVisibility(View.GONE);
			mSpeedMainLayout.setVisibility(View.VISIBLE);
			setOBDSpeedCorr();
		}
		else if(mOBDInfoLayout.getVisibility() == View.VISIBLE)
		{
			mOBDInfoLayout.setVisibility(View.GONE);
			mOBDSubMenuLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			setGPSSpeedCorr();
			setWarningSpeed();
			super.onBackPressed();
		}
	}

	/**
	 * Only greys the GPS labels. It also fires on setChecked calls from loadSetting and
	 * onActivityResult, so labels follow those changes too.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		switch (compoundButton.getId()) {
			case R.id.gps_sw:
				mGPS_SettingTxt.setEnabled(checked);
				break;
			case R.id.gps_speed_sw:
				mGPS_SpeedTxt.setEnabled(checked);
				break;
			default:
				break;
		}
	}

	/**
	 * Keeps the old threshold when the field is empty or not an integer. A positive result is
	 * stored, sent and saved; otherwise the field is reset. For example, "0" restores "100" when
	 * 100 was the last value.
	 */
	private void setWarningSpeed() {
		int warning_speed_threshold = mWarningSpeedThreshold;

		if (mSpeedWarning_et.length() > 0) {
			try {
				warning_speed_threshold = Integer.parseInt("" + mSpeedWarning_et.getText());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		if (warning_speed_threshold > 0) {
			mWarningSpeedThreshold = warning_speed_threshold;
			DisplaySpeedWarningCommandPacket hudp = new DisplaySpeedWarningCommandPacket();
			hudp.setSpeedThreshold(mWarningSpeedThreshold);
			if (hudApplication.hudNetworkManager != null)
				hudApplication.hudNetworkManager.sendPacket(hudp);
			saveSetting();
		} else {
			mSpeedWarning_et.setText(String.valueOf(mWarningSpeedThreshold));
		}
	}
	
	/**
	 * Accepts 0.5 to 1.5 inclusive. Both factors are sent together, since one packet carries the
	 * OBD and GPS corrections. The field is rewritten every time, so "1.25" stays, "2" shows a
	 * toast and reverts, and "1" becomes "1.0".
	 */
	private void setOBDSpeedCorr() {
		float obd_speed_correction = mOBDSpeedCorr;

		if (mOBDSpeedCorr_et.length() > 0) {
			try {
				obd_speed_correction = Float.parseFloat("" + mOBDSpeedCorr_et.getText());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (0.5 <= obd_speed_correction && obd_speed_correction <= 1.5) {
			mOBDSpeedCorr = obd_speed_correction;															
			SpeedCorrectionCommandPacket hudp = new SpeedCorrectionCommandPacket();
			hudp.setOBDspeedCorrection(mOBDSpeedCorr);
			hudp.setGPSSpeedCorrection(mGPSSpeedCorr);
			if (hudApplication.hudNetworkManager != null)
				hudApplication.hudNetworkManager.sendPacket(hudp);
			saveSetting();
		} else {
			mToast = Toast.makeText(getApplicationContext(), R.string.speed_correction_error, Toast.LENGTH_SHORT);
			mToast.show();
		}
		mOBDSpeedCorr_et.setText(String.valueOf(mOBDSpeedCorr));
	}

	/**
	 * Same rules as setOBDSpeedCorr, applied to the GPS factor; the packet also resends the
	 * current OBD factor.
	 */
	private void setGPSSpeedCorr() {
		float gps_speed_correction = mGPSSpeedCorr;

		if (mGPSSpeedCorr_et.length() > 0) {
			try {
				gps_speed_correction = Float.parseFloat("" + mGPSSpeedCorr_et.getText());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (0.5 <= gps_speed_correction && gps_speed_correction <= 1.5) {
			mGPSSpeedCorr = gps_speed_correction;
			SpeedCorrectionCommandPacket hudp = new SpeedCorrectionCommandPacket();
			hudp.setOBDspeedCorrection(mOBDSpeedCorr);
			hudp.setGPSSpeedCorrection(mGPSSpeedCorr);
			if (hudApplication.hudNetworkManager != null)
				hudApplication.hudNetworkManager.sendPacket(hudp);
			saveSetting();
		} else {
			mToast = Toast.makeText(getApplicationContext(), R.string.speed_correction_error, Toast.LENGTH_SHORT);
			mToast.show();
		}
		mGPSSpeedCorr_et.setText(String.valueOf(mGPSSpeedCorr));
	}

	/**
	 * The car choice from SelectCarDialog, read by the runnable that builds the registration
	 * packet.
	 */
	private UserInputInfor mUserInputInfo = null;
	
	/**
	 * If OBD-II is not known to be connected, only a connection check is sent. The status event
	 * for "connected" then calls this method again because isOBDRegist is set. Once connected, the
	 * car selection dialog opens.
	 */
	private void setOBDIIRegist() 
	{
		if (hudApplication.hudNetworkManager == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.system_ready), Toast.LENGTH_SHORT).show();
			return;
		}
		isOBDRegist = true;
		boolean isOBDIIConnected = hudApplication.isOBDIIConnected();
		if(isOBDIIConnected != true)
		{
			OBDIICheckConnectCommandPacket obdp = new OBDIICheckConnectCommandPacket();
			hudApplication.hudNetworkManager.sendPacket(obdp);
		}
		else
		{
			SelectCarDialog selectCarDialog = new SelectCarDialog(SpeedControl.this, OBDIIFILEPATH);

			selectCarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					final SelectCarDialog obdDialog = (SelectCarDialog) dialog;

					// Proceeds only when the dialog was confirmed with a selection; a plain
					// dismiss does nothing.
					if (obdDialog != null && obdDialog.bConfirm && obdDialog.getUserInputInfo() != null) 
					{					
						mUserInputInfo = obdDialog.getUserInputInfo();
						Log.i(TAG, "mUserInputInfo:" + mUserInputInfo);
						runOnUiThread(new Runnable() 
						{	
							@Override
							public void run()
							{
								// Becomes false only when both HUD versions equal the server's.
								// For example, HUD "1.0&21" against server "1.0" and "21" sends
								// registration alone; any difference, or no HUD version at all,
								// also starts startOBDIIUpdate.
								boolean isAllDownload = true;

								if(hudApplication.getOBDIIVersion() != null)
								{
									String []obd_version = hudApplication.getOBDIIVersion().split("&");
									Log.e(TAG, "service FW version : "+mHudparser.getObdFwVersion().toString());
									Log.e(TAG, "service DB version : "+mHudparser.getObdDbVersion().toString());
									Log.e(TAG, "FW version : "+obd_version[0]);
									Log.e(TAG, "DB version : "+obd_version[1]);
									if(mHudparser.getObdFwVersion().equals(obd_version[0]) && 
											mHudparser.getObdDbVersion().equals(obd_version[1]))
									{
										isAllDownload = false;
										Log.i(TAG, "only DB update");	
									}								
								}

								// Converts fuel codes 0, 1, 2 and 5 into label text; any other
								// code leaves the label empty.
								String fuelKind = "";
								if(mUserInputInfo.mFuelKind == 0) fuelKind = "휘발유";
								else if(mUserInputInfo.mFuelKind == 1) fuelKind = "경유";
								else if(mUserInputInfo.mFuelKind == 2) fuelKind = "LPG";
								else if(mUserInputInfo.mFuelKind == 5) fuelKind = "전기";

								String infostring = String.format("차량 선택 정보 : %s / %s년식 / %s / %scc / %s / %s / %sKm/L / %s인승 / 전장%smm", 
										mUserInputInfo.mManufacturer, mUserInputInfo.mMadeYear, fuelKind, mUserInputInfo.mDisplacement,mUserInputInfo.mModel,
										mUserInputInfo.mLevel, mUserInputInfo.mFuelConsumeRate, mUserInputInfo.mPerson,mUserInputInfo.mLength);

								{
									// The packet carries the raw fields from UserInputInfor,
									// including the numeric fuel code, not the label.
									OBDIIRegisterCommandPacket obdp = new OBDIIRegisterCommandPacket();
									obdp.setAllDownload(isAllDownload);
									obdp.setManufacturer(mUserInputInfo.mManufacturer);
									obdp.setMadeYear(mUserInputInfo.mMadeYear);
									obdp.setFuelKind(mUserInputInfo.mFuelKind);									
									obdp.setDisplacement(mUserInputInfo.mDisplacement);
									obdp.setModel(mUserInputInfo.mModel);
									obdp.setLevel(mUserInputInfo.mLevel);
									obdp.setFuelConsumeRate(mUserInputInfo.mFuelConsumeRate);
									obdp.setPerson(mUserInputInfo.mPerson);
									obdp.setLength(mUserInputInfo.mLength);
									hudApplication.hudNetworkManager.sendPacket(obdp);
									
									if(isAllDownload == true)
									{
										startOBDIIUpdate();
									}
								}

							}
						});
					}
				}
			});
			selectCarDialog.show();
		}
	}
	/**
	 * mIsUpdateFinish is set on upload success, and mIsUpdate is set when the Wi-Fi link reports
	 * connected. Together they decide whether destroySoftwareUpgrade sends a cancel.
	 */
	private boolean mIsUpdateFinish;
	private boolean mIsUpdate;
	/**
	 * Deletes the files directly inside DOWNLOADDIR, then the directory itself.
	 */
	private void deleteDownloadFile() 
	{
		File dDir = new File(DOWNLOADDIR);
		if (dDir.exists()) 
		{
			File file_list[];
			file_list = dDir.listFiles();
			for (File del_file : file_list) 
			{
				del_file.delete();
			}
			dDir.delete();
		}
	}
	
	private String mHudOtaPath;
	private HudOtaInfo mHudparser;
	/**
	 * Shows a spinner and asks HudOtaInfo for version data. The result arrives as a DOWNLOAD_*
	 * message in mDownloadeHandler, which dismisses the spinner and stores mHudparser's URL.
	 */
	private void checkUpdate()
	{
		mConnectProgress = new ProgressDialog(SpeedControl.this);
		mConnectProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mConnectProgress.setMessage(getResources().getString(R.string.check_version));
		mConnectProgress.show();
		mHudparser = new HudOtaInfo("CYDEVIA-OBDII-BLE", mDownloadeHandler);		
		mHudparser.getHudOtaInfo(DOWNLOADDIR, HUD_OBDII_TEST_PATH,1); //OBD test filepath	
	}
	private long mImageSize;
	/**
	 * The parent and child directories are created one at a time because mkdir creates a single
	 * level.
	 */
	private void startDownload()
	{
		File dir = new File("/sdcard/HUD");
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(DOWNLOADDIR);
		if (!dir.exists()) {
			dir.mkdir();
		}

		mIsDownload = true;
		mDownloadProgress.setVisibility(View.VISIBLE);
		// The task is kept so onBackPressed and onDestroy can cancel it. Only the first argument,
		// the URL, is read by doInBackground.
		mDownThread = new DownloadFileAsync();
		mDownThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mHudOtaPath, "", "1");
	}
	private boolean mIsDownload = false;
	
	private DownloadFileAsync mDownThread = null;
	/**
	 * Downloads the update file in 4096-byte chunks on the thread pool, reports percent progress,
	 * and on normal completion hands the file to ParseOBDImage.
	 */
	public class DownloadFileAsync extends AsyncTask<String, Integer, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... aurl) 
		{
			int count;
			try
			{
				URL url = new URL(aurl[0].toString());
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// Used as the divisor for progress. For example, after 4096 of 40960 bytes the bar
				// shows 10.
				int lenghtOfFile = conexion.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream()); 		
				OutputStream output = new FileOutputStream(DOWNLOADFILEPATH);
				byte data[] = new byte[4096];
				long total = 0;
				while ((count = input.read(data)) != -1)
				{		
					total += count;
					// mIsDownload cleared by back or destroy stops the loop at the next chunk,
					// before that chunk is written.
					if(mIsDownload == false ) break;
					publishProgress((int) (total * 100 / lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			}
			catch (IOException e)
			{
				// An I/O error is only logged. onPostExecute still runs and, while mIsDownload is
				// true, tries to parse whatever was written.
				e.printStackTrace();
			}
			return null;
		}		

		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			mDownloadProgress.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String unused)
		{
			// A cancelled download leaves mIsDownload false, so no parse is started; after
			// cancel(true), AsyncTask also skips onPostExecute.
			if(mIsDownload == true)
			{
				mDownloadProgress.setVisibility(View.INVISIBLE);	
				mIsDownload = false;
				
				ParseOBDImage mParseOBDImage = new ParseOBDImage(mMakeImageHandler);
				mParseOBDImage.makeImage(DOWNLOADFILEPATH);
			}						
		}
	}

	/**
	 * A software update event starts the Wi-Fi Direct transfer. A version event stores the HUD's
	 * "firmware&db" string. Status events move the update and registration flow on.
	 */
	@Override
	public void onPacketReceived(HudPacket packet) {
		if (packet instanceof SoftwareUpdateEventPacket) {
			startWifiDirectSoftwareUpgrade();
		} 
		else if(packet instanceof OBDIIVersionEventPacket)
		{
			hudApplication.setOBDIIVersion(((OBDIIVersionEventPacket) packet).getVersion());
		}
		else if(packet instanceof OBDIIStatusEventPacket)
		{
			OBDIIStatusEventPacket obdEventPacket = (OBDIIStatusEventPacket)packet;
			int ota_status = obdEventPacket.getStatus();
			Log.e(TAG, "obdii status : "+ota_status);
			// Codes from the comments here: 5 finished, 3 firmware failure, 4 DB failure, 2
			// connected, 1 disconnected.
			if(ota_status == 5) // update finished
			{
				Log.e(TAG, "OBDII_STATUS_UPDATE_FINISH");
				destroySoftwareUpgrade();
				mToast = Toast.makeText(getApplicationContext(), "finished OBDII update", Toast.LENGTH_SHORT);
				mToast.show();
				isOBDRegist = false;
			}
			else if(ota_status == 3) // firmware update failed
			{
				Log.e(TAG, "OBDII_STATUS_UPDATE_FW error : "+obdEventPacket.getError());	
				isOBDRegist = false;
			}
			else if(ota_status == 4) // DB update failed
			{
				int obd_error = obdEventPacket.getError();
				Log.e(TAG, "OBDII_STATUS_UPDATE_DB error : "+obd_error);
				// A missing file on the HUD side restarts the full update transfer.
				if(obd_error == OBDII_FILE_NOT_FOUND) // not found file
				{
					startOBDIIUpdate();					
				}
				isOBDRegist = false;
			}
			else if(ota_status == 2) // connected
			{
				Log.e(TAG, "OBDII_STATUS_CONNECTED");				
				hudApplication.setOBDIIConnected(true);
				// Completes a registration that was waiting for the connection; setOBDIIRegist now
				// finds OBD-II connected and opens the car dialog.
				if(isOBDRegist == true)
				{
					setOBDIIRegist();
					isOBDRegist = false;
				}
			}
			else if(ota_status == 1) // disconnected
			{
				Log.e(TAG, "OBDII_STATUS_DISCONNECTED");
				hudApplication.setOBDIIConnected(false);
				
				if(isOBDRegist == true)
				{					
					mToast = Toast.makeText(getApplicationContext(), R.string.request_obd_connect, Toast.LENGTH_SHORT);
					mToast.show();
					isOBDRegist = false;
				}
			}
			
		}

	}
	
	
	//WiFi /////////////////////////////////////////////////////////////////////////////////////////////////////// 
	private Handler mWifiDirectHandler;
	private SoftwareUpgradeWiFiDirect mSoftwareUpgradeWiFiDirect = null;
	/**
	 * Set in startOBDIIUpdate. Its length is sent as the transfer size when the Wi-Fi Direct
	 * upload starts, so startOBDIIUpdate must run first.
	 */
	private File mImageFile;
	
	/**
	 * Passed to WiFiApManager; no message code is handled.
	 */
	private Handler mWifiApHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				default :
					break;
			}
		}
	};
	private WiFiApManager mWifiApManager = null;
	/**
	 * Posted 500 ms after a retry or disconnect event to try the transfer again.
	 */
	private Runnable mWifiDirectConnectTask = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "start Wifi Direct" + hudApplication.getDeviceName());
			startWifiDirectSoftwareUpgrade();
		}
	};
	
	
	/**
	 * If Wi-Fi Direct is connected and has an IP, it creates the upgrade helper once and starts
	 * sending DOWNLOADFILEPATH. Otherwise it restarts the manager, and the next state event
	 * continues the flow in onWifiDirectStateChanged.
	 */
	private void startWifiDirectSoftwareUpgrade() {
		boolean bDeviceConnected = hudApplication.wifiDirectManager.getWiFiDirectConnect();

		if (bDeviceConnected == true) 
		{
			String ipString = hudApplication.wifiDirectManager.getWiFiDirectIP();
			if (mSoftwareUpgradeWiFiDirect == null && ipString != null) {
				mSoftwareUpgradeWiFiDirect = new SoftwareUpgradeWiFiDirect(this, mUpgradeHandler);
			}
			hudApplication.setDownload(true);
			if (ipString != null) {
				mSoftwareUpgradeWiFiDirect.startSoftwareUpgrade(DOWNLOADFILEPATH, mImageFile.length(),
						hudApplication.wifiDirectManager.getWiFiDirectIP());
			}
		} 
		else 
		{
			hudApplication.wifiDirectManager.stopWifiDirectManager();
			hudApplication.wifiDirectManager.startWifiDirectManager(hudApplication.getDeviceName());
		}
	}
	/**
	 * Event 0 starts the transfer when an IP is known; otherwise it schedules a retry. Events 1
	 * and 2 stop the manager and schedule a retry. removeCallbacks before postDelayed keeps at
	 * most one pending retry.
	 */
	@Override
	public void onWifiDirectStateChanged(int event) {
		switch (event) {
			case 0 : // connected
				mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
				Log.i(TAG, "WIFIDIRECT CONNECT");
				if (hudApplication.wifiDirectManager.getWiFiDirectIP() != null) 
				{
					if (mSoftwareUpgradeWiFiDirect ==null) 
					{
						mSoftwareUpgradeWiFiDirect = new SoftwareUpgradeWiFiDirect(this, mUpgradeHandler);
					}
					hudApplication.setDownload(true);
					mSoftwareUpgradeWiFiDirect.startSoftwareUpgrade(DOWNLOADFILEPATH, mImageFile.length(),
							hudApplication.wifiDirectManager.getWiFiDirectIP());
					
				} 
				else 
				{
					Log.i(TAG, "WIFIDIRECT REQUEST CONNECT");
					hudApplication.wifiDirectManager.stopWifiDirectManager();
					mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
					mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
				}
				break;

			case 1 : // retry
				Log.i(TAG, "WIFIDIRECT_RETRY");
				mToast = Toast.makeText(getApplicationContext(), "reconnect wifiDirect", Toast.LENGTH_SHORT);
				mToast.show();
				hudApplication.wifiDirectManager.stopWifiDirectManager();
				mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
				mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
				break;
			case 2 : // disconnected
				Log.i(TAG, "WIFIDIRECT_DISCONNECT");

				hudApplication.wifiDirectManager.stopWifiDirectManager();
				mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
				mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
				break;
			default :
				break;
		}
	}
	/**
	 * Sequence for an OBD-II update: record the file size, leave full screen, turn off the Wi-Fi
	 * access point, send mode 0, then request the update with size and type 1. After that it
	 * prepares Wi-Fi Direct and listens for its state; the HUD's SoftwareUpdateEventPacket
	 * triggers the actual upload.
	 */
	private void startOBDIIUpdate()
	{										
		mImageFile = new File(DOWNLOADFILEPATH);
		mDownloadProgress.setProgress(0);
		mImageSize = mImageFile.length();

		FullScreenCommandPacket obdp = new FullScreenCommandPacket();
		obdp.setFullScreen(false);
		hudApplication.hudNetworkManager.sendPacket(obdp);
		
		mWifiApManager = new WiFiApManager(getApplicationContext(), mWifiApHandler);
		mWifiApManager.setWifiApEnabled(false);

		CydeviaModeCommandPacket kp = new CydeviaModeCommandPacket();
		kp.setMode(0);
		hudApplication.hudNetworkManager.sendPacket(kp);

		SoftwareUpdateCommandPacket hudp = new SoftwareUpdateCommandPacket();
		hudp.setSize(mImageSize);
		hudp.setType(1);
		hudApplication.hudNetworkManager.sendPacket(hudp);

		// Reuses the dialog created by checkUpdate to show the copy message until mUpgradeHandler
		// dismisses it.
		mConnectProgress.setMessage(getString(R.string.copy_file));
		mConnectProgress.show();
		hudApplication.wifiDirectManager.initialize(this);
		hudApplication.wifiDirectManager.ensureWifiEnable();
		hudApplication.wifiDirectManager.setOverlayOnWifiDirectStateChangeListener(this);
	}
	
	/**
	 * Stops and drops the upgrade helper. It sends a cancel only when a transfer started and did
	 * not finish, then clears mIsUpdate so repeated calls send no further cancels.
	 */
	private void destroySoftwareUpgrade() {
		if (mSoftwareUpgradeWiFiDirect != null) {
			mSoftwareUpgradeWiFiDirect.stopSoftwareUpgrade();
			mSoftwareUpgradeWiFiDirect = null;
		}
		Log.d(TAG, "destroySoftwareUpgrade");

		if (mIsUpdate == true && mIsUpdateFinish == false) {
			SoftwareUpdateCancelCommandPacket hudp = new SoftwareUpdateCancelCommandPacket();
			hudApplication.hudNetworkManager.sendPacket(hudp);
		}
		
		mIsUpdate = false;
	}
}
