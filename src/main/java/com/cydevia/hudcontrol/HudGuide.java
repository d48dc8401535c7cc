/*
 * Shows a guide screen with four underlined web addresses, a back button and five buttons that
 * lead to other settings screens. initView inflates the layout and registers this activity as the
 * click listener of each of those views, and onClick dispatches on the tapped view's id. Tapping
 * an address opens it with a view intent, so the system picks the app that handles it. Each
 * settings button finishes this screen before starting its target, so the guide does not stay on
 * the back stack.
 */
package com.cydevia.hudcontrol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Matcher;

/**
 * One listener serves every clickable view, so a new clickable view needs both a registration in
 * initView and a case in onClick.
 */
public class HudGuide extends Activity implements View.OnClickListener {
	protected static final String TAG = "hud HudGuide";
	
	private HudApplication hudApplication = null;
	private Button mbBack_btn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		hudApplication = (HudApplication)getApplication();
		// Zero for both animations makes the screen appear without a transition.
		overridePendingTransition(0, 0);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onClick(View v) {
		
		Intent settingActivity = null;
		switch (v.getId()) {
		// Each link case opens the same address that initView writes into that text view, so the
		// two strings have to be changed together.
		case R.id.guide00_link_txt:
			settingActivity = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hud-guide.example/post/220985345481") );
			startActivity(settingActivity);
			break;
			
		case R.id.guide01_link_txt:
			settingActivity = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hud-guide.example/post/221066242322") );
			startActivity(settingActivity);
			break;
			
		case R.id.guide02_link_txt:
			settingActivity = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hud-guide.example/post/220958616706") );
			startActivity(settingActivity);
			break;
			
		case R.id.guide03_link_txt:
			settingActivity = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hud-guide.example/post/221060104112") );
			startActivity(settingActivity);
			break;
			
		case R.id.guide_back_btn:
			finish();
			break;
			
		case R.id.guide_bright_sound_btn:
			// finish only marks the activity to close after this handler returns, so the start
			// below still runs from this context, and backing out of the target skips the guide.
			finish();
			settingActivity = new Intent(this, BrightnessControl.class);
			startActivity(settingActivity);
			break;
			
		case R.id.guide_software_upgrade_btn:
			finish();
			settingActivity = new Intent(this, SoftwareUpdateActivity.class);
			startActivity(settingActivity);
			break;
			
		case R.id.guide_key_stone_btn:
			finish();
			settingActivity = new Intent(this, KeyStoneControl.class);
			startActivity(settingActivity);
			break;
			
		case R.id.guide_notification_btn:
			finish();
			settingActivity = new Intent(this, NotificationControl.class);
			startActivity(settingActivity);
			break;
			
		case R.id.guide_obd2_btn:
			finish();
			settingActivity = new Intent(this, SpeedControl.class);
			startActivity(settingActivity);
			break;
			
		default:
			break;
		}

	}

	Linkify.TransformFilter filter = new Linkify.TransformFilter() {

		@Override
		public String transformUrl(Matcher matcher, String text) {
			return "";
		}
		
	};
	private void initView() {
		// The layout has to be set before the lookups below, since findViewById searches only the
		// current content view.
		setContentView(R.layout.activity_hud_guide);

		TextView tv;
		tv = (TextView) findViewById(R.id.guide00_link_txt);
		tv.setOnClickListener(this);
		// The underline only makes the text look like a link; the text view is not linkified, so
		// the tap reaches onClick through the listener set above.
		tv.setText(Html.fromHtml("<u>http://hud-guide.example/post/220985345481</u>"));
		
		tv = (TextView) findViewById(R.id.guide01_link_txt);
		tv.setOnClickListener(this);
		tv.setText(Html.fromHtml("<u>http://hud-guide.example/post/221066242322</u>"));
		
		tv = (TextView) findViewById(R.id.guide02_link_txt);
		tv.setOnClickListener(this);
		tv.setText(Html.fromHtml("<u>http://hud-guide.example/post/220958616706</u>"));
		
		tv = (TextView) findViewById(R.id.guide03_link_txt);
		tv.setOnClickListener(this);
		tv.setText(Html.fromHtml("<u>http://hud-guide.example/post/221060104112</u>"));
		
		// The back button is kept in a field, while the five navigation buttons below are only
		// looked up to attach the listener.
		mbBack_btn = (Button) findViewById(R.id.guide_back_btn);
		mbBack_btn.setOnClickListener(this);
		
		((Button)findViewById(R.id.guide_bright_sound_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.guide_notification_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.guide_obd2_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.guide_software_upgrade_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.guide_key_stone_btn)).setOnClickListener(this);
	}

}
