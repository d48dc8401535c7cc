/*
 * An Android screen with three seek bars that set the HUD keystone, the HUD layout size and the
 * mirroring scale. Each user drag turns the bar position into a value and sends it, either as a
 * network packet through the application's network manager or as a message to the cast service.
 * Every value is also written to the shared preferences after each change and again on destroy.
 * onCreate must run initView before loadSetting, because loadSetting reads the seek bars that
 * initView's setContentView creates. The navigation buttons close this screen and open another
 * settings screen.
 */
package com.cydevia.hudcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.cydevia.cast.CydeviaCastService;
import com.cydevia.network.packet.command.KeyStoneCommandPacket;
import com.cydevia.network.packet.command.LayoutSizeCommandPacket;

public class KeyStoneControl extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	protected static final String TAG = "hud KeyStoneControl";
	private Button mbBack_btn;
	private HudApplication hudApplication = null;
	/**
	 * Keystone value in the range 0..0.1, derived from the keystone bar position.
	 */
	private float keyStoneValue=0.0f;
	/**
	 * Layout size in the range 0..0.2, derived from the HUD scale bar position.
	 */
	private float hudScaleValue=0.f;
	/**
	 * Raw progress of the mirroring bar, stored and sent unscaled; it defaults to 50 when nothing
	 * is stored.
	 */
	private int mirroringScaleValue=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hudApplication = (HudApplication) this.getApplication();
		// Zero animation resources disable the transition animation, so screen switches appear
		// instant.
		overridePendingTransition(0, 0);
		initView();
		this.loadSetting();
	}
	
	@Override
	protected void onDestroy() {
		// Persists the last values even when the user leaves through a navigation button.
		this.saveSetting();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.keystone_back_btn:
			finish();
			break;
		case R.id.keystone_bright_sound_btn:
			// finish comes before startActivity, so the new screen replaces this one instead of
			// stacking on top of it.
			finish();
			startActivity(new Intent(KeyStoneControl.this, BrightnessControl.class));
			break;
		case R.id.keystone_notification_btn:
			finish();
			startActivity(new Intent(KeyStoneControl.this, NotificationControl.class));
			break;
		case R.id.keystone_obd2_btn:
			finish();
			startActivity(new Intent(KeyStoneControl.this, SpeedControl.class));
			break;
		case R.id.keystone_software_upgrade_btn:
			finish();
			startActivity(new Intent(KeyStoneControl.this, SoftwareUpdateActivity.class));
			break;
		default:
			break;
		}
	}
	
	// Forwards the mirroring scale to the cast service (message type 3).
	private void setPortraitScale(float scale) {
		// Without a messenger the scale is not sent, but the caller still saves it.
		if (hudApplication.castMessenger == null) {
			return;
		}
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		data.putFloat("portraitScale", scale);
		msg.what = CydeviaCastService.REQUEST_PORTRAIT_SCALE_SETTING;
		msg.setData(data);
		try {
			hudApplication.castMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		if (fromUser) {
			if (seekbar.getId() == R.id.keystone_seekbar) {
				// seek bar range maps onto a keystone value of 0..0.1
				keyStoneValue=(float)progress / seekbar.getMax() * 0.1f;
				// For example, progress 50 on a bar with max 100 gives 50 / 100 * 0.1 = 0.05.
				KeyStoneCommandPacket keystone = new KeyStoneCommandPacket();
				keystone.setKeyStone(this.keyStoneValue);
			
				hudApplication.hudNetworkManager.sendPacket(keystone);
			} else if(seekbar.getId() == R.id.hud_scale_seekbar){
				// seek bar range maps onto a layout size of 0..0.2
				hudScaleValue=(float)progress / seekbar.getMax() * 0.2f;
				LayoutSizeCommandPacket layoutSize = new LayoutSizeCommandPacket();
				layoutSize.setLayoutSize(hudScaleValue);
				hudApplication.hudNetworkManager.sendPacket(layoutSize);
			}else {
				// Any other bar that has this listener falls here, which in initView is only the
				// mirroring bar.
				mirroringScaleValue=progress;
				this.setPortraitScale((float)this.mirroringScaleValue);
			}
			// Saving after every user change keeps the preferences current even if onDestroy is
			// never reached.
			this.saveSetting();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

	private void initView() {
		setContentView(R.layout.activity_hud_keystone);
		mbBack_btn = (Button) findViewById(R.id.keystone_back_btn);
		mbBack_btn.setOnClickListener(this);

		Button bright_sound_btn = (Button) this
				.findViewById(R.id.keystone_bright_sound_btn);
		bright_sound_btn.setOnClickListener(this);

		Button set_notification_btn = (Button) this
				.findViewById(R.id.keystone_notification_btn);
		set_notification_btn.setOnClickListener(this);

		Button obd2_btn = (Button) this.findViewById(R.id.keystone_obd2_btn);
		obd2_btn.setOnClickListener(this);
		
		Button swupgrade_btn = (Button) this.findViewById(R.id.keystone_software_upgrade_btn);
		swupgrade_btn.setOnClickListener(this);
		
		Button keystone_btn = (Button) this.findViewById(R.id.keystone_key_stone_btn);
		keystone_btn.setOnClickListener(this);

		SeekBar sb = (SeekBar) this.findViewById(R.id.keystone_seekbar);
		sb.setOnSeekBarChangeListener(this);
		
		SeekBar sb2 = (SeekBar) this.findViewById(R.id.hud_scale_seekbar);
		sb2.setOnSeekBarChangeListener(this);
		
		SeekBar sb3 = (SeekBar) this.findViewById(R.id.mirroring_scale_seekbar);
		sb3.setOnSeekBarChangeListener(this);		
	}
	
	private void loadSetting() {
		SeekBar sb = (SeekBar) this.findViewById(R.id.keystone_seekbar);
		keyStoneValue=hudApplication.settings.getFloat("cydevia_keystone_pref", 0.0f);
		// Reverses the onProgressChanged mapping; with max 100, a stored 0.05 gives 0.05 * 100 /
		// 0.1 = 50 after truncation to int. Progress set here arrives with fromUser false, so
		// restoring sends nothing.
		sb.setProgress((int)(keyStoneValue*sb.getMax()/0.1f));
		
		sb = (SeekBar) this.findViewById(R.id.hud_scale_seekbar);
		hudScaleValue=hudApplication.settings.getFloat("cydevia_hud_scale_pref", 0.0f);
		sb.setProgress((int)(hudScaleValue*sb.getMax()/0.2f));
		
		sb = (SeekBar) this.findViewById(R.id.mirroring_scale_seekbar);
		mirroringScaleValue=hudApplication.settings.getInt("cydevia_mirroring_scale_pref", 50);
		sb.setProgress(mirroringScaleValue);

	}
	private void saveSetting() {
		// The editor is shared from the application object; the puts below take effect only at
		// commit.
		SharedPreferences.Editor editor = hudApplication.editor;
		
		editor.putFloat("cydevia_keystone_pref", this.keyStoneValue);
		editor.putFloat("cydevia_hud_scale_pref", this.hudScaleValue);
		editor.putInt("cydevia_mirroring_scale_pref", this.mirroringScaleValue);
		// commit writes to storage synchronously on the calling thread.
		editor.commit();
	}
}
