/*
 * Shows a full-screen intro, then opens HudMainActivity once the needed permissions are in place.
 * Each onResume checks the runtime permissions on Android 6.0 and later, asks for the missing
 * ones, and continues to doIntro only when all are granted; a denial shows a toast and closes the
 * screen. doIntro also needs the system write permission, which is requested through a dialog that
 * leads to the system settings page. On the first launch the main screen opens after INTRO_TIME
 * through introHandler, and the first-launch flag in a private preference file is cleared only
 * then; later launches go straight on.
 */
package com.cydevia.hudcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

public class HudIntro extends AppCompatActivity {
	final static String TAG = "hud HudIntro";
	
	/**
	 * The delay in milliseconds, used only on the first launch.
	 */
	final static long INTRO_TIME = 3000L;
	static final String KEY_INTRO_PREFERENCE = "intro_preference";
	
	/**
	 * Matched in onRequestPermissionsResult to recognise this screen's own request.
	 */
	static final int REQUEST_CODE_FOR_PERMISSION = 1000;

	/**
	 * Non-null while the write permission dialog is built, so repeated checks do not stack a
	 * second dialog.
	 */
	AlertDialog systemPermissionAlertDialog = null;
	/**
	 * Holds the first launch's delayed start, so that only one is pending and leaving drops it.
	 */
	final Handler introHandler = new Handler();
	/**
	 * Each entry is checked separately in onResume, and only the ones not yet granted are
	 * requested.
	 */
	static final String[] requiredPermissions = {
		android.Manifest.permission.INTERNET,
		android.Manifest.permission.READ_EXTERNAL_STORAGE,
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
		android.Manifest.permission.ACCESS_NETWORK_STATE,
		android.Manifest.permission.READ_PHONE_STATE,
		android.Manifest.permission.ACCESS_COARSE_LOCATION,
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.READ_CONTACTS,
		android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
		android.Manifest.permission.BLUETOOTH,
		android.Manifest.permission.BLUETOOTH_ADMIN,
		android.Manifest.permission.ACCESS_WIFI_STATE,
		android.Manifest.permission.CHANGE_WIFI_STATE,
		android.Manifest.permission.ACCESS_NETWORK_STATE,
		android.Manifest.permission.CHANGE_NETWORK_STATE,
		android.Manifest.permission.RECEIVE_SMS
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hud_intro);

		// 인트로에서 풀 스크린 유지
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
	}

	@Override
	protected void onResume() {
		// The check runs on every resume, so coming back from the permission prompt or the write
		// settings page runs the whole sequence again.
		super.onResume();

		// Below Android 6.0 permissions are granted at install time, so the intro goes on
		// directly.
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) { // >= SDK 23
			ArrayList<String> requestPermissionList = new ArrayList<>();

			for (String requiredPermission : requiredPermissions) {
				if (checkSelfPermission(requiredPermission) != PackageManager.PERMISSION_GRANTED) {
					Log.i(TAG, "requried permission : " + requiredPermission);
					requestPermissionList.add(requiredPermission);
				}
			}

			if (requestPermissionList.isEmpty() == true) {
				doIntro();
			} else {
				// The answer arrives in onRequestPermissionsResult.
				requestPermissions(requestPermissionList.toArray(new String[0]), REQUEST_CODE_FOR_PERMISSION);
			}
		} else {
			doIntro();
		}
	}

	@Override
	protected void onPause() {
		// The next onResume posts the delayed start again.
		introHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_FOR_PERMISSION:
			boolean result = true;
			// The first denied entry stops the loop. If the arrays are empty the loop does not
			// run, result stays true and the intro continues.
			for (int index = 0; index < permissions.length; index++) {
				if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
					result = false;
					break;
				}
			}

			if (result == true) {
				doIntro();
			} else {
				Toast.makeText(this, "Permission needed to control hud", Toast.LENGTH_SHORT).show();
				// Returning here skips the call to the superclass for a denial.
				finish();
				return;
			}
			break;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private boolean isFirst() {
		// The first-launch flag defaults to true when absent.
		SharedPreferences sharedPreferences = getSharedPreferences("cydevia_setting", MODE_PRIVATE);
		boolean isFirst = sharedPreferences.getBoolean(KEY_INTRO_PREFERENCE, true);

		return isFirst;
	}

	private void saveSettings() {
		SharedPreferences sharedPreferences = getSharedPreferences("cydevia_setting", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// Cleared after the first intro, so later launches skip the delay.
		editor.putBoolean(KEY_INTRO_PREFERENCE, false);

		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Returns true below Android 6.0 or when system settings may already be written. Otherwise it
	 * shows the dialog if none exists and returns false, so doIntro stops until a later onResume
	 * finds the permission granted.
	 */
	private boolean hasSystemWritePermission() {
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
			if (Settings.System.canWrite(this) == false) {
				if (systemPermissionAlertDialog == null) {
					systemPermissionAlertDialog = new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Notice")
							.setMessage("System write permission is needed to connect to HUD.").setCancelable(false)
							.setPositiveButton("Agree", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing the field lets the next check build a new dialog if
									// the user comes back without granting.
									systemPermissionAlertDialog.dismiss();
									systemPermissionAlertDialog = null;

									Intent permissionSettingIntent = new Intent(
											Settings.ACTION_MANAGE_WRITE_SETTINGS);
									// The package URI opens the write settings page for this app
									// directly.
									permissionSettingIntent.setData(Uri.parse("package:" + getPackageName()));
									startActivity(permissionSettingIntent);
								}
							}).setNegativeButton("Reject", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Rejecting closes the intro without opening the main screen.
									finish();
								}
							}).create();
					systemPermissionAlertDialog.show();
				}

				return false;
			}
		}

		return true;
	}

	private void doIntro() {
		// Android M 6.0 System Write Permission
		if (hasSystemWritePermission() == true) {
			if (isFirst()) {
				// On the first run the flag is saved only after the delay fires, so leaving
				// earlier keeps the next launch "first". A start already pending is replaced.
				introHandler.removeCallbacksAndMessages(null);
				introHandler.postDelayed(new Runnable() {
					public void run() {
						Intent intent = new Intent(HudIntro.this, HudMainActivity.class);
						startActivity(intent);
						// The flag is cleared only after the main screen has been started, so an
						// interrupted first launch still counts as first.
						saveSettings();
						finish();
						// The fade applies only on the first launch; later launches use no
						// animation.
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}, INTRO_TIME);
			} else {
				// Later launches open the main screen at once, with no delay and no transition.
				Intent intent = new Intent(HudIntro.this, HudMainActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	}
}
