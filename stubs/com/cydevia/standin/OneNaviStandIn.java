// Stand-in for the OneNavi navigation app: it binds the app's oneNaviService and sends NaviHUDData.
package com.cydevia.standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.cydevia.tbt.oneNaviService;
import com.pritabex.smarthud.NaviHUDBasicData;
import com.pritabex.smarthud.NaviHUDData;
import com.pritabex.smarthud.NaviHUDLaneData;
import com.pritabex.smarthud.NaviHUDSafeData;
import com.pritabex.smarthud.NaviHUDTbtData;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/**
 * Binds com.cydevia.hudcontrol/com.cydevia.tbt.oneNaviService with the OneNavi start action and
 * sends guidance as Message what=1 with the NaviHUDData under "NAVIDATA_INZINIOUS". Under
 * Robolectric a bind does not reach a service by itself: attach() creates the app's service, and
 * connect() then hands its onBind binder to the bind. The Bundle is written to a Parcel and read
 * back before sending, as it would be between two processes.
 */
public class OneNaviStandIn {
    static final String TAG = "hud OneNaviStandIn";

    public static final String ACTION = "com.cydevia.tbt.action.ONENAVI_CONNECTION_START";
    public static final ComponentName COMPONENT =
            new ComponentName("com.cydevia.hudcontrol", "com.cydevia.tbt.oneNaviService");
    public static final String KEY_NAVIDATA = "NAVIDATA_INZINIOUS";
    public static final int WHAT_TBT_DATA = 1;

    /**
     * The values the app forwards to the HUD. Lane data is sent only when hasLane is true.
     */
    public static class Guidance {
        public int naviDisplayStatus;
        public int naviStatus;
        public int posSpeed;
        public int totalDistance;
        public long totalTime;
        public int curTbtDistance;
        public int curTbtCode;
        public String curTbtName;
        public int nextTbtDistance;
        public int nextTbtCode;
        public String nextTbtName;
        public boolean isSafe;
        public int safeCode;
        public int safeDistance;
        public int safeId;
        public int safeSpeedLimit;
        public boolean isBlock;
        public int blockDistance;
        public int blockSpeed;
        public boolean hasLane;
        public boolean isLane;
        public int laneDistance;
        public int laneCount;
        public ArrayList<Integer> laneTurnInfo;
        public ArrayList<Integer> laneEtcInfo;
        public ArrayList<Integer> laneAvailable;

        public NaviHUDData toNaviHUDData() {
            NaviHUDBasicData basic = new NaviHUDBasicData();
            basic.setNaviDisplayStatus(naviDisplayStatus);
            basic.setNaviStatus(naviStatus);
            basic.setPosSpeed(posSpeed);
            basic.setTotalDistance(totalDistance);
            basic.setTotalTime(totalTime);

            NaviHUDTbtData current = new NaviHUDTbtData();
            current.setTbtDistance(curTbtDistance);
            current.setTbtCode(curTbtCode);
            current.setTbtName(curTbtName);

            NaviHUDTbtData next = new NaviHUDTbtData();
            next.setTbtDistance(nextTbtDistance);
            next.setTbtCode(nextTbtCode);
            next.setTbtName(nextTbtName);

            NaviHUDSafeData safe = new NaviHUDSafeData();
            safe.setIsSafe((byte) (isSafe ? 1 : 0));
            safe.setSafeCode(safeCode);
            safe.setSafeDistance(safeDistance);
            safe.setSafeId(safeId);
            safe.setSafeSpeedLimit(safeSpeedLimit);
            safe.setIsBlock((byte) (isBlock ? 1 : 0));
            safe.setBlockDistance(blockDistance);
            safe.setBlockSpeed(blockSpeed);

            NaviHUDData data = new NaviHUDData();
            data.setBasicData(basic);
            data.setCurrentTbt(current);
            data.setNextTbt(next);
            data.setSafeData(safe);

            if (hasLane) {
                NaviHUDLaneData lane = new NaviHUDLaneData();
                lane.setIsLane((byte) (isLane ? 1 : 0));
                lane.setLaneDistance(laneDistance);
                lane.setLaneCount(laneCount);
                lane.setLaneTurnInfo(laneTurnInfo);
                lane.setLaneEtcInfo(laneEtcInfo);
                lane.setLaneAvailable(laneAvailable);
                data.setLaneData(lane);
            }
            return data;
        }
    }

    private final Context context;
    private ServiceController<oneNaviService> service = null;
    private volatile Messenger messenger = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected : " + name);
            messenger = binder != null ? new Messenger(binder) : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected : " + name);
            messenger = null;
        }
    };

    public OneNaviStandIn(Context context) {
        this.context = context;
    }

    public static Intent bindIntent() {
        Intent intent = new Intent(ACTION);
        intent.setComponent(COMPONENT);
        return intent;
    }

    // Creates the app's oneNaviService, so that connect() reaches it.
    public void attach() {
        service = Robolectric.buildService(oneNaviService.class, bindIntent()).create();
    }

    /**
     * Binds the service. With attach() done, the service's onBind runs here and its binder is
     * what the bind delivers; the connection completes when the main looper runs.
     */
    public boolean connect() {
        Intent intent = bindIntent();
        if (service != null) {
            IBinder binder = service.get().onBind(intent);
            Shadows.shadowOf((Application) context.getApplicationContext())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, binder);
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isConnected() {
        return messenger != null;
    }

    // Unbinds; with attach() done the service's onUnbind runs too.
    public void disconnect() {
        context.unbindService(connection);
        messenger = null;
        if (service != null) {
            service.get().onUnbind(bindIntent());
        }
    }

    public void send(Guidance guidance) throws RemoteException {
        send(guidance.toNaviHUDData());
    }

    public void send(NaviHUDData naviHUDData) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_NAVIDATA, naviHUDData);

        // Read back as the binder does (Parcel.readBundle): a Bundle made empty and then filled
        // by readFromParcel would keep an empty map beside the parcelled data, and copies of it
        // (Message.obtain(msg)) could not unparcel.
        Parcel parcel = Parcel.obtain();
        Bundle received;
        try {
            bundle.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            received = Bundle.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }

        Message msg = Message.obtain(null, WHAT_TBT_DATA);
        msg.setData(received);
        messenger.send(msg);
    }
}
