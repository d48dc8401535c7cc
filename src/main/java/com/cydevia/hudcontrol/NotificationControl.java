/*
 * Settings screen for the HUD's notifications: a master switch, one switch per source app, and a
 * seek bar for how many seconds a notification stays on screen. onCreate builds the views,
 * registers this activity as their listener, then loadSetting copies stored preferences into the
 * controls and calls displayNotification to set which controls are enabled. Each switch click
 * follows the same order: refresh enabled states, save that one key through saveSettings, then
 * send a command packet with the new state through the application's network manager. Seek bar
 * drags update mTime and the label, send a timeout packet and save. onPause and onDestroy write
 * values back through the application's shared editor, and the tab buttons replace this screen
 * with another one.
 */
package com.cydevia.hudcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydevia.network.HudNetworkManager;
import com.cydevia.network.packet.command.DisplayNotificationCommandPacket;
import com.cydevia.network.packet.command.DisplayNotificationSettingCommandPacket;
import com.cydevia.network.packet.command.NotiTimeoutCommandPacket;

/**
 * One listener serves every button, switch and the seek bar, so all click input is routed by view
 * id in a single switch in onClick.
 */
public class NotificationControl extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    
	@SuppressWarnings("unused")
	protected static final String TAG = "cydevia NotificationControl";
    
    /**
     * Supplies the network manager, the SharedPreferences and their shared Editor; it is assigned
     * in onCreate and stays null until then.
     */
    private HudApplication hudApplication = null;
    
    /* View 리소스 */
    private Button mbBack_btn;
    /**
     * Master switch; while it is unchecked, displayNotification disables every per-app switch,
     * every label and both timeout controls.
     */
    private ToggleButton mNotification_sw;
    /**
     * Per-app switches; each click saves its own preference key and sends a setting packet
     * obtained from a matching static factory.
     */
    private ToggleButton mMusic_sw;
    private ToggleButton mCall_sw;
    private ToggleButton mSMS_sw;
    private ToggleButton mKakao_sw;
    private ToggleButton mFacebook_sw;
    private ToggleButton mWhatsApp_sw;
    private ToggleButton mWeChat_sw;
    private ToggleButton mLINE_sw;
    private ToggleButton mSkype_sw;
    private ToggleButton mViber_sw;
    private ToggleButton mTango_sw;
    private ToggleButton mNimbuzz_sw;
    private ToggleButton mKik_sw;
    private ToggleButton mTelegram_sw;
    /**
     * Labels paired with the switches; displayNotification enables a label only while the master
     * and its own switch are both checked.
     */
    private TextView mNotificationTxt;
    private TextView mMusicTxt;
    private TextView mCallTxt;
    private TextView mSMSTxt;
    private TextView mKakaoTxt;
    private TextView mFacebookTxt;
    private TextView mWhatsAppTxt;
    private TextView mWeChatTxt;
    private TextView mLINETxt;
    private TextView mSkypeTxt;
    private TextView mViberTxt;
    private TextView mTangoTxt;
    private TextView mNimbuzzTxt;
    private TextView mKikTxt;
    private TextView mTelegramTxt;
    /**
     * Shows the timeout as whole seconds with an "s" suffix, so a progress of 5 is shown as "5s".
     */
    private TextView mExposureTimeTxt;
    private SeekBar mNotiTimeSB;
    
    /**
     * Seconds to keep a notification on the HUD. It holds the same value as the seek bar progress
     * and the "cydevia_noti_exposure_time_pref" preference.
     */
    private int mTime;
    
    /*
     * Overrided super activity methods 
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The application must be cast and views created only after super.onCreate has run.
		super.onCreate(savedInstanceState);
		// Must be assigned before loadSetting, which reads the preferences through this reference.
		hudApplication = (HudApplication) getApplication();
		// Passing 0 for both animations turns off the transition animation for this activity's
		// start.
		overridePendingTransition(0, 0);
		// Views must exist before loadSetting pushes stored values into them.
		initView();
		// setChecked does not fire OnClickListener, and setProgress reports fromUser as false, so
		// loading the stored values sends no packets and saves nothing.
		loadSetting();
	}
	
	@Override
    protected void onDestroy() {
		// Writes every per-app switch and the timeout in one commit; the master switch key is
		// written only by saveSettings when that switch is clicked.
		saveSetting();
		super.onDestroy();
	}
	
    @Override
    protected void onPause() {
    	// Only the timeout is saved here, because each switch value is already committed at the
    	// moment it is clicked.
    	saveSettings(R.id.noti_time_seekbar);
    	super.onPause();
    }
    
    /*
     * Implemented user interface click event inteface
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
	@Override
	public void onClick(View v) {
		// Until the nested network manager exists, every click, including the tabs and back, only
		// shows a toast and returns, so no navigation or setting change happens.
		if(hudApplication.hudNetworkManager.hudNetworkManager == null){
			Toast.makeText(getApplicationContext(), getString(R.string.system_ready), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Kept in a local so every case below sends through the same manager that passed the null
		// check.
		HudNetworkManager hudNetworkManager = hudApplication.hudNetworkManager.hudNetworkManager;
		
		switch (v.getId()) {
		
		case R.id.noti_bright_sound_btn://밝기.사운드 탭 버튼
			// finish runs before startActivity so this screen leaves the back stack and pressing
			// back from the new tab does not return here.
			finish();
			startActivity(new Intent(NotificationControl.this, BrightnessControl.class));
			break;
			
		case R.id.noti_notification_btn://알림 탭 버튼
			// This is the tab already showing, so nothing is done.
			break;
			
		case R.id.noti_software_upgrade_btn://SW 업그레이드 탭 버튼
			finish();
			startActivity(new Intent(NotificationControl.this, SoftwareUpdateActivity.class));
			break;
			
		case R.id.noti_obd2_btn://OBD2 탭 버튼
			finish();
			startActivity(new Intent(NotificationControl.this, SpeedControl.class));
			break;
			
		case R.id.noti_key_stone_btn://키스톤 탭 버튼
			finish();
			startActivity(new Intent(NotificationControl.this, KeyStoneControl.class));
			break;
			
		case R.id.notification_back_btn: //뒤로가기 버튼
			// Back closes the screen; onPause and then onDestroy still save the settings.
			finish();
			break;
			
		case R.id.notification_sw: //알림 스위치
			// A ToggleButton flips its checked state before calling onClick, so
			// displayNotification, saveSettings and the packet all see the new value.
			displayNotification();
			saveSettings(R.id.notification_sw);
			// The master switch uses its own packet type rather than the per-app setting packet
			// used by the other cases.
			DisplayNotificationCommandPacket displayNotificationCommandPacket = new DisplayNotificationCommandPacket();
			displayNotificationCommandPacket.setEnable(mNotification_sw.isChecked());
			hudNetworkManager.sendPacket(displayNotificationCommandPacket);
			break;
			
		case R.id.music_sw: //음악 스위치
			displayNotification();
			saveSettings(R.id.music_sw);
			// Each per-app case gets a prepared packet from a static factory, overwrites only its
			// enable flag with the switch state, and sends it. Adding an app needs a view pair in
			// initView, a case here, a line in displayNotification and a key in loadSetting,
			// saveSettings and saveSetting.
			DisplayNotificationSettingCommandPacket displayMusicNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultMusicSettingPacket();
			displayMusicNotificationCommandPacket.setEnable(mMusic_sw.isChecked());
			hudNetworkManager.sendPacket(displayMusicNotificationCommandPacket);
			break;
			
		case R.id.call_sw: //전화 스위치
			displayNotification();
			saveSettings(R.id.call_sw);
			DisplayNotificationSettingCommandPacket displayCallNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultCallSettingPacket();
			displayCallNotificationCommandPacket.setEnable(mCall_sw.isChecked());
			hudNetworkManager.sendPacket(displayCallNotificationCommandPacket);
			break;
		case R.id.sms_sw: //문자 스위치
			displayNotification();
			saveSettings(R.id.sms_sw);
			DisplayNotificationSettingCommandPacket displaySmsNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultSmsSettingPacket();
			displaySmsNotificationCommandPacket.setEnable(mSMS_sw.isChecked());
			hudNetworkManager.sendPacket(displaySmsNotificationCommandPacket);
			break;
			
		case R.id.kakao_sw: //카카오톡 스위치
			displayNotification();
			saveSettings(R.id.kakao_sw);
			DisplayNotificationSettingCommandPacket displayKakaotalkNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultKakaotalkSettingPacket();
			displayKakaotalkNotificationCommandPacket.setEnable(mKakao_sw.isChecked());
			hudNetworkManager.sendPacket(displayKakaotalkNotificationCommandPacket);
			break;
			
		case R.id.facebook_sw: //페이스북 스위치
			displayNotification();
			saveSettings(R.id.facebook_sw);
			DisplayNotificationSettingCommandPacket displayFacebookNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultFacebookSettingPacket();
			displayFacebookNotificationCommandPacket.setEnable(mFacebook_sw.isChecked());
			hudNetworkManager.sendPacket(displayFacebookNotificationCommandPacket);
			break;
			
		case R.id.whatsapp_sw: //왓츠앱 스위치
			displayNotification();
			saveSettings(R.id.whatsapp_sw);
			DisplayNotificationSettingCommandPacket displayWhatsAppNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultWhatsAppSettingPacket();
			displayWhatsAppNotificationCommandPacket.setEnable(mWhatsApp_sw.isChecked());
			hudNetworkManager.sendPacket(displayWhatsAppNotificationCommandPacket);
			break;
			
		case R.id.wechat_sw: //위쳇 스위치
			displayNotification();
			saveSettings(R.id.wechat_sw);
			DisplayNotificationSettingCommandPacket displayWechatNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultWechatSettingPacket();
			displayWechatNotificationCommandPacket.setEnable(mWeChat_sw.isChecked());
			hudNetworkManager.sendPacket(displayWechatNotificationCommandPacket);
			break;
			
		case R.id.line_sw: //라인 스위치
			displayNotification();
			saveSettings(R.id.line_sw);
			DisplayNotificationSettingCommandPacket displayLineNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultLineSettingPacket();
			displayLineNotificationCommandPacket.setEnable(mLINE_sw.isChecked());
			hudNetworkManager.sendPacket(displayLineNotificationCommandPacket);
			break;
			
		case R.id.skype_sw: //스카이프 스위치
			displayNotification();
			saveSettings(R.id.skype_sw);
			DisplayNotificationSettingCommandPacket displaySkypeNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultSkypeMessengerSettingPacket();
			displaySkypeNotificationCommandPacket.setEnable(mSkype_sw.isChecked());
			hudNetworkManager.sendPacket(displaySkypeNotificationCommandPacket);
			break;
			
		case R.id.viber_sw: //바이버 스위치
			displayNotification();
			saveSettings(R.id.viber_sw);
			DisplayNotificationSettingCommandPacket displayViberNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultViberSettingPacket();
			displayViberNotificationCommandPacket.setEnable(mViber_sw.isChecked());
			hudNetworkManager.sendPacket(displayViberNotificationCommandPacket);
			break;
			
		case R.id.tango_sw: //탱고 스위치
			displayNotification();
			saveSettings(R.id.tango_sw);
			DisplayNotificationSettingCommandPacket displayTangoNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultTangoSettingPacket();
			displayTangoNotificationCommandPacket.setEnable(mTango_sw.isChecked());
			hudNetworkManager.sendPacket(displayTangoNotificationCommandPacket);
			break;
			
		case R.id.nimbuzz_sw: //님버즈 스위치
			displayNotification();
			saveSettings(R.id.nimbuzz_sw);
			DisplayNotificationSettingCommandPacket displayNimbuzzNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultNimbuzzSettingPacket();
			displayNimbuzzNotificationCommandPacket.setEnable(mNimbuzz_sw.isChecked());
			hudNetworkManager.sendPacket(displayNimbuzzNotificationCommandPacket);
			break;
			
		case R.id.kik_sw: //킥 스위치
			displayNotification();
			saveSettings(R.id.kik_sw);
			DisplayNotificationSettingCommandPacket displayKikNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultKikSettingPacket();
			displayKikNotificationCommandPacket.setEnable(mKik_sw.isChecked());
			hudNetworkManager.sendPacket(displayKikNotificationCommandPacket);
			break;
			
		case R.id.telegram_sw: //텔레그램 스위치
			displayNotification();
			saveSettings(R.id.telegram_sw);
			DisplayNotificationSettingCommandPacket displayTelegramNotificationCommandPacket = DisplayNotificationSettingCommandPacket.getDefaultTelegramSettingPacket();
			displayTelegramNotificationCommandPacket.setEnable(mTelegram_sw.isChecked());
			hudNetworkManager.sendPacket(displayTelegramNotificationCommandPacket);
			break;
			
		// Ids not listed, such as the labels, are ignored.
		default:
			break;
		}
	}


	/*
     * Overrided seekbar event implemented inteface
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are handled; setProgress in loadSetting reports false here, so loading
		// neither resends nor re-saves the timeout.
		if(fromUser==true){
			String text = String.valueOf(progress)+"s";
			// mTime must be updated before saveSettings, which saves this field rather than the
			// bar's progress.
			mTime = progress;
			mExposureTimeTxt.setText(text);
			NotiTimeoutCommandPacket notiTimeoutCommandPacket = new NotiTimeoutCommandPacket();
			// The progress is sent directly as the timeout in seconds; dragging across several
			// positions sends one packet and one commit for each change, for example four steps
			// from 5 to 9.
			notiTimeoutCommandPacket.setTimeout(progress);
			hudApplication.hudNetworkManager.sendPacket(notiTimeoutCommandPacket);
			saveSettings(R.id.noti_time_seekbar);
			
		}
	}

	/**
	 * Nothing is done when a drag starts or ends, because each change is already handled in
	 * onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/*
	 * Object initialization
	 */
	private void initView(){
    	// The layout must be set before any findViewById, or every lookup returns null and the
    	// listener calls below throw.
    	setContentView(R.layout.activity_hud_notification);
    	// Each control registers this activity as its listener; a control left unregistered would
    	// never reach onClick.
    	mbBack_btn = (Button) findViewById(R.id.notification_back_btn);
    	mbBack_btn.setOnClickListener(this);
    	mNotificationTxt = (TextView) findViewById(R.id.notification_txt);
    	mNotification_sw = (ToggleButton) findViewById(R.id.notification_sw);
    	mNotification_sw.setOnClickListener(this);
    	mMusicTxt = (TextView) findViewById(R.id.music_txt);
    	mMusic_sw = (ToggleButton) findViewById(R.id.music_sw);
    	mMusic_sw.setOnClickListener(this);
    	mCallTxt = (TextView) findViewById(R.id.call_txt);
    	mCall_sw = (ToggleButton) findViewById(R.id.call_sw);
    	mCall_sw.setOnClickListener(this);
    	mSMSTxt = (TextView) findViewById(R.id.sms_txt);
    	mSMS_sw = (ToggleButton) findViewById(R.id.sms_sw);
    	mSMS_sw.setOnClickListener(this);
    	mKakaoTxt = (TextView) findViewById(R.id.kakao_txt);
    	mKakao_sw = (ToggleButton) findViewById(R.id.kakao_sw);
    	mKakao_sw.setOnClickListener(this);
    	mFacebookTxt = (TextView) findViewById(R.id.facebook_txt);
    	mFacebook_sw = (ToggleButton) findViewById(R.id.facebook_sw);
    	mFacebook_sw.setOnClickListener(this);
    	mWhatsAppTxt = (TextView) findViewById(R.id.whatsapp_txt);
    	mWhatsApp_sw = (ToggleButton) findViewById(R.id.whatsapp_sw);
    	mWhatsApp_sw.setOnClickListener(this);
    	mWeChatTxt = (TextView) findViewById(R.id.wechat_txt);
    	mWeChat_sw = (ToggleButton) findViewById(R.id.wechat_sw);
    	mWeChat_sw.setOnClickListener(this);
    	mLINETxt = (TextView) findViewById(R.id.line_txt);
    	mLINE_sw = (ToggleButton) findViewById(R.id.line_sw);
    	mLINE_sw.setOnClickListener(this);
    	mSkypeTxt = (TextView) findViewById(R.id.skype_txt);
    	mSkype_sw = (ToggleButton) findViewById(R.id.skype_sw);
    	mSkype_sw.setOnClickListener(this);
    	mViberTxt = (TextView) findViewById(R.id.viber_txt);
    	mViber_sw = (ToggleButton) findViewById(R.id.viber_sw);
    	mViber_sw.setOnClickListener(this);
    	mTangoTxt = (TextView) findViewById(R.id.tango_txt);
    	mTango_sw = (ToggleButton) findViewById(R.id.tango_sw);
    	mTango_sw.setOnClickListener(this);
    	mNimbuzzTxt = (TextView) findViewById(R.id.nimbuzz_txt);
    	mNimbuzz_sw = (ToggleButton) findViewById(R.id.nimbuzz_sw);
    	mNimbuzz_sw.setOnClickListener(this);
    	mKikTxt = (TextView) findViewById(R.id.kik_txt);
    	mKik_sw = (ToggleButton) findViewById(R.id.kik_sw);
    	mKik_sw.setOnClickListener(this);
    	mTelegramTxt = (TextView) findViewById(R.id.telegram_txt);
    	mTelegram_sw = (ToggleButton) findViewById(R.id.telegram_sw);
    	mTelegram_sw.setOnClickListener(this);
    	mExposureTimeTxt = (TextView) findViewById(R.id.noti_exposure_time_txt);
    	mNotiTimeSB = (SeekBar) findViewById(R.id.noti_time_seekbar);
    	mNotiTimeSB.setOnSeekBarChangeListener(this);

    	// The tab buttons are not kept as fields because they are only needed to attach the click
    	// listener.
    	Button button = (Button) findViewById(R.id.noti_bright_sound_btn);
    	button.setOnClickListener(this);
    	button = (Button) findViewById(R.id.noti_notification_btn);
    	button.setOnClickListener(this);
    	button = (Button) findViewById(R.id.noti_obd2_btn);
    	button.setOnClickListener(this);
    	button = (Button) findViewById(R.id.noti_key_stone_btn);
    	button.setOnClickListener(this);
    	button = (Button) findViewById(R.id.noti_software_upgrade_btn);
    	button.setOnClickListener(this);
    }
	
	/*
	 * enable/disable notification
	 */
	private void displayNotification(){
		// Master off: every label, per-app switch and timeout control is disabled, including the
		// master's own label, while the master switch itself stays enabled so it can be turned
		// back on.
		if(mNotification_sw.isChecked()==false){
			mNotificationTxt.setEnabled(false);
			mMusicTxt.setEnabled(false);
			mCallTxt.setEnabled(false);
			mSMSTxt.setEnabled(false);
			mKakaoTxt.setEnabled(false);
			mFacebookTxt.setEnabled(false);
			mWhatsAppTxt.setEnabled(false);
			mWeChatTxt.setEnabled(false);
			mLINETxt.setEnabled(false);
			mSkypeTxt.setEnabled(false);
			mViberTxt.setEnabled(false);
			mTangoTxt.setEnabled(false);
			mNimbuzzTxt.setEnabled(false);
			mKikTxt.setEnabled(false);
			mTelegramTxt.setEnabled(false);
			mMusic_sw.setEnabled(false);
			mCall_sw.setEnabled(false);
			mSMS_sw.setEnabled(false);
			mKakao_sw.setEnabled(false);
			mFacebook_sw.setEnabled(false);
			mWhatsApp_sw.setEnabled(false);
			mWeChat_sw.setEnabled(false);
			mLINE_sw.setEnabled(false);
			mSkype_sw.setEnabled(false);
			mViber_sw.setEnabled(false);
			mTango_sw.setEnabled(false);
			mNimbuzz_sw.setEnabled(false);
			mKik_sw.setEnabled(false);
			mTelegram_sw.setEnabled(false);
			mExposureTimeTxt.setEnabled(false);
			mNotiTimeSB.setEnabled(false);
		}
		else{
			// Master on: all per-app switches become usable, but each label follows its own
			// switch, so master on with the call switch off leaves that switch clickable and its
			// label greyed.
			mNotificationTxt.setEnabled(true);
			mMusic_sw.setEnabled(true);
			mCall_sw.setEnabled(true);
			mSMS_sw.setEnabled(true);
			mKakao_sw.setEnabled(true);
			mFacebook_sw.setEnabled(true);
			mWhatsApp_sw.setEnabled(true);
			mWeChat_sw.setEnabled(true);
			mLINE_sw.setEnabled(true);
			mSkype_sw.setEnabled(true);
			mViber_sw.setEnabled(true);
			mTango_sw.setEnabled(true);
			mNimbuzz_sw.setEnabled(true);
			mKik_sw.setEnabled(true);
			mTelegram_sw.setEnabled(true);
			
			if(mMusic_sw.isChecked()==true){
				mMusicTxt.setEnabled(true);
			}
			else{
				mMusicTxt.setEnabled(false);
			}
			
			if(mCall_sw.isChecked()==true){
				mCallTxt.setEnabled(true);
			}
			else{
				mCallTxt.setEnabled(false);
			}
			
			if(mSMS_sw.isChecked()==true){
				mSMSTxt.setEnabled(true);
			}
			else{
				mSMSTxt.setEnabled(false);
			}
			
			if(mKakao_sw.isChecked()==true){
				mKakaoTxt.setEnabled(true);
			}
			else{
				mKakaoTxt.setEnabled(false);
			}
			
			if(mFacebook_sw.isChecked()==true){
				mFacebookTxt.setEnabled(true);
			}
			else{
				mFacebookTxt.setEnabled(false);
			}
			
			if(mWhatsApp_sw.isChecked()==true){
				mWhatsAppTxt.setEnabled(true);
			}
			else{
				mWhatsAppTxt.setEnabled(false);
			}
			
			if(mWeChat_sw.isChecked()==true){
				mWeChatTxt.setEnabled(true);
			}
			else{
				mWeChatTxt.setEnabled(false);
			}
			
			if(mLINE_sw.isChecked()==true){
				mLINETxt.setEnabled(true);
			}
			else{
				mLINETxt.setEnabled(false);
			}
			
			if(mSkype_sw.isChecked()==true){
				mSkypeTxt.setEnabled(true);
			}
			else{
				mSkypeTxt.setEnabled(false);
			}
			
			if(mViber_sw.isChecked()==true){
				mViberTxt.setEnabled(true);
			}
			else{
				mViberTxt.setEnabled(false);
			}
			
			if(mTango_sw.isChecked()==true){
				mTangoTxt.setEnabled(true);
			}
			else{
				mTangoTxt.setEnabled(false);
			}
			if(mNimbuzz_sw.isChecked()==true){
				mNimbuzzTxt.setEnabled(true);
			}
			else{
				mNimbuzzTxt.setEnabled(false);
			}
			if(mKik_sw.isChecked()==true){
				mKikTxt.setEnabled(true);
			}
			else{
				mKikTxt.setEnabled(false);
			}
			if(mTelegram_sw.isChecked()==true){
				mTelegramTxt.setEnabled(true);
			}
			else{
				mTelegramTxt.setEnabled(false);
			}
			// The timeout label and bar are enabled only in this branch, so the timeout can be
			// changed only while the master switch is on.
			mExposureTimeTxt.setEnabled(true);
			mNotiTimeSB.setEnabled(true);
		}
	
	}
	
	/*
	 * load setting
	 */
	private void loadSetting(){
		// The preferences object is owned by the application and shared with the other screens
		// that use it.
		SharedPreferences settings = hudApplication.settings;
		
		// A missing key defaults to true, so on first run the master and every app switch start
		// checked.
		boolean enable = settings.getBoolean("cydevia_display_notification_pref",true);
		mNotification_sw.setChecked(enable);
		
		enable = settings.getBoolean("music_pref",true);
		mMusic_sw.setChecked(enable);
		
		enable = settings.getBoolean("call_pref",true);
		mCall_sw.setChecked(enable);
		
		enable = settings.getBoolean("sms_pref",true);
		mSMS_sw.setChecked(enable);
		
		enable = settings.getBoolean("kakao_pref",true);
		mKakao_sw.setChecked(enable);
		
		enable = settings.getBoolean("facebook_pref",true);
		mFacebook_sw.setChecked(enable);
		
		enable = settings.getBoolean("whatsapp_pref",true);
		mWhatsApp_sw.setChecked(enable);
		
		enable = settings.getBoolean("wechat_pref",true);
		mWeChat_sw.setChecked(enable);
		
		enable = settings.getBoolean("line_pref",true);
		mLINE_sw.setChecked(enable);
		
		enable = settings.getBoolean("skype_pref",true);
		mSkype_sw.setChecked(enable);
		
		enable = settings.getBoolean("viber_pref",true);		
		mViber_sw.setChecked(enable);
		
		enable = settings.getBoolean("tango_pref",true);		
		mTango_sw.setChecked(enable);
		
		enable = settings.getBoolean("nimbuzz_pref",true);		
		mNimbuzz_sw.setChecked(enable);
		
		enable = settings.getBoolean("kik_pref",true);		
		mKik_sw.setChecked(enable);
		
		enable = settings.getBoolean("telegram_pref",true);		
		mTelegram_sw.setChecked(enable);
				
		// The timeout defaults to 5 seconds when it was never saved; setProgress keeps the bar
		// within its range, while the label shows mTime as loaded.
		mTime = settings.getInt("cydevia_noti_exposure_time_pref", 5);
		mNotiTimeSB.setProgress(mTime);
		String text = String.valueOf(mTime)+"s";
		mExposureTimeTxt.setText(text);
		
		// Runs after every switch is set, so the enabled states match the loaded values rather
		// than the layout defaults.
		displayNotification();
	}

	/*
	 * save setting
	 */
	private void saveSettings(int id){
		// A single editor is shared through the application, so commit also writes any changes
		// made through it elsewhere.
		SharedPreferences.Editor editor = hudApplication.editor;
		
		// Writes only the key that belongs to the given view id; an unknown id writes nothing but
		// still commits.
		switch (id) {
		case R.id.notification_sw:
			editor.putBoolean("cydevia_display_notification_pref", mNotification_sw.isChecked());
			break;
		case R.id.music_sw:
			editor.putBoolean("music_pref",mMusic_sw.isChecked());
			break;
		case R.id.call_sw:
			editor.putBoolean("call_pref",mCall_sw.isChecked());
			break;	
		case R.id.sms_sw:
			editor.putBoolean("sms_pref", mSMS_sw.isChecked());
			break;
		case R.id.kakao_sw:
			editor.putBoolean("kakao_pref",mKakao_sw.isChecked());
			break;	
		case R.id.facebook_sw:
			editor.putBoolean("facebook_pref",mFacebook_sw.isChecked());
			break;
		case R.id.whatsapp_sw:
			editor.putBoolean("whatsapp_pref",mWhatsApp_sw.isChecked());
			break;
		case R.id.wechat_sw:
			editor.putBoolean("wechat_pref", mWeChat_sw.isChecked());
			break;
		case R.id.line_sw:
			editor.putBoolean("line_pref", mLINE_sw.isChecked());
			break;
		case R.id.skype_sw:
			editor.putBoolean("skype_pref", mSkype_sw.isChecked());
			break;
		case R.id.viber_sw:	
			editor.putBoolean("viber_pref", mViber_sw.isChecked());
			break;
		case R.id.tango_sw:	
			editor.putBoolean("tango_pref", mTango_sw.isChecked());
			break;
		case R.id.nimbuzz_sw:
			editor.putBoolean("nimbuzz_pref", mNimbuzz_sw.isChecked());
			break;
		case R.id.kik_sw:
			editor.putBoolean("kik_pref", mKik_sw.isChecked());
			break;
		case R.id.telegram_sw:
			editor.putBoolean("telegram_pref", mTelegram_sw.isChecked());
			break;
		case R.id.noti_time_seekbar:
			editor.putInt("cydevia_noti_exposure_time_pref", mTime);
			break;
		default:
			break;
		}
		
		// commit writes to storage synchronously before returning, so each click or seek change
		// does a disk write on the calling thread.
		editor.commit();
	}

	/**
	 * Bulk save used from onDestroy that writes every per-app key and the timeout together instead
	 * of one key per call.
	 */
	private void saveSetting(){
		SharedPreferences.Editor editor = hudApplication.editor;
		
		editor.putBoolean("music_pref",mMusic_sw.isChecked());
		editor.putBoolean("call_pref",mCall_sw.isChecked());
		editor.putBoolean("sms_pref", mSMS_sw.isChecked());
		editor.putBoolean("kakao_pref",mKakao_sw.isChecked());
		editor.putBoolean("facebook_pref",mFacebook_sw.isChecked());
		editor.putBoolean("whatsapp_pref",mWhatsApp_sw.isChecked());
		editor.putBoolean("wechat_pref", mWeChat_sw.isChecked());
		editor.putBoolean("line_pref", mLINE_sw.isChecked());
		editor.putBoolean("skype_pref", mSkype_sw.isChecked());
		editor.putBoolean("viber_pref", mViber_sw.isChecked());
		editor.putBoolean("tango_pref", mTango_sw.isChecked());
		editor.putBoolean("nimbuzz_pref", mNimbuzz_sw.isChecked());
		editor.putBoolean("kik_pref", mKik_sw.isChecked());
		editor.putBoolean("telegram_pref", mTelegram_sw.isChecked());
		// mTime is saved, not the bar's progress, so onProgressChanged must keep the field up to
		// date.
		editor.putInt("cydevia_noti_exposure_time_pref", mTime);
		
		// One commit covers all the puts above, so they are written together.
		editor.commit();
	}
}
