/*
 * Shows a settings screen that edits the Wi-Fi mode settings (enable switch, network name,
 * password, security type) and the HUD brightness (auto switch, manual seek bar). onCreate builds
 * the views, fills them from the application's shared preferences, and then enables or disables
 * the brightness controls to match. saveSetting writes every field back through the application's
 * shared editor when a switch is tapped, when the security dialog is confirmed and in onDestroy.
 * Brightness changes are also sent to the HUD as command packets through the application's network
 * manager. mSecurity is an index into securityItems and is shared by the dialog, the button label
 * and the Wi-Fi checks.
 */
package com.cydevia.hudcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydevia.network.packet.command.BrightnessModeCommandPacket;
import com.cydevia.network.packet.command.ManualBrightnessCommandPacket;

public class HudHiddenMenu extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	protected static final String TAG = "hud HudGuide";
	/**
	 * These three values are positions in securityItems; any value above SECURITY_OPEN means a
	 * password is required.
	 */
	private final static int SECURITY_OPEN = 0;
	private final static int SECURITY_WPA = 1;
	private final static int SECURITY_WPA2 = 2;
	
	/**
	 * Ranges over 0 to 2; loadSetting sets it from preferences and the dialog changes it.
	 */
	private int mSecurity;
	private HudApplication hudApplication = null;
	private ToggleButton mWifiEnableSW;
	private EditText mSsid;
	private EditText mPassword;
	private Button mbSecurity_btn;
	private Button mbBack_btn;
	
	private RelativeLayout mAutoBrightnessLayout;
	private ToggleButton  msAuto_brightness_sw;
	private TextView mAuto_brightnessTxt;
	private TextView mManualBrightnessTxt;
	private SeekBar mManualBrightnessSeekbar;
	
	/**
	 * The order must match the SECURITY_ constants, because the button label is
	 * securityItems[mSecurity].
	 */
	final String[] securityItems = new String[] {"Open", "WPA PSK", "WPA2 PSK" };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		hudApplication = (HudApplication)getApplication();
		overridePendingTransition(0, 0);
		
		// initView has to run first, since loadSetting writes into the views it finds.
		// displayBrightness comes after loadSetting, so the enabled states follow the stored auto
		// flag.
		initView();
		
		loadSetting();
		
		displayBrightness();
	}
	
	
	
	
	@Override
	protected void onDestroy() {
		// The same check as enableWifi runs before the final save while the switch is on. A missing
		// SSID, or a missing password when security is not open, unchecks the switch, so the stored
		// enable flag ends up false.
		if( mSecurity > SECURITY_OPEN ){
			if( mWifiEnableSW.isChecked() && (mSsid.length() <= 0 || mPassword.length() <= 0) ){
				mWifiEnableSW.setChecked(false);
				
				Toast.makeText(getApplicationContext(), R.string.wifi_content, Toast.LENGTH_SHORT).show();
			}
		}
		else{
			if( mWifiEnableSW.isChecked() && mSsid.length() <= 0 ){
				mWifiEnableSW.setChecked(false);
				
				Toast.makeText(getApplicationContext(), R.string.wifi_insert_name, Toast.LENGTH_SHORT).show();
			}
		}
		
		
		// Saving after the check makes the stored enable flag match the switch; it runs before
		// super.onDestroy while the views are still in use.
		saveSetting();
		super.onDestroy();
	}




	@Override
	public void onClick(View v) {
		
		Intent settingActivity = null;
		switch (v.getId()) {
		// A toggle button flips its state before the click listener runs, so isChecked here is the
		// new state.
		case R.id.wifi_enable_sw:
			if( mWifiEnableSW.isChecked() ){
				enableWifi();
			}
			else{
				// Turning Wi-Fi off needs no validation, so the fields are only persisted.
				saveSetting();
			}
			
			break;
		case R.id.hidden_security_btn:
			DialogSingleChoice();
			break;
			
		case R.id.hidden_auto_brightness_sw:
			// The new mode goes to the HUD first, then the manual controls are enabled or
			// disabled, and then all fields are saved.
			setAutoBrightness(msAuto_brightness_sw.isChecked());
			displayBrightness();
			saveSetting();
			break;
			
		case R.id.hidden_back_btn:
			finish();
			break;
			
			
		case R.id.hidden_bright_sound_btn:
			// As on the guide screen, this screen finishes so that backing out of the target does
			// not return here.
			finish();
			settingActivity = new Intent(this, BrightnessControl.class);
			startActivity(settingActivity);
			break;
			
		case R.id.hidden_software_upgrade_btn:
			finish();
			settingActivity = new Intent(this, SoftwareUpdateActivity.class);
			startActivity(settingActivity);
			break;
			
		case R.id.hidden_key_stone_btn:
			finish();
			settingActivity = new Intent(this, KeyStoneControl.class);
			startActivity(settingActivity);
			break;
			
		case R.id.hidden_notification_btn:
			finish();
			settingActivity = new Intent(this, NotificationControl.class);
			startActivity(settingActivity);
			break;
			
		case R.id.hidden_obd2_btn:
			finish();
			settingActivity = new Intent(this, SpeedControl.class);
			startActivity(settingActivity);
			break;
			
		default:
			break;
		}
	}

	
	private void initView() {
		setContentView(R.layout.activity_hidden_menu);

		mbBack_btn = (Button) findViewById(R.id.hidden_back_btn);
		mbBack_btn.setOnClickListener(this);
		
		mWifiEnableSW = (ToggleButton)findViewById(R.id.wifi_enable_sw);
		// A click listener rather than a checked-change listener means loadSetting's setChecked
		// does not trigger enableWifi.
		mWifiEnableSW.setOnClickListener(this);
		
		mSsid = (EditText)findViewById(R.id.hidden_ssid_etx);
		mPassword = (EditText)findViewById(R.id.hidden_password_etx);
		
		mbSecurity_btn = (Button) findViewById(R.id.hidden_security_btn);
		mbSecurity_btn.setOnClickListener(this);
		
		
		mAutoBrightnessLayout = (RelativeLayout)findViewById(R.id.hidden_auto_bright_layout);
		mAuto_brightnessTxt = (TextView)findViewById(R.id.hidden_auto_brightness_txt);
		msAuto_brightness_sw = (ToggleButton)findViewById(R.id.hidden_auto_brightness_sw);
		msAuto_brightness_sw.setOnClickListener(this);
		
		mManualBrightnessTxt = (TextView)findViewById(R.id.hidden_manual_brightness_txt);
		mManualBrightnessSeekbar = (SeekBar)findViewById(R.id.hidden_manual_brightness_seekbar);
		// loadSetting's setProgress also reaches onProgressChanged, where the fromUser flag keeps
		// it from sending a packet.
		mManualBrightnessSeekbar.setOnSeekBarChangeListener(this);
		
		((Button)findViewById(R.id.hidden_bright_sound_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.hidden_notification_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.hidden_obd2_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.hidden_software_upgrade_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.hidden_key_stone_btn)).setOnClickListener(this);
	}
	
	private void loadSetting(){
		SharedPreferences prefs = hudApplication.settings;
		
		// Only a stored true changes the switch; otherwise it keeps its layout state.
		if( prefs.getBoolean("cydevia_wifi_mode_enable_pref", false) == true ){
			mWifiEnableSW.setChecked(true);
		}
		
		// A missing value comes back as null, which the text field shows as empty.
		String temp = prefs.getString("cydevia_wifi_mode_ssid_pref", null);
		mSsid.setText(temp);
		
		temp = prefs.getString("cydevia_wifi_mode_password_pref", null);
		mPassword.setText(temp);
		
		// Defaults to the WPA2 index 2, and the stored number is used directly as an index into
		// securityItems.
		mSecurity = prefs.getInt("cydevia_wifi_mode_security_pref", SECURITY_WPA2);
		mbSecurity_btn.setText(securityItems[mSecurity]);
		
		msAuto_brightness_sw.setChecked(prefs.getBoolean("brightness_auto_pref", true));
		// The fallback is the seek bar's current progress, so with no stored value the layout's
		// value stays.
		mManualBrightnessSeekbar.setProgress(prefs.getInt("brightness_manual_pref", mManualBrightnessSeekbar.getProgress()));
	}
	
	private void saveSetting(){
		// Every field is written on each call, so saving from any one action also stores whatever
		// is currently typed in the name and password fields.
		SharedPreferences.Editor editor = hudApplication.editor; 

		editor.putBoolean("cydevia_wifi_mode_enable_pref", mWifiEnableSW.isChecked());
		editor.putString("cydevia_wifi_mode_ssid_pref", mSsid.getText().toString());
		editor.putString("cydevia_wifi_mode_password_pref", mPassword.getText().toString());
		editor.putInt("cydevia_wifi_mode_security_pref", mSecurity);
		
		editor.putBoolean("brightness_auto_pref", msAuto_brightness_sw.isChecked());
		editor.putInt("brightness_manual_pref", mManualBrightnessSeekbar.getProgress());
		
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * WPA and WPA2 need both a name and a password, open needs only a name. For example, security
	 * 2 with name "car" and an empty password unchecks the switch, shows the toast and then saves
	 * the flag as false. The save runs whether or not the check passed.
	 */
	private void enableWifi(){
		
		// Only the lengths of the name and password are logged, not their text.
		Log.e(TAG, "mSsid : "+mSsid.length()+", mPassword : "+mPassword.length()+", mSecurity : "+mSecurity);
		if( mSecurity > SECURITY_OPEN ){
			if( mSsid.length() <= 0 || mPassword.length() <= 0 ){
				mWifiEnableSW.setChecked(false);
				
				Toast.makeText(getApplicationContext(), R.string.wifi_content, Toast.LENGTH_SHORT).show();
			}
		}
		else{
			if( mSsid.length() <= 0 ){
				mWifiEnableSW.setChecked(false);
				
				Toast.makeText(getApplicationContext(), R.string.wifi_insert_name, Toast.LENGTH_SHORT).show();
			}
		}
		
		
		saveSetting();
	}
	private void DialogSingleChoice(){
		 AlertDialog.Builder ad = new AlertDialog.Builder(this) ;
		 ad.setTitle("Security");       // 제목 설정
		
		// mSecurity changes on each tap. OK only persists it and relabels the button; back or an
		// outside tap puts the previous value back.
		final int previousSecurity = mSecurity;
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		     public void onCancel(DialogInterface dialog) {
		    	 mSecurity = previousSecurity;
		     }
		 });
		// The current index is preselected, and each tap writes mSecurity at once, before the user
		// confirms.
		ad.setSingleChoiceItems(securityItems, mSecurity, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		    	 mSecurity = which;
		     }
		 });
		
		     // 확인 버튼 설정
		     ad.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
		
		         public void onClick(DialogInterface dialog, int which) {
		        	 // Saves all fields, not only the security index, and then relabels the button
		        	 // with the chosen entry.
		        	 saveSetting();
		        	 
		        	 mbSecurity_btn.setText(securityItems[mSecurity]);
		         }
		     });
		     
		// Alert 실행
		ad.show();
	}
	
	/**
	 * Auto on enables the auto label and disables the manual label and seek bar; auto off reverses
	 * all three.
	 */
	private void displayBrightness(){
		if( msAuto_brightness_sw.isChecked() ){
			mAuto_brightnessTxt.setEnabled(true);
			mManualBrightnessTxt.setEnabled(false);
			mManualBrightnessSeekbar.setEnabled(false);
		}
		else{
			mAuto_brightnessTxt.setEnabled(false);
			mManualBrightnessTxt.setEnabled(true);
			mManualBrightnessSeekbar.setEnabled(true);
		}
	}
	
	/**
	 * Called on each user change of the seek bar, so a drag stores the value and sends one packet
	 * per progress step.
	 */
	private void setManualBrightness(int brightness){
		SharedPreferences.Editor editor = hudApplication.editor; 
		
		editor.putInt("brightness_manual_pref", brightness);
		
		editor.commit();
		
		ManualBrightnessCommandPacket command = new ManualBrightnessCommandPacket();
		command.setBrightness(brightness);
		hudApplication.hudNetworkManager.sendPacket(command);
	}
	
	/**
	 * Only sends the mode; the caller persists it through saveSetting.
	 */
	private void setAutoBrightness(boolean mode){
		
		BrightnessModeCommandPacket command = new BrightnessModeCommandPacket();
		command.setAutoMode(mode);
		hudApplication.hudNetworkManager.sendPacket(command);
		
	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made in code, such as the setProgress in loadSetting, arrive with fromUser false
		// and are ignored here.
		if( fromUser == true ){
			int id = seekBar.getId();
			
			if( id == R.id.hidden_manual_brightness_seekbar ){
				setManualBrightness(progress);
			}
		}
	}
	/**
	 * Nothing happens at the start or end of a drag, since each progress change is already
	 * handled.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
