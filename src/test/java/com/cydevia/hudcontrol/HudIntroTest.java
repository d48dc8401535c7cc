/*
 * Robolectric tests drive the HudIntro launch activity through its permission and system-write
 * checks, then check which activity, if any, it starts next. Each test prepares the environment
 * through AppRun before building the activity, because the checks run during setup(). The main
 * looper is then advanced by HudIntro.INTRO_TIME so that the intro's delayed work has run before
 * the started intents are read.
 */
package com.cydevia.hudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HudIntroTest {

    @Test
    public void allGrantedStartsTheMainScreenAfterTheDelay() {
        // Permissions are granted before setup(), which runs the activity's lifecycle. That way
        // the intro finds nothing to ask for and goes straight to its timed start.
        AppRun.grantPermissions();
        HudIntro intro = Robolectric.buildActivity(HudIntro.class).setup().get();
        // Nothing is started yet: the main screen is launched only once the intro delay has passed
        // on the looper clock.
        assertNull(shadowOf(intro).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HudIntro.INTRO_TIME));
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(HudMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void permissionsGrantedAtThePromptStartTheMainScreenOnce() {
        ActivityController<HudIntro> controller = Robolectric.buildActivity(HudIntro.class).setup();
        HudIntro intro = controller.get();
        // Reuses the exact array the activity requested, so the result callback gets matching
        // permission names.
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        // The system's prompt pauses the screen; its answer comes before the screen resumes.
        controller.pause();
        AppRun.grantPermissions();
        // A new int array holds only zeros, and zero is PERMISSION_GRANTED, so every asked
        // permission is reported granted.
        intro.onRequestPermissionsResult(HudIntro.REQUEST_CODE_FOR_PERMISSION, asked, new int[asked.length]);
        controller.resume();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HudIntro.INTRO_TIME));
        // Intents are counted rather than just the first one taken. If both the result callback
        // and the resume path started the main screen, the count would be 2 and the test would
        // fail.
        int mains = 0;
        Intent started;
        while ((started = shadowOf(intro).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(HudMainActivity.class.getName())) {
                mains++;
            }
        }
        assertEquals(1, mains);
    }

    @Test
    public void aDeniedPermissionFinishes() {
        HudIntro intro = Robolectric.buildActivity(HudIntro.class).setup().get();
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Only the last entry is denied and the rest stay granted, so a single refusal among
        // grants must be enough to finish.
        results[asked.length - 1] = PackageManager.PERMISSION_DENIED;
        intro.onRequestPermissionsResult(HudIntro.REQUEST_CODE_FOR_PERMISSION, asked, results);

        assertTrue(intro.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HudIntro.INTRO_TIME));
        Intent started;
        while ((started = shadowOf(intro).getNextStartedActivity()) != null) {
            // Any intent left after finishing must carry no component, so no app activity was
            // started explicitly.
            assertNull(started.getComponent());
        }
    }

    @Test
    public void withoutSystemWriteTheNoticeShowsAndRejectFinishes() {
        AppRun.grantPermissions();
        // Without system-write permission, the intro shows its notice dialog during setup().
        AppRun.allowSystemWrite(false);
        ActivityController<HudIntro> controller = Robolectric.buildActivity(HudIntro.class).setup();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());

        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets posted work from the click handler run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
