/*
 * Screen for HUD display brightness and phone media volume, plus a dialog for choosing the HUD's
 * Bluetooth sound device. Each switch or slider the user moves is written to the shared
 * preferences held by HudApplication and sent to the HUD as a command packet through its
 * HudNetworkManager. onCreate restores the widgets from those preferences, and onStop writes them
 * all back. The Bluetooth part runs as an AsyncTask: its background thread first waits for the
 * HUD's device list, then sends the packets that the dialog's handlers and the packet listener
 * queue, until the dialog is cancelled. The remaining buttons finish this screen and open sibling
 * settings screens.
 */
package com.cydevia.hudcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydevia.drawable.ProgressDrawable;
import com.cydevia.network.HudNetworkManager;
import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.BluetoothConnectionCommandPacket;
import com.cydevia.network.packet.command.BluetoothDeviceListCommandPacket;
import com.cydevia.network.packet.command.BluetoothEnableCommandPacket;
import com.cydevia.network.packet.command.BluetoothScanCommandPacket;
import com.cydevia.network.packet.command.BrightnessModeCommandPacket;
import com.cydevia.network.packet.command.DayTimeBrightnessCommandPacket;
import com.cydevia.network.packet.command.DisplayBrightnessCommandPacket;
import com.cydevia.network.packet.command.CydeviaCastMinBrightnessCommandPacket;
import com.cydevia.network.packet.command.ManualBrightnessCommandPacket;
import com.cydevia.network.packet.command.MinBrightnessCommandPacket;
import com.cydevia.network.packet.command.NightTimeBrightnessCommandPacket;
import com.cydevia.network.packet.command.SoftMinBrightnessCommandPacket;
import com.cydevia.network.packet.event.BluetoothConnectionEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceFoundEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceListEventPacket;
import com.cydevia.network.packet.event.BluetoothSoundDevice;
import com.cydevia.network.packet.event.BluetoothStatusEventPacket;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Listens to its own buttons and sliders; every registered view is routed through onClick or
 * onProgressChanged, which pick the action by view id.
 */
