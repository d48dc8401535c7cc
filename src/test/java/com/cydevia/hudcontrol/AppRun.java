package com.cydevia.hudcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cydevia.ble_uart_test.DeviceListActivity;
import com.cydevia.cast.CydeviaCastService;
import com.cydevia.network.HudNetworkManager;
import com.cydevia.standin.HudStandIn;
import com.cydevia.utils.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Plays the user's and the system's part in starting the app from HudIntro. */
public final class AppRun {

    private AppRun() {
    }

    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(HudIntro.requiredPermissions);
    }

    static void allowSystemWrite(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user's choice in the system's notification-access page. */
    static void allowNotificationAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_NOTIFICATION_LISTENERS,
                allowed ? new ComponentName(app, NotificationService.class).flattenToString() : "");
    }

    /** Robolectric does not create bound services by itself: the system's part, for the app's own services. */
    static <T extends Service> T serveBind(Class<T> serviceClass, Intent bindIntent) {
        T service = Robolectric.buildService(serviceClass, bindIntent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, bindIntent.getComponent(), service.onBind(bindIntent));
        return service;
    }

    /** Starts the app as a user would: HudIntro, all permissions granted, then the main screen. */
    static ActivityController<HudMainActivity> startMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Each start is a new process: no manager is left from a run that did not destroy its screens.
        HudNetworkManager.hudNetworkManager = null;
        grantPermissions();
        allowNotificationAccess(true);
        serveBind(NotificationService.class,
                new Intent(app, NotificationService.class).setAction(NotificationService.ACTION_CUSTOM));
        serveBind(CydeviaCastService.class, new Intent(app, CydeviaCastService.class));

        HudIntro intro = Robolectric.buildActivity(HudIntro.class).setup().get();
        idle(HudIntro.INTRO_TIME);
        Intent main = shadowOf(intro).getNextStartedActivity();
        ActivityController<HudMainActivity> controller = Robolectric.buildActivity(HudMainActivity.class, main).setup();
        idle(0);
        return controller;
    }

    /** The app's start with the HUD stand-in in reach, then the user connects it (hud_sw, device list). */
    static ActivityController<HudMainActivity> startConnected(HudStandIn hud) {
        hud.attach(RuntimeEnvironment.getApplication());
        ActivityController<HudMainActivity> controller = startMain();
        HudMainActivity main = controller.get();
        main.findViewById(R.id.hud_sw).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        controller.resume();
        idle(0);
        return controller;
    }

    /** Runs the main looper until done holds, for at most 10 s: the app's own threads post to it. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
