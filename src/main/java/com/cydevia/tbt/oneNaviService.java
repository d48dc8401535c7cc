/*
 * Bound service through which a client delivers TBT data as Messenger messages. Binding with
 * ONE_NAVI_START_ACTION marks TBT connected in HudApplication, sends WHAT_ONE_NAVI_CONNECTED to
 * the TBT mediator and returns a binder for handler; any other action gets null. The handler
 * forwards the newest data message and arms a 5-second watchdog. Unbinding or a watchdog timeout
 * marks TBT disconnected, sends WHAT_ONE_NAVI_DISCONNECTED and stops the service.
 */
package com.cydevia.tbt;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.cydevia.hudcontrol.HudApplication;

public class oneNaviService extends Service
{
    static final String TAG = "hud oneNaviService";
    public final static int    WHAT_ONE_NAVI_TBT_DATA               = 0x01;
    public static final int    WHAT_ONE_NAVI_CONNECTED              = 0xFFFFF1;
    public static final int    WHAT_ONE_NAVI_DISCONNECTED           = 0xFFFFF2;

    public static final String ONE_NAVI_START_ACTION                = "com.cydevia.tbt.action.ONENAVI_CONNECTION_START";
    
    static final int           WHAT_ONE_NAVI_ALIVE_CHECK            = 0xFFFFFF;
    static final long          ONE_NAVI_ALIVE_CHECK_TIMEOUT         = 5000;  // 5초 안에 tbt data가 오지 않으면 onavi 앱이 죽거나 연결이 끊긴 것으로 판단.
    
    HudApplication             hudApplication                       = null;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The application object must be a HudApplication, or this cast throws.
        hudApplication = (HudApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        String action = intent.getAction();

        Log.e(TAG, "oneNaviService onBind action : " + action);

        if (ONE_NAVI_START_ACTION.equals(action))
        {
            if(hudApplication!=null)
            {
                hudApplication.setTBTConnected(true);
                hudApplication.sendMessageToTBTMediator(Message.obtain(null, WHAT_ONE_NAVI_CONNECTED));               
            }
            return new Messenger(handler).getBinder();
        }
        else
            return null;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        String action = intent.getAction();
        Log.e(TAG, "oneNaviService onUnbind action : "+action);
        if (ONE_NAVI_START_ACTION.equals(action))
        {
            if(hudApplication!=null)
            {
                hudApplication.setTBTConnected(false);
                hudApplication.sendMessageToTBTMediator(Message.obtain(null, WHAT_ONE_NAVI_DISCONNECTED));               
            }
            // Cancels a pending watchdog so that it does not report a second disconnect after
            // unbinding.
            handler.removeMessages(WHAT_ONE_NAVI_ALIVE_CHECK);
            stopSelf();
        }

        return super.onUnbind(intent);
    }

    Handler handler = new Handler()
                    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case WHAT_ONE_NAVI_TBT_DATA:
                {
                    // The watchdog is cancelled before the checks below. It is re-armed only when
                    // data is forwarded, so dropped data leaves no timeout pending.
                    removeMessages(WHAT_ONE_NAVI_ALIVE_CHECK);
                    if(hudApplication==null || 
                            !hudApplication.isHudConnect() ||
                            !hudApplication.isTBTConnected() ||
                            hudApplication.getHUDMode()==4)
                        break;               
                    // Skips this TBT data while newer data is queued, so that only the latest is
                    // forwarded.
                    if (hasMessages(WHAT_ONE_NAVI_TBT_DATA))
                        break;
                    // A copy is sent because the Looper recycles msg once handleMessage returns.
                    hudApplication.sendMessageToTBTMediator(Message.obtain(msg));
                    // Fires ONE_NAVI_ALIVE_CHECK_TIMEOUT (5000 ms) after this data unless newer
                    // forwarded data re-arms it first.
                    sendEmptyMessageAtTime(WHAT_ONE_NAVI_ALIVE_CHECK, SystemClock.uptimeMillis() + ONE_NAVI_ALIVE_CHECK_TIMEOUT );
                    break;
                }
                case WHAT_ONE_NAVI_ALIVE_CHECK:
                {
                    //tbt data가 끊어지거나 onavi가 죽었을 경우 연결 해제를 알리고 서비스를 종료.
                    Log.i(TAG, "OneNavi may be died.");
                    if(hudApplication!=null)
                    {
                        hudApplication.setTBTConnected(false);
                        hudApplication.sendMessageToTBTMediator(Message.obtain(null, WHAT_ONE_NAVI_DISCONNECTED));
                    }
                    // Stops the service even though the client may still be bound.
                    stopSelf();
                    break;
                }
            }
        }
                    };

}