public class BrightnessControl extends Activity implements
View.OnClickListener,
SeekBar.OnSeekBarChangeListener {
	protected static final String TAG = "hud BrightnessControl";

	/**
	 * Supplies the shared preferences, their editor and the network manager used by every setter;
	 * it is set in onCreate before any view is built.
	 */
	private HudApplication hudApplication = null;

	private Button mbBack_btn;
	private ToggleButton mBrightnessEnableSW;
	private TextView mBrightnessEnableTxt;
	private RelativeLayout mAutoBrightnessLayout;
	private TextView mAuto_brightnessTxt;
	private ToggleButton msAuto_brightness_sw;

	private TextView mDaytimeTxt;
	private SeekBar msDaytime_seekbar;

	private TextView mNighttimeTxt;
	private SeekBar msNighttime_seekbar;

	private TextView mManualBrightnessTxt;
	private SeekBar mManualBrightnessSeekbar;

	private TextView mMinBrightnessTxt;
	private SeekBar mMinBrightnessSeekbar;

	private TextView mSoftBriTxt;
	private SeekBar msSoftBriSeekbar;
	private TextView mCydeviaCastBriTxt;
	private SeekBar msCydeviaCastBriSeekbar;

	private SeekBar mSound_seekbar;

	private Button mBt_Sound_btn;
	
	/**
	 * Obtained in initView; onResume and setSound both read the music stream through it, so
	 * initView must run before either.
	 */
	private AudioManager mAM = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hudApplication = (HudApplication)getApplication();
		overridePendingTransition(0, 0);
		// loadSetting must follow initView, which looks up the widgets it fills, and
		// displayBrightness must follow loadSetting so the enabled states match the restored
		// switch positions.
		initView();
		// Restoring slider positions fires onProgressChanged with fromUser false, so nothing is
		// sent to the HUD or saved again here.
		loadSetting();
		displayBrightness();
	}

	@Override
	protected void onStop() {
		// Persists the current widget state whenever the screen leaves view, including after a
		// navigation button calls finish().
		saveSetting();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Syncs the volume slider with the system music volume as a 0 to 100 percentage using
		// integer division, e.g. current 7 of max 15 gives 700/15 = 46.
		int iMax = mAM.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
		int iCurrent = mAM.getStreamVolume (AudioManager.STREAM_MUSIC);
		int p = iCurrent*100/iMax;
		mSound_seekbar.setProgress(p);
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		Intent i = null;
		// Ids with no case fall to default and do nothing.
		switch (view.getId()) {
		case R.id.brightness_back_btn:
			finish();
			break;
		case R.id.brightness_enable_sw:
			// Sends the change first, then refreshes which controls are enabled, then persists, so
			// the stored preference matches what the HUD was told.
			setDisplayBrightness(mBrightnessEnableSW.isChecked());
			displayBrightness();
			saveSetting();
			break;
		case R.id.auto_brightness_sw:
			setAutoBrightness(msAuto_brightness_sw.isChecked());
			displayBrightness();
			saveSetting();
			break;
		case R.id.bt_sound_btn:
			// On the pool, since the task's send loop lasts until its dialog is cancelled.
			new BluetoothConnectionTask(BrightnessControl.this, hudApplication.hudNetworkManager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		// Each navigation button finishes this activity before starting the next, so the screens
		// replace one another instead of stacking; onStop still saves the settings.
		case R.id.bright_obd2_btn:
			finish();
			i = new Intent(BrightnessControl.this, SpeedControl.class);
			startActivity(i);
			break;
		case R.id.bright_key_stone_btn:
			finish();
			i = new Intent(BrightnessControl.this, KeyStoneControl.class);
			startActivity(i);
			break;
		case R.id.bright_notification_btn:
			finish();
			i = new Intent(BrightnessControl.this, NotificationControl.class);
			startActivity(i);
			break;
		case R.id.bright_software_upgrade_btn:
			finish();
			i = new Intent(BrightnessControl.this, SoftwareUpdateActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags act; programmatic setProgress calls from loadSetting and onResume pass
		// fromUser false and are ignored.
		if (fromUser == true) {
			Log.e(TAG, "progress : " + progress);
			if (seekBar.getId() == R.id.daytime_seekbar) {
				setDaytimeBrightness(progress);
			} else if (seekBar.getId() == R.id.nighttime_seekbar) {
				setNightBrightness(progress);
			} else if (seekBar.getId() == R.id.min_bright_seekbar){
				setAutoMinBrightness(progress);
			} else if (seekBar.getId() == R.id.manual_brightness_seekbar) {
				setManualBrightness(progress);
			} else if (seekBar.getId() == R.id.kiviccast_min_brightness_seekbar) {
				setCydeviaCastBrightness(progress);
			} else if (seekBar.getId() == R.id.soft_min_brightness_seekbar) {
				setSoftBrightness(progress);
			} else {
				// The only other slider registered in initView is the sound slider, so every
				// remaining id is treated as a volume percentage.
				setSound(progress);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Looks up every widget, registers this activity as its listener, and then adjusts visibility
	 * when a HUD version is known.
	 */
	private void initView() {
		setContentView(R.layout.activity_hud_brightness_control);

		mbBack_btn = (Button) findViewById(R.id.brightness_back_btn);
		mbBack_btn.setOnClickListener(this);
		mBrightnessEnableTxt = (TextView) findViewById(R.id.brightness_enable_txt);
		mBrightnessEnableSW = (ToggleButton) findViewById(R.id.brightness_enable_sw);
		mBrightnessEnableSW.setOnClickListener(this);
		mAutoBrightnessLayout = (RelativeLayout)findViewById(R.id.auto_bright_layout);
		mAuto_brightnessTxt = (TextView) findViewById(R.id.auto_brightness_txt);
		msAuto_brightness_sw = (ToggleButton) findViewById(R.id.auto_brightness_sw);
		msAuto_brightness_sw.setOnClickListener(this);

		mDaytimeTxt = (TextView) findViewById(R.id.daytime_txt);
		msDaytime_seekbar = (SeekBar) findViewById(R.id.daytime_seekbar);
		msDaytime_seekbar.setOnSeekBarChangeListener(this);

		mNighttimeTxt =  (TextView) findViewById(R.id.nighttime_txt);
		msNighttime_seekbar = (SeekBar) findViewById(R.id.nighttime_seekbar);
		msNighttime_seekbar.setOnSeekBarChangeListener(this);

		mManualBrightnessTxt = (TextView) findViewById(R.id.manual_brightness_txt);
		mManualBrightnessSeekbar = (SeekBar) findViewById(R.id.manual_brightness_seekbar);
		mManualBrightnessSeekbar.setOnSeekBarChangeListener(this);

		mMinBrightnessTxt = (TextView) findViewById(R.id.min_bright_txt);
		mMinBrightnessSeekbar = (SeekBar) findViewById(R.id.min_bright_seekbar);
		mMinBrightnessSeekbar.setOnSeekBarChangeListener(this);
		
		mSoftBriTxt = (TextView) findViewById(R.id.soft_min_brightness_txt);
		msSoftBriSeekbar = (SeekBar) findViewById(R.id.soft_min_brightness_seekbar);
		msSoftBriSeekbar.setOnSeekBarChangeListener(this);
		mCydeviaCastBriTxt = (TextView) findViewById(R.id.kiviccast_min_brightness_txt);
		msCydeviaCastBriSeekbar = (SeekBar) findViewById(R.id.kiviccast_min_brightness_seekbar);
		msCydeviaCastBriSeekbar.setOnSeekBarChangeListener(this);

		mSound_seekbar = (SeekBar) findViewById(R.id.sound_seekbar);
		mSound_seekbar.setOnSeekBarChangeListener(this);

		mBt_Sound_btn = (Button) findViewById(R.id.bt_sound_btn);
		mBt_Sound_btn.setOnClickListener(this);
		
				

		Button bt = null;
		bt = (Button) findViewById(R.id.bright_bright_sound_btn);
		bt.setOnClickListener(this);
		bt = (Button) findViewById(R.id.bright_notification_btn);
		bt.setOnClickListener(this);
		bt = (Button) findViewById(R.id.bright_obd2_btn);
		bt.setOnClickListener(this);
		bt = (Button) findViewById(R.id.bright_key_stone_btn);
		bt.setOnClickListener(this);
		bt = (Button) findViewById(R.id.bright_software_upgrade_btn);
		bt.setOnClickListener(this);
		
		mAM = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		
		// Only the presence of a version is checked here: when one exists, the minimum, soft and
		// cast sliders are shown, and the auto switch row and the day and night sliders are
		// hidden.
		if(hudApplication.getHudVersion() != null){
			String ver = hudApplication.getHudVersion();
			String[] versionString = ver.split("&");
			mMinBrightnessTxt.setVisibility(View.VISIBLE);
			mMinBrightnessSeekbar.setVisibility(View.VISIBLE);
			mSoftBriTxt.setVisibility(View.VISIBLE);
			msSoftBriSeekbar.setVisibility(View.VISIBLE);
			mCydeviaCastBriTxt.setVisibility(View.VISIBLE);
			msCydeviaCastBriSeekbar.setVisibility(View.VISIBLE);
			mAutoBrightnessLayout.setVisibility(View.GONE);
		 	mDaytimeTxt.setVisibility(View.GONE);
		 	msDaytime_seekbar.setVisibility(View.GONE);
		 	mNighttimeTxt.setVisibility(View.GONE);
		 	msNighttime_seekbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Derives each control's enabled state from the two switches. Master off disables every
	 * brightness control except the master switch itself, so it can be turned back on. Master on
	 * with auto disables the day, night and manual controls, and master on without auto enables
	 * them. The minimum, soft and cast sliders are left untouched in every case.
	 */
	private void displayBrightness() {
		if (mBrightnessEnableSW.isChecked() == false) {
			mBrightnessEnableTxt.setEnabled(false);
			mAuto_brightnessTxt.setEnabled(false);
			mDaytimeTxt.setEnabled(false);
			mNighttimeTxt.setEnabled(false);
			mManualBrightnessTxt.setEnabled(false);
			msAuto_brightness_sw.setEnabled(false);
			msDaytime_seekbar.setEnabled(false);
			mManualBrightnessSeekbar.setEnabled(false);
			msNighttime_seekbar.setEnabled(false);
		} else {	
			mBrightnessEnableTxt.setEnabled(true);
			msAuto_brightness_sw.setEnabled(true);
			if (msAuto_brightness_sw.isChecked() == true) {
				mAuto_brightnessTxt.setEnabled(true);
				mDaytimeTxt.setEnabled(false);
				mNighttimeTxt.setEnabled(false);
				mManualBrightnessTxt.setEnabled(false);
				msDaytime_seekbar.setEnabled(false);
				msNighttime_seekbar.setEnabled(false);
				mManualBrightnessSeekbar.setEnabled(false);
			} else {
				mAuto_brightnessTxt.setEnabled(false);
				mDaytimeTxt.setEnabled(true);
				mNighttimeTxt.setEnabled(true);
				mManualBrightnessTxt.setEnabled(true);
				msDaytime_seekbar.setEnabled(true);
				msNighttime_seekbar.setEnabled(true);
				mManualBrightnessSeekbar.setEnabled(true);
			}
		}
	}

	private void loadSetting() {
		SharedPreferences settings = hudApplication.settings;
		/**
		 * brightness control
		 */
		mBrightnessEnableSW.setChecked(settings.getBoolean("brightness_enable_pref", true));
		msAuto_brightness_sw.setChecked(settings.getBoolean("brightness_auto_pref", true));
		// Day, night and manual sliders fall back to their current layout position when no value
		// is stored.
		msDaytime_seekbar.setProgress(settings.getInt("brightness_daytime_pref", msDaytime_seekbar.getProgress()));
		msNighttime_seekbar.setProgress(settings.getInt("brightness_nighttime_pref", msNighttime_seekbar.getProgress()));
		mManualBrightnessSeekbar.setProgress(settings.getInt("brightness_manual_pref", mManualBrightnessSeekbar.getProgress()));
		
		// The minimum is stored as an absolute level offset by 51, while the slider shows the
		// offset: stored 51 maps to progress 0 and stored 151 to progress 100. When absent it
		// defaults to 51, which is progress 0.
		int minBrightness = settings.getInt(
				"brightness_auto_brightness_min_pref", 51);
		mMinBrightnessSeekbar.setProgress(minBrightness - 51);
		// Cast and soft minimums are stored as raw slider progress and default to 100.
		msCydeviaCastBriSeekbar.setProgress(settings.getInt("brightness_auto_kiviccast_brightness_min_pref", 100));
		msSoftBriSeekbar.setProgress(settings.getInt("brightness_soft_brightness_min_pref", 100));
		
	}

	/**
	 * Mirrors loadSetting and adds 51 back to the minimum slider's progress; commit writes
	 * synchronously, so the values are stored before the activity stops.
	 */
	private void saveSetting() {
		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putBoolean("brightness_enable_pref",	mBrightnessEnableSW.isChecked());
		editor.putBoolean("brightness_auto_pref", msAuto_brightness_sw.isChecked());
		editor.putInt("brightness_daytime_pref", msDaytime_seekbar.getProgress());
		editor.putInt("brightness_nighttime_pref", msNighttime_seekbar.getProgress());
		editor.putInt("brightness_manual_pref", mManualBrightnessSeekbar.getProgress());
		editor.putInt("brightness_auto_brightness_min_pref", 51 + mMinBrightnessSeekbar.getProgress());
		editor.putInt("brightness_auto_kiviccast_brightness_min_pref", msCydeviaCastBriSeekbar.getProgress());
		editor.putInt("brightness_soft_brightness_min_pref", msSoftBriSeekbar.getProgress());
		editor.commit();
	}

	/**
	 * Sends only the backlight on/off state; the switch position itself is persisted by
	 * saveSetting.
	 */
	private void setDisplayBrightness(boolean enable) {
		DisplayBrightnessCommandPacket pkt = new DisplayBrightnessCommandPacket();
		pkt.setBacklightEnabled(enable);
		hudApplication.hudNetworkManager.sendPacket(pkt);
	}

	private void setAutoBrightness(boolean enable) {
		BrightnessModeCommandPacket pkt = new BrightnessModeCommandPacket();
		pkt.setAutoMode(enable);
		hudApplication.hudNetworkManager.sendPacket(pkt);
	}

	/**
	 * Runs on every drag step, so each step commits one preference and sends one packet. It stores
	 * the raw progress but sends it shifted by 51, e.g. progress 0 sends 51 and progress 100 sends
	 * 151, so the stored value stays in slider units.
	 */
	private void setDaytimeBrightness(int daytimeBrightness) {
		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putInt("brightness_daytime_pref", daytimeBrightness);
		editor.commit();

		DayTimeBrightnessCommandPacket pkt = new DayTimeBrightnessCommandPacket();
		pkt.setBrightness(daytimeBrightness + 51);
		hudApplication.hudNetworkManager.sendPacket(pkt);
	}

	private void setNightBrightness(int nightBrightness) {
		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putInt("brightness_nighttime_pref", nightBrightness);
		editor.commit();

		NightTimeBrightnessCommandPacket pkt = new NightTimeBrightnessCommandPacket();
		pkt.setBrightness(nightBrightness + 51);
		hudApplication.hudNetworkManager.sendPacket(pkt);
	}

	/**
	 * Unlike the day and night levels, the manual level is sent without the 51 shift.
	 */
	private void setManualBrightness(int manualBrightness) {
		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putInt("brightness_manual_pref", manualBrightness);
		editor.commit();

		ManualBrightnessCommandPacket pkt = new ManualBrightnessCommandPacket();
		pkt.setBrightness(manualBrightness);
		hudApplication.hudNetworkManager.sendPacket(pkt);
	}

	/**
	 * Here both the stored and the sent value carry the 51 offset, which is why loadSetting and
	 * saveSetting subtract and add 51 for this key only.
	 */
	private void setAutoMinBrightness(int autoministBrightness) {
		int autoMinBrightness = 51 + autoministBrightness;
		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putInt("brightness_auto_brightness_min_pref", autoMinBrightness);
		editor.commit();

		MinBrightnessCommandPacket pkt = new MinBrightnessCommandPacket();
		pkt.setBrightness(autoMinBrightness);
		pkt.setShowSetting(true);
		hudApplication.hudNetworkManager.sendPacket(pkt);
	}
	
	/**
	 * Stores raw progress but sends progress minus the slider's maximum, so the sent value runs
	 * from minus the maximum up to 0; with a maximum of 100, progress 70 sends -30 and a full
	 * slider sends 0.
	 */
	private void setCydeviaCastBrightness(int cydeviaCastBrightness) {
		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putInt("brightness_auto_kiviccast_brightness_min_pref", cydeviaCastBrightness);
		editor.commit();
		
		CydeviaCastMinBrightnessCommandPacket pkt = new CydeviaCastMinBrightnessCommandPacket();
		pkt.setBrightness(cydeviaCastBrightness - msCydeviaCastBriSeekbar.getMax());
		pkt.setShowSetting(true);
		hudApplication.hudNetworkManager.sendPacket(pkt);
	}
	
	/**
	 * Stored and sent unshifted, in slider units.
	 */
	private void setSoftBrightness(int softBrightness) {
		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putInt("brightness_soft_brightness_min_pref", softBrightness);
		editor.commit();

		Log.e(TAG, "000000000 softBrightness : " + softBrightness);
		SoftMinBrightnessCommandPacket pkt = new SoftMinBrightnessCommandPacket();
		
		pkt.setBrightness(softBrightness);
		pkt.setShowSetting(true);
		hudApplication.hudNetworkManager.sendPacket(pkt);
	}
	
	/**
	 * Converts a 0 to 100 percentage back to a volume index with integer division, e.g. 50 percent
	 * of max 15 gives 7. The stream is changed only when the index differs, and flags 0 request no
	 * system volume UI.
	 */
	private void setSound(int v_percent){
		int iMax = mAM.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
		int iCurrent = v_percent*iMax/100;
		if (iCurrent != mAM.getStreamVolume (AudioManager.STREAM_MUSIC))
		   mAM.setStreamVolume(AudioManager.STREAM_MUSIC, iCurrent, 0);
	}
	
	
	
	/**
	 * Drives the Bluetooth device dialog. After the first request, UI callbacks and the packet
	 * listener only offer packets to sendPacketQueue, and doInBackground polls and sends them. The
	 * task lives until the device dialog is cancelled, which calls cancel(true); onCancelled then
	 * stops the loop, and cleanUp unregisters the listener.
	 */
	class BluetoothConnectionTask extends AsyncTask<Void, Object, Void> implements
	AdapterView.OnItemClickListener, HudNetwork.OnPacketReceiveListener, View.OnTouchListener {

		/**
		 * Integer progress codes that onProgressUpdate turns into toasts; a String progress value
		 * replaces the dialog title instead.
		 */
		private static final int WHAT_CAN_NOT_SEND_PACKET = 1;
		private static final int WHAT_QUERY_TIMEOUT = 2;

		/**
		 * Milliseconds doInBackground waits for the device-list reply before reporting a timeout.
		 */
		private static final long DEFAULT_RESPONSE_TIMEOUT = 3000;

		final HudNetworkManager hudNetworkManager;
		final Context context;

		ProgressDialog progressDialog = null;
		ProgressDrawable progressDrawable = null;
		Dialog bluetoothDialog = null;
		TextView titleTextView = null;
		BluetoothAdapter adapter = null;
		ListView listview = null;
		/**
		 * Row that was checked before the current tap, captured on touch down; -1 means no row was
		 * checked.
		 */
		int curCheckedPosition = -1;
		/**
		 * Cleared only by onCancelled, to end the send loop in doInBackground.
		 */
		boolean runThread = true;

		/**
		 * Last status reported by the HUD, UNKNOWN until the first status event; onItemClick and
		 * cleanUp read it to decide whether a running discovery must be stopped.
		 */
		BluetoothStatusEventPacket.Status bluetoothStatus;

		/**
		 * Thread-safe hand-off from UI callbacks and the packet listener to the background send
		 * loop; packets go out in the order they were offered.
		 */
		ConcurrentLinkedQueue<HudPacket> sendPacketQueue = new ConcurrentLinkedQueue<HudPacket>();

		/**
		 * Registers for the four Bluetooth event types at construction, so replies can arrive as
		 * soon as doInBackground sends its first request; cleanUp does the matching unregister.
		 */
		BluetoothConnectionTask(Context context, HudNetworkManager manager) {
			this.context = context;
			this.hudNetworkManager = manager;
			this.bluetoothStatus = BluetoothStatusEventPacket.Status.UNKNOWN;
			adapter = new BluetoothAdapter(context, R.layout.bluetooth_list);
			progressDrawable = new ProgressDrawable(getDrawable(R.drawable.ani_scan01));

			HudPacketFilter filter = new HudPacketFilter();
			filter.addFilter(BluetoothConnectionEventPacket.class);
			filter.addFilter(BluetoothDeviceFoundEventPacket.class);
			filter.addFilter(BluetoothStatusEventPacket.class);
			filter.addFilter(BluetoothDeviceListEventPacket.class);
			if(hudApplication.hudNetworkManager != null){
				hudApplication.hudNetworkManager.registerOnPacketReceiveListener(this, filter);
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof String) {
					titleTextView.setText((String)values[0]);
				} else if (values[0] instanceof Integer) {
					switch ((Integer) values[0]) {
					case WHAT_CAN_NOT_SEND_PACKET:
						Toast.makeText(context, "Network error has been occured.", Toast.LENGTH_SHORT).show();
						break;
					case WHAT_QUERY_TIMEOUT:
						Toast.makeText(context, "No reponse from hud", Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			// The dialog stays up until the device-list reply dismisses it; doInBackground later
			// treats a still-visible dialog as a timeout.
			this.progressDialog = createProgressDialog(context, null, "Getting current bluetooth connection information", true);
			this.progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			BluetoothDeviceListCommandPacket pkt = new BluetoothDeviceListCommandPacket();
			// A failed first send ends the task at once, and onPostExecute then runs cleanUp.
			if (!hudNetworkManager.sendPacket(pkt)) {
				publishProgress(WHAT_CAN_NOT_SEND_PACKET);
				return null;
			} else {
				try {
					// Waits on the task's own monitor, which onPacketReceived notifies when the
					// list arrives; otherwise the wait ends after the timeout.
					synchronized (this) {
						wait(DEFAULT_RESPONSE_TIMEOUT);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The dialog's visibility decides the outcome, not the wake-up. If the reply
				// arrived before the wait began, the notify is lost and the full timeout elapses,
				// but the dismissed dialog still lets the loop start.
				if (progressDialog.isShowing()) {
					publishProgress(WHAT_QUERY_TIMEOUT);
					return null;
				} else {
					// Sends queued packets one at a time and sleeps 100 ms whenever the queue is
					// empty; a failed send or an interrupt ends the task.
					while (runThread) {
						HudPacket pac = sendPacketQueue.poll();
						if (pac != null) {
							if (!hudNetworkManager.sendPacket(pac)) {
								publishProgress("Network error has been occured.");
								return null;
							}
						} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
								return null;
							}
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reached when the first request fails, the reply times out or the loop exits; cleanUp
			// closes the dialogs and undoes the listener registration.
			cleanUp();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// Stops the send loop; cancel(true) also interrupts the background thread, and an
			// interrupt during the sleep makes it return.
			runThread = false;
			cleanUp();
			super.onCancelled();
		}

		@Override
		public void onPacketReceived(HudPacket packet) {
			// For the device-list reply, dismissing the progress dialog is the signal
			// doInBackground checks after its wait, and notify cuts that wait short.
			if (packet instanceof BluetoothDeviceListEventPacket) {
				progressDialog.dismiss();

				synchronized (this) {
					notify();
				}

				BluetoothDeviceListEventPacket castedPacket = (BluetoothDeviceListEventPacket)packet;
				List<BluetoothSoundDevice> list = castedPacket.getDeviceList();

				showBluetoothDeviceList(list);
			} else if (packet instanceof BluetoothConnectionEventPacket) {
				BluetoothConnectionEventPacket castedPacket = (BluetoothConnectionEventPacket)packet;
				BluetoothSoundDevice device = castedPacket.getSoundDevice();

				switch (castedPacket.getEvent()) {
				case CONNECTED:
				{
					// A connection event marks the device connected only when it is the row the
					// user checked; an unknown address gives -1 and is ignored.
					int position = adapter.getItemPosition(device.getAddress());
					if (position != -1) {
						if (listview.getCheckedItemPosition() == position) {
							BluetoothSoundDevice item = adapter.getItem(position);
							item.setConnected(true);
							setProgressDrawable(false);
						}
					}
					break;
				}

				// Each error event shows a toast and stops the spinner that onItemClick started.
				case PAIRING_ERROR:
					Toast.makeText(context, "Pairing error has been occured.", Toast.LENGTH_SHORT).show();
					setProgressDrawable(false);
					break;

				case DISCONNECTING_ERROR:
					Toast.makeText(context, "Can't disconnect to " + device.getName(), Toast.LENGTH_SHORT).show();
					setProgressDrawable(false);
					break;

				case CONNECTING_ERROR:
					Toast.makeText(context, "Can't connect to " + device.getName(), Toast.LENGTH_SHORT).show();
					setProgressDrawable(false);
					break;
				}
			} else if (packet instanceof BluetoothDeviceFoundEventPacket) {
				BluetoothDeviceFoundEventPacket castedPacket = (BluetoothDeviceFoundEventPacket)packet;
				BluetoothSoundDevice soundDevice = castedPacket.getSoundDevice();

				// Found devices are appended to the list, and a connected one becomes the checked
				// row.
				adapter.add(soundDevice);
				if (soundDevice.isConnected()) {
					listview.setItemChecked(adapter.getCount() - 1, true);
				}
			} else if (packet instanceof BluetoothStatusEventPacket) {
				BluetoothStatusEventPacket castedPacket = (BluetoothStatusEventPacket)packet;
				bluetoothStatus = castedPacket.getStatus();

				switch (bluetoothStatus) {
				case DISCOVERY_FINISHED:
				{
					setProgressDrawable(false);
					break;
				}

				// After the Scan button queues an enable packet, this status is what starts the
				// scan; the start is queued so it goes out behind any earlier packets.
				case BLUETOOTH_ON:
				{
					BluetoothScanCommandPacket pkt = new BluetoothScanCommandPacket();
					pkt.setEnable(true);
					sendPacketQueue.offer(pkt);
					break;
				}

				case BLUETOOTH_OFF:
					Toast.makeText(context, "Bluetooth is disabled.", Toast.LENGTH_SHORT).show();
					setProgressDrawable(false);
					break;
				}
			}
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int id = view.getId();
			switch (id) {
			case R.id.listview:
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Records the checked row on touch down, before the list handles the tap and
					// checks the new row, so onItemClick can compare the old row with the new one.
					curCheckedPosition = listview.getCheckedItemPosition();
					break;
				}
				break;

			default:
				break;
			}
			// Returning false leaves the touch to the list, so item clicks and checking still
			// happen.
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// Acts only if the tapped row was not the checked one (the list has already checked it
			// by now). The queued order is: stop discovery if running, disconnect the old device,
			// then connect the new one.
			if (position != curCheckedPosition) {
				// The replacement dialog is created but not shown here; progressDialog stays
				// non-null, which cleanUp's isShowing call requires.
				progressDialog.dismiss();
				progressDialog = createProgressDialog(context, null, null, true);

				if (bluetoothStatus == BluetoothStatusEventPacket.Status.DISCOVERY_STARTED) {
					BluetoothScanCommandPacket pkt = new BluetoothScanCommandPacket();
					pkt.setEnable(false);
					sendPacketQueue.offer(pkt);
				}

				// A disconnect is queued only when some row was checked before the tap.
				if (curCheckedPosition != -1) {
					BluetoothSoundDevice item = this.adapter.getItem(curCheckedPosition);
					BluetoothConnectionCommandPacket pkt = new BluetoothConnectionCommandPacket();
					pkt.setAddress(item.getAddress());
					pkt.setConnectionRequired(false);
					sendPacketQueue.offer(pkt);
				}

				BluetoothSoundDevice item = this.adapter.getItem(position);
				BluetoothConnectionCommandPacket pkt = new BluetoothConnectionCommandPacket();
				pkt.setAddress(item.getAddress());
				pkt.setConnectionRequired(true);
				sendPacketQueue.offer(pkt);
				// The spinner runs until a CONNECTED event for the checked row or an error event
				// stops it.
				setProgressDrawable(true);
			}
		}

		private void cleanUp() {
			// Sends directly rather than through the queue, because the send loop has ended or is
			// ending by the time cleanUp runs.
			if (bluetoothStatus == BluetoothStatusEventPacket.Status.DISCOVERY_STARTED) {
				BluetoothScanCommandPacket pkt = new BluetoothScanCommandPacket();
				pkt.setEnable(false);
				if(hudApplication.hudNetworkManager != null){
					hudApplication.hudNetworkManager.sendPacket(pkt);
				}
			}

			// onPreExecute creates progressDialog before doInBackground starts, so it is set
			// whenever cleanUp runs.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
				bluetoothDialog.dismiss();
			}
			
			if(hudApplication.hudNetworkManager != null){
				hudNetworkManager.unregisterOnPacketReceiveListener(this);
			}
		}

		/**
		 * Builds the dialog but does not show it; callers call show() where they need it.
		 */
		private ProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIndeterminate(indeterminate);
			return dialog;
		}

		/**
		 * Shows and animates, or hides and stops, the spinner drawable in the dialog title; it
		 * does nothing if the drawable is null.
		 */
		private void setProgressDrawable(boolean isVisible) {
			if (progressDrawable != null) {
				if (isVisible) {
					progressDrawable.setVisible(true, false);
					progressDrawable.start();
				} else {
					progressDrawable.setVisible(false, false);
					progressDrawable.stop();
				}
			}
		}

		/**
		 * Builds a new device dialog each time a device list arrives and fills it from that list.
		 * Cancelling the dialog by the back key or the Cancel button cancels the whole task.
		 */
		private void showBluetoothDeviceList(List<BluetoothSoundDevice> list) {
			bluetoothDialog = new Dialog(context);
			bluetoothDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			bluetoothDialog.setContentView(R.layout.dialog_bluetooth_connection);
			bluetoothDialog.setCancelable(true);
			bluetoothDialog.setCanceledOnTouchOutside(false);

			bluetoothDialog.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The Scan button empties the list and queues a Bluetooth enable; the HUD's
					// later BLUETOOTH_ON status queues the actual scan, and found devices refill
					// the list.
					adapter.clear();
					setProgressDrawable(true);
					BluetoothEnableCommandPacket pkt = new BluetoothEnableCommandPacket();
					sendPacketQueue.offer(pkt);
				}
			});

			bluetoothDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					bluetoothDialog.cancel();
				}
			});

			titleTextView = (TextView)bluetoothDialog.findViewById(R.id.title);
			// The spinner sits at the title's right edge and starts hidden.
			titleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, progressDrawable, null);
			setProgressDrawable(false);

			// The adapter belongs to the task and outlives any earlier dialog, so its old entries
			// are cleared first.
			adapter.clear();

			listview = (ListView)bluetoothDialog.findViewById(R.id.listview);
			listview.setOnTouchListener(this);
			listview.setOnItemClickListener(this);
			listview.setEmptyView(bluetoothDialog.findViewById(R.id.empty));
			listview.setAdapter(adapter);

			if (list != null && !list.isEmpty()) {
				adapter.addAll(list);
				// Only the first entry is checked, and only when it is connected.
				if (list.get(0).isConnected()) {
					listview.setItemChecked(0, true);
				}
			}

			bluetoothDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) leads to onCancelled, which stops the send loop and runs
					// cleanUp.
					cancel(true);
				}
			});

			bluetoothDialog.show();
		}
	}

	/**
	 * Adapter for the device list; it renders each device as its name followed by its address in
	 * brackets and offers lookups by address.
	 */
	class BluetoothAdapter extends ArrayAdapter<BluetoothSoundDevice> {

		private int resourceID = 0;

		BluetoothAdapter(Context context, int resource) {
			super(context, resource);
			resourceID = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				// The row layout's root must be a TextView, because both inflated and recycled
				// views are cast to one.
				view = (TextView)getLayoutInflater().inflate(resourceID, parent, false);
			}

			BluetoothSoundDevice device = getItem(position);
			((TextView)view).setText(String.format("%s[%s]", device.getName(), device.getAddress()));
			return view;
		}

		/**
		 * Linear search for the first device with this address; returns -1 when none matches.
		 */
		public int getItemPosition(final String address) {
			int position = -1;
			for (int i = 0; i < getCount(); i++) {
				BluetoothSoundDevice device = getItem(i);
				if (device.getAddress().equals(address)) {
					position = i;
					break;
				}
			}
			return position;
		}

		/**
		 * Same search, returning the device itself, or null when none matches.
		 */
		public BluetoothSoundDevice getItem(final String address) {
			for (int i = 0; i < getCount(); i++) {
				BluetoothSoundDevice device = getItem(i);
				if (device.getAddress().equals(address)) {
					return device;
				}
			}
			return null;
		}
	}
}
