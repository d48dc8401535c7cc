/*
 * Bound service that hands each client a Messenger wrapping a Handler made in onCreate; the
 * Handler adds no message handling, so messages sent through the binder are received and
 * discarded.
 */
package com.cydevia.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

public class NavigationService extends Service {
	
	private static final String TAG = "hud NavigationService";
	private Handler mHandler;
	
	public NavigationService() {
		Log.v(TAG, "Created listener");
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "bind");
		return new Messenger(mHandler).getBinder();
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	@Override
	public void onCreate() {
		mHandler = new Handler();
	}

	@Override
	public void onDestroy() {}
}
