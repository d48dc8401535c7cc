/*
 * Notification listener that forwards each posted notification to DecisionMaker. Through a local
 * binder, code in the same process can cancel notifications and look them up among the active
 * ones. A bind with ACTION_CUSTOM returns that local binder; any other bind gets the platform
 * listener binder. getConnect reads the secure setting that lists enabled listeners to tell
 * whether this one is on.
 */
package com.cydevia.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public class NotificationService extends NotificationListenerService {
	
	private static final String TAG = "hud NotificationListener";
	
	public static final String ACTION_CUSTOM = "com.cydevia.NotificationService";
	public static final String NOTIFICATION_NAME = "cydevia.hudcontrol";
	
	
	public class LocalBinder extends Binder {
		public NotificationService getService() {
			return NotificationService.this;
		}
	}
	private final IBinder mBinder = new LocalBinder();

	public NotificationService() {
		Log.v(TAG, "Created listener");
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// super.onBind still runs for the custom action, but its binder is discarded in favour of
		// mBinder.
		if(intent.getAction().equals(ACTION_CUSTOM)) {
			super.onBind(intent);
			return mBinder;
		}
		else {
			return super.onBind(intent);
		}
	}
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String mKey;
		try {
			// StatusBarNotification.getKey exists only from API 20, so older devices pass a null
			// key.
			if(Build.VERSION.SDK_INT >= 20) mKey = sbn.getKey(); else mKey = null;
			DecisionMaker dm = new DecisionMaker();
			
			// Each notification gets a new DecisionMaker, tagged with the source "listener". A
			// NullPointerException from the call is logged, and the notification is then dropped.
			dm.handleActionAdd(sbn.getNotification(), sbn.getPackageName(), sbn.getTag(), sbn.getId(), mKey, getApplicationContext(), "listener");
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e(TAG, "NPE");
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

	public void doRemove(String p, String t, int id) {
		Log.d(TAG, p+t+id);
		try {
			// A SecurityException from the cancel is not rethrown. Instead its message and stack
			// trace are saved in the default preferences under "lastBug".
			cancelNotification(p, t, id);
		} catch (SecurityException se) {
			try {
				String mError = se.getMessage();
				StringWriter sErr = new StringWriter();
				se.printStackTrace(new PrintWriter(sErr));
				mError = mError.concat(sErr.toString());
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sp.edit();
				// apply writes asynchronously, and each saved error overwrites the previous one.
				editor.putString("lastBug", mError);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@SuppressLint("NewApi")
	public void doRemove(String s) {
		Log.d(TAG, s);
		try {
			// Cancels by key, with the same error capture as the three-argument form.
			cancelNotification(s);
		} catch (SecurityException se) {
			try {
				String mError = se.getMessage();
				StringWriter sErr = new StringWriter();
				se.printStackTrace(new PrintWriter(sErr));
				mError = mError.concat(sErr.toString());
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("lastBug", mError);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * True only if an active notification has the same package and id and a tag equal to t. Two
	 * null tags count as equal, and a single null tag never matches.
	 */
	public boolean isNotificationValid(String p, String t, int id) {
		StatusBarNotification [] ac = getActiveNotifications();
		String hisTag;
		String hisPack;
		int hisId;
		
		for (StatusBarNotification notification : ac) {
			hisTag = notification.getTag();
			hisPack = notification.getPackageName();
			hisId = notification.getId();
			
			if(hisPack.equals(p)) {
				if(hisId == id) {
					if(t == null && hisTag == null) {
						return true;
					} else if (t != null && hisTag != null) {
						if(hisTag.equals(t)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void onCreate() {
		
	}

	@Override
	public void onDestroy() {}

	// checks via the secure settings whether this listener is enabled
	public boolean getConnect() {
		
		try {
			// The setting name is looked up by reflection; any exception, including a missing
			// field, ends in false.
			Field field = Settings.Secure.class.getField("ENABLED_NOTIFICATION_LISTENERS");
			if(field.getType() == String.class) {
				String action = (String)field.get(null);
				String enableNotificationListeners = Settings.Secure.getString( getApplicationContext().getContentResolver(), action);

				if (enableNotificationListeners == null)
				{
				    return false;
				}
				else {
					// The setting lists enabled listener components, and a substring match on
					// NOTIFICATION_NAME counts as enabled.
					return enableNotificationListeners.contains(NOTIFICATION_NAME);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
}
