/*
 * Drives the app's cast mode end to end under Robolectric, with the hud object connected before
 * each test and the cast client listening for frames. chooseCydeviaCast opens the mode panel and
 * returns the capture request. startCasting answers that request with the granted result from
 * captureGrant and waits until the client is connected. enqueue walks from the application's
 * castMessenger to the running service and feeds it JPEGs made by jpeg. Every wait goes through
 * AppRun.await, which keeps running the main looper while the app's own threads post to it.
 */
package com.cydevia.hudcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.cydevia.cast.CydeviaCastService;
import com.cydevia.cast.NetworkInfo;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.event.CydeviaAppStartEventPacket;
import com.cydevia.standin.HudCastClient;
import com.cydevia.standin.HudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * CydeviaCast: the mode choice asks for screen capture, the grant starts CydeviaCastService's native
 * broadcaster, the HUD's cast client gets the JPEG frames whole, and HUD mode stops it. Robolectric's
 * screen capture draws nothing into the service's ImageReader, so the frames are handed to the
 * broadcaster through the service's own enqueueJpegData.
 */
@RunWith(RobolectricTestRunner.class)
public class CydeviaCastTest {
    /** MediaProjection.MEDIA_PROJECTION_REQUIRES_CALLBACK, on only for apps that target Android 14+. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh hud whose record
     * of received packets starts empty.
     */
    private final HudStandIn hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", "CYDEVIA-HUD&1.3.0&1.0.0");
    private final HudCastClient castClient = new HudCastClient();
    private ActivityController<HudMainActivity> controller;
    private HudMainActivity main;

    /**
     * The overrides are set before startConnected creates any activity: the first set enables no
     * change and the second turns the callback requirement off. The cast client starts last, after
     * the app is connected.
     */
    @Before
    public void startAndConnect() {
        // The system's answer for this app (targetSdk 30); Robolectric turns every compat change on.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
                Collections.singleton(MEDIA_PROJECTION_REQUIRES_CALLBACK)));
        controller = AppRun.startConnected(hud);
        main = controller.get();
        castClient.start();
    }

    @After
    public void leave() {
        // Destroying the screens and then idling lets teardown work posted to the main looper run
        // before the client stops. Clearing the overrides last leaves Robolectric's defaults for
        // the next test.
        controller.pause().stop().destroy();
        AppRun.idle(0);
        castClient.stop();
        Compatibility.clearOverrides();
    }

    @Test
    public void theNativeListHoldsTheLoopbackFreeInterfacesWithTheirBroadcastAddresses() throws Exception {
        // getNetworkInfoList is private, so it is reached by reflection. Each entry is reduced to
        // a "name broadcast" string in a set, so neither order nor duplicates affect the
        // comparison.
        Method getList = HudMainActivity.class.getDeclaredMethod("getNetworkInfoList");
        getList.setAccessible(true);
        Set<String> listed = new HashSet<>();
        for (Object info : (List<?>) getList.invoke(main)) {
            listed.add(((NetworkInfo) info).ifName + " " + ((NetworkInfo) info).broadCastAddress);
        }

        // The expected set is rebuilt from the JVM's own interfaces with one rule: not loopback,
        // an IPv4 address, and a broadcast address that is not null.
        Set<String> expected = new HashSet<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                if (!ni.isLoopback() && address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
                    expected.add(ni.getName() + " " + address.getBroadcast().getHostAddress());
                }
            }
        }
        assertEquals(expected, listed);
    }

    @Test
    public void choosingCydeviaCastAsksForScreenCapture() {
        ShadowActivity.IntentForResult request = chooseCydeviaCast();

        // Intent does not compare by value, so only the target components of the two intents are
        // compared.
        assertEquals(4, hud.last(CydeviaModeCommandPacket.class).getMode());
        assertTrue(((ToggleButton) main.findViewById(R.id.cydevia_cast_sw)).isChecked());
        MediaProjectionManager projections = (MediaProjectionManager) main.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(projections.createScreenCaptureIntent().getComponent(), request.intent.getComponent());
    }

    @Test
    public void aGrantedCaptureStartsTheBroadcasterWhichServesEachFrameWhole() throws Exception {
        startCasting();

        // The seeds differ, so the two frames differ. A count of 2, with the last frame equal to
        // the second byte for byte, shows that each frame reached the client whole.
        byte[] first = jpeg(1);
        byte[] second = jpeg(2);
        enqueue(first);
        enqueue(second);

        AppRun.await(() -> castClient.getFrameCount() == 2);
        assertArrayEquals(second, castClient.getLastFrame());
    }

    @Test
    public void choosingHudModeStopsTheBroadcast() throws Exception {
        startCasting();

        // idle(0) runs the work the click posts, which must send the mode command and stop the
        // broadcaster.
        main.findViewById(R.id.android_hud).performClick();
        AppRun.idle(0);

        assertBroadcastStoppedInHudMode();
    }

    @Test
    public void switchingTheCastSwitchOffStopsTheBroadcast() throws Exception {
        startCasting();

        // Turning the switch off must also move the mode group back to HUD mode before the
        // broadcast stops.
        main.findViewById(R.id.cydevia_cast_sw).performClick();
        AppRun.idle(0);

        assertEquals(R.id.android_hud, ((RadioGroup) main.findViewById(R.id.cydevia_mode_group)).getCheckedRadioButtonId());
        assertBroadcastStoppedInHudMode();
    }

    @Test
    public void aSecondStartWhileCastingRestartsTheBroadcast() throws Exception {
        startCasting();

        // An app-start event from the hud while casting must make the client see a second
        // connection. That shows the broadcaster restarted, and a new frame must still arrive
        // whole afterwards.
        CydeviaAppStartEventPacket appStart = new CydeviaAppStartEventPacket();
        appStart.setCydeviaAppStart(false);
        hud.send(appStart);
        AppRun.idle(0);

        AppRun.await(() -> castClient.getConnectionCount() == 2 && castClient.isConnected());
        byte[] frame = jpeg(3);
        enqueue(frame);
        AppRun.await(() -> castClient.getFrameCount() == 1);
        assertArrayEquals(frame, castClient.getLastFrame());
    }

    private void assertBroadcastStoppedInHudMode() throws Exception {
        // Losing the client alone does not prove much. A refused connection to the cast port on
        // loopback shows that the server socket itself is closed.
        assertEquals(7, hud.last(CydeviaModeCommandPacket.class).getMode());
        AppRun.await(() -> !castClient.isConnected());
        try (Socket socket = new Socket("127.0.0.1", HudCastClient.PORT)) {
            fail("the broadcaster still listens");
        } catch (ConnectException expected) {
        }
    }

    /** The user opens the mode panel and picks CydeviaCast; returns the screen-capture request. */
    private ShadowActivity.IntentForResult chooseCydeviaCast() {
        // The cast radio is reached through hud_mode_layout. idle(0) lets the click's posted work
        // start the capture request, so getNextStartedActivityForResult finds it.
        main.findViewById(R.id.hud_mode_layout).performClick();
        main.findViewById(R.id.android_cydevia_cast).performClick();
        AppRun.idle(0);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Chooses CydeviaCast, grants the capture and waits until the HUD's cast client is connected. */
    private void startCasting() throws InterruptedException {
        ShadowActivity.IntentForResult request = chooseCydeviaCast();
        // receiveResult hands RESULT_OK and the grant to the activity as the system's answer to
        // that request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, captureGrant());
        AppRun.idle(0);
        AppRun.await(castClient::isConnected);
    }

    /**
     * The system's part of a granted request: the result carries a media projection token (Robolectric
     * has no media projection service).
     */
    private static Intent captureGrant() {
        // A dynamic proxy stands for IMediaProjection: it answers asBinder with the token and
        // returns null for every other call. attachInterface makes queryLocalInterface on the
        // token return that proxy, so code that turns the token back into an IMediaProjection gets
        // it locally, without IPC.
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token : null);
        token.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** What the capture would give: a JPEG frame, handed to the service's native broadcaster. */
    private void enqueue(byte[] jpeg) throws Exception {
        // The chain runs from the messenger's mTarget binder to the Handler it belongs to (this$0
        // is an inner class's outer instance), then to that Handler's mCallback, and then to the
        // callback's outer instance, the service. All of these are looked up by name, so a renamed
        // field or inner class breaks this chain.
        Object binder = ReflectionHelpers.getField(((HudApplication) main.getApplication()).castMessenger, "mTarget");
        Handler control = ReflectionHelpers.getField(binder, "this$0");
        CydeviaCastService service = ReflectionHelpers.getField(ReflectionHelpers.getField(control, "mCallback"), "this$0");
        // enqueueJpegData is private and takes the data and a length. The whole array is passed as
        // one frame.
        Method enqueueJpegData = CydeviaCastService.class.getDeclaredMethod("enqueueJpegData", byte[].class, int.class);
        enqueueJpegData.setAccessible(true);
        enqueueJpegData.invoke(service, jpeg, jpeg.length);
    }

    private static byte[] jpeg(int seed) throws Exception {
        // The 480x240 random-colour pixels compress poorly, so the frames are sizeable. The same
        // seed always gives the same pixels, and different seeds give different images.
        BufferedImage image = new BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
