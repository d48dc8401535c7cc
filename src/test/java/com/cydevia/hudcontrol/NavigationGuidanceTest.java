/*
 * Tests the path that guidance from two navigation sources takes to the HUD, through
 * OneNaviStandIn and through TmapAppStandIn gated by an authorization request to EdcServerStandIn.
 * Each test connects a HudStandIn with a chosen version string, picks the navigation mode and
 * source in the mode panel, then feeds guidance and reads the last TBT packet and the mode status
 * text. The TMAP tests redirect the EDC host to a local server and wait on log lines from
 * HudMainActivity. leave() undoes both the activity and the redirect.
 */
package com.cydevia.hudcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.TBTOneNaviDataCommandPacket;
import com.cydevia.network.packet.command.TBTTmapDataCommandPacket;
import com.cydevia.standin.EdcServerStandIn;
import com.cydevia.standin.HudStandIn;
import com.cydevia.standin.LocalUrls;
import com.cydevia.standin.OneNaviStandIn;
import com.cydevia.standin.TmapAppStandIn;
import com.skt.tmap.standard.interlock.IRemoteTmapInterlockCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Navigation guidance from OneNavi and TMAP to the HUD; the navigation mode shows for Korea. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rKR")
public class NavigationGuidanceTest {

    /**
     * A single route-guidance XML document whose values mirror guidance(), so both sources are
     * checked against the same numbers: speed 63, 12500 and 900 totals, 350 to Main St, then 1200
     * with turn 13, limit 80 at 480, and three lanes.
     */
    private static final String TMAP_GUIDANCE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><TmapRGData>"
            + "<nDisplayStatus>1</nDisplayStatus><eRgStatus>2</eRgStatus><nPosSpeed>63</nPosSpeed>"
            + "<nTotalDist>12500</nTotalDist><nTotalTime>900</nTotalTime>"
            + "<stGuidePoint><nTBTDist>350</nTBTDist><nTBTTurnType>12</nTBTTurnType>"
            + "<szTBTMainText>Main St</szTBTMainText></stGuidePoint>"
            + "<stGuidePointNext><nTBTDist>1200</nTBTDist><nTBTTurnType>13</nTBTTurnType>"
            + "<szTBTMainText>Second Ave</szTBTMainText></stGuidePointNext>"
            + "<bLane>true</bLane><nLaneDist>300</nLaneDist><nLaneCount>3</nLaneCount>"
            + "<nLaneTurnInfo><int>1</int><int>1</int><int>4</int></nLaneTurnInfo>"
            + "<nLaneEtcInfo><int>0</int><int>0</int><int>0</int></nLaneEtcInfo>"
            + "<nLaneAvailable><int>0</int><int>1</int><int>1</int></nLaneAvailable>"
            + "<bSDI>true</bSDI><nSdiType>1</nSdiType><nSdiDist>480</nSdiDist><nSdiID>7</nSdiID>"
            + "<nSdiSpeedLimit>80</nSdiSpeedLimit><bSdiBlockSection>false</bSdiBlockSection>"
            + "<nSdiBlockDist>0</nSdiBlockDist><nSdiBlockSpeed>0</nSdiBlockSpeed></TmapRGData>";

    /**
     * Created per test in start(), because the HUD version string differs between tests.
     */
    private HudStandIn hud;
    private ActivityController<HudMainActivity> controller;
    private HudMainActivity main;
    private EdcServerStandIn edc;

    @After
    public void leave() {
        // Null checks keep teardown working when a test failed before start() or chooseTmap() had
        // run.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (edc != null) {
            edc.stop();
            // Passing null removes the redirect set in chooseTmap, so it does not carry into later
            // tests.
            LocalUrls.redirect(EdcServerStandIn.HOST, null);
        }
    }

    // ---------------------------------------------------------------- OneNavi

    @Test
    public void oneNaviGuidanceReachesTheHudAndItsLossIsReported() throws Exception {
        OneNaviStandIn navi = startOneNavi("CYDEVIA-HUD&1.3.0&1.0.0");
        navi.send(guidance());
        AppRun.idle(0);

        // Fields trace from guidance(): posSpeed 63, totalTime 900, curTbtDistance 350,
        // nextTbtCode 13, safeSpeedLimit 80, and the lane lists as given.
        TBTOneNaviDataCommandPacket packet = hud.last(TBTOneNaviDataCommandPacket.class);
        assertNotNull(packet);
        assertTrue(packet.getIsConnected());
        assertEquals(63, packet.getPosSpeed());
        assertEquals(900L, packet.getTotalTime());
        assertEquals(350, packet.getCurTbtDistance());
        assertEquals("Main St", packet.getCurTbtName());
        assertEquals(13, packet.getNextTbtCode());
        assertEquals(80, packet.getSafeSpeedLimit());
        assertEquals(3, packet.getLaneCount());
        assertEquals(Arrays.asList(1, 1, 4), packet.getLaneTurnInfo());
        assertEquals(Arrays.asList(0, 1, 1), packet.getLaneAvailable());
        assertEquals(main.getString(R.string.connected_navigation), text(R.id.mode_status_txt));

        // After 5000 ms with no new guidance, the HUD gets a packet marked disconnected with
        // display status 0, and the status text is hidden.
        AppRun.idle(5000);
        TBTOneNaviDataCommandPacket lost = hud.last(TBTOneNaviDataCommandPacket.class);
        assertFalse(lost.getIsConnected());
        assertEquals(0, lost.getNaviDisplayStatus());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mode_status_txt).getVisibility());
    }

    /** Guidance sent faster than the app handles it: the newest of the queued reaches the HUD. */
    @Test
    public void theNewestOfQueuedOneNaviGuidanceReachesTheHud() throws Exception {
        OneNaviStandIn navi = startOneNavi("CYDEVIA-HUD&1.3.0&1.0.0");
        OneNaviStandIn.Guidance newer = guidance();
        // Only the distance differs (350 first, then 300), so a last value of 300 proves the newer
        // one won.
        newer.curTbtDistance = 300;
        navi.send(guidance());
        navi.send(newer);
        AppRun.idle(0);

        assertEquals(300, hud.last(TBTOneNaviDataCommandPacket.class).getCurTbtDistance());
    }

    @Test
    public void aHudOlderThan125IsAskedToUpdateAndGetsNoGuidance() throws Exception {
        // HUD version 1.2.0 is below the threshold the test name gives: no guidance is forwarded
        // and an update request is shown instead.
        OneNaviStandIn navi = startOneNavi("CYDEVIA-HUD&1.2.0&1.0.0");
        navi.send(guidance());
        AppRun.idle(0);

        assertNull(hud.last(TBTOneNaviDataCommandPacket.class));
        assertEquals(main.getString(R.string.request_hud_update), text(R.id.mode_status_txt));
    }

    /** HUD connected, Navigation mode and OneNavi picked in the mode panel, the OneNavi app bound. */
    private OneNaviStandIn startOneNavi(String hudVersion) {
        start(hudVersion);
        pickInModePanel(R.id.navi_onenavi_rb);
        OneNaviStandIn navi = new OneNaviStandIn(RuntimeEnvironment.getApplication());
        // attach() comes before connect(), and the binding counts as connected only after the
        // looper idles.
        navi.attach();
        assertTrue(navi.connect());
        AppRun.idle(0);
        assertTrue(navi.isConnected());
        return navi;
    }

    private static OneNaviStandIn.Guidance guidance() {
        OneNaviStandIn.Guidance g = new OneNaviStandIn.Guidance();
        g.naviDisplayStatus = 1;
        g.naviStatus = 2;
        g.posSpeed = 63;
        g.totalDistance = 12500;
        g.totalTime = 900;
        g.curTbtDistance = 350;
        g.curTbtCode = 12;
        g.curTbtName = "Main St";
        g.nextTbtDistance = 1200;
        g.nextTbtCode = 13;
        g.isSafe = true;
        g.safeSpeedLimit = 80;
        g.hasLane = true;
        g.isLane = true;
        g.laneCount = 3;
        // Mutable list copies are used, since Arrays.asList alone gives a fixed-size list.
        g.laneTurnInfo = new ArrayList<>(Arrays.asList(1, 1, 4));
        g.laneEtcInfo = new ArrayList<>(Arrays.asList(0, 0, 0));
        g.laneAvailable = new ArrayList<>(Arrays.asList(0, 1, 1));
        return g;
    }

    // ---------------------------------------------------------------- TMAP

    @Test
    public void tmapLicenceIsRefusedSoNothingIsForwarded() throws Exception {
        // The EDC server refuses the authorization: TMAP is not asked.
        TmapAppStandIn tmap = chooseTmap(true);

        List<String> requests = edc.getRequests();
        // Exactly one authorization request reached the server, and its body carries the modelCode
        // element as shown.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).contains("<modelCode>YOUR_TMAP_MODEL_NAME</modelCode>"));
        assertTrue(tmap.getAuthorizations().isEmpty());
        // With the licence refused, no authorization is sent to TMAP and no callback is
        // registered.
        assertNull(tmap.getCallback());
        assertTrue(tmap.getStatuses().isEmpty());
        // Even 3000 ms later, no TMAP packet has been sent and the status text stays hidden.
        AppRun.idle(3000);
        assertNull(hud.last(TBTTmapDataCommandPacket.class));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mode_status_txt).getVisibility());
    }

    @Test
    public void tmapRefusesTheDefaultAuthorizationWhenTheEdcServerIsOutOfReach() throws Exception {
        TmapAppStandIn tmap = chooseTmap(false);

        // With the server unreachable, the app falls back to the SDK's default authorization,
        // which TMAP refuses.
        assertTrue(logged("fail Authorization received data"));
        assertEquals(1, tmap.getAuthorizations().size());
        // The SDK's default authorization, which TMAP refused.
        assertArrayEquals(new String[] {"99991231"},
                (String[]) ReflectionHelpers.getField(tmap.getAuthorizations().get(0), "validDates"));
        assertNull(tmap.getCallback());
        AppRun.idle(3000);
        assertNull(hud.last(TBTTmapDataCommandPacket.class));
    }

    /**
     * Behind the licence check: the test hands the guidance to the callback the app registers on success,
     * on another thread, as TMAP's calls come in on one of the app's binder threads.
     */
    @Test
    public void tmapGuidanceWithThreeLanesReachesTheHud() throws Exception {
        chooseTmap(true);
        // The callback is a private field, so it is read by reflection after a successful choose.
        Field callback = HudMainActivity.class.getDeclaredField("mTmapCallback");
        callback.setAccessible(true);
        IRemoteTmapInterlockCallback tmapCallback = (IRemoteTmapInterlockCallback) callback.get(main);
        // A single-thread executor plays the binder thread. get() blocks until the callback
        // returns, so the asserts below run after it.
        ExecutorService binder = Executors.newSingleThreadExecutor();
        binder.submit(() -> {
            tmapCallback.onTmapRGCallback(TMAP_GUIDANCE);
            return null;
        }).get();
        binder.shutdown();
        // Views are touched on the main thread only: nothing shows before its looper runs.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mode_status_txt).getVisibility());
        AppRun.idle(0);

        // Values trace from TMAP_GUIDANCE: nTotalDist 12500, the next guide point's nTBTDist 1200,
        // nSdiDist 480, and the three lane lists.
        TBTTmapDataCommandPacket packet = hud.last(TBTTmapDataCommandPacket.class);
        assertNotNull(packet);
        assertTrue(packet.getIsConnected());
        assertEquals(12500, packet.getTotalDistance());
        assertEquals("Main St", packet.getCurTbtName());
        assertEquals(1200, packet.getNextTbtDistance());
        assertEquals(480, packet.getSafeDistance());
        assertEquals(3, packet.getLaneCount());
        assertEquals(Arrays.asList(1, 1, 4), packet.getLaneTurnInfo());
        assertEquals(Arrays.asList(0, 0, 0), packet.getLaneEtcInfo());
        assertEquals(Arrays.asList(0, 1, 1), packet.getLaneAvailable());
        assertEquals(main.getString(R.string.connected_navigation), text(R.id.mode_status_txt));
    }

    /**
     * The TMAP stand-in and the EDC server stand-in, in reach or not (connection refused),
     * Navigation mode and TMAP picked; returns once the authorization request was answered.
     */
    private TmapAppStandIn chooseTmap(boolean edcInReach) throws Exception {
        edc = new EdcServerStandIn();
        edc.start();
        // Every request to EdcServerStandIn.HOST goes to the local server's port.
        LocalUrls.redirect(EdcServerStandIn.HOST, "http://127.0.0.1:" + edc.getPort());
        if (!edcInReach) {
            // Stopping the server right after redirecting leaves a URL that refuses connections.
            edc.stop();
        }
        TmapAppStandIn tmap = new TmapAppStandIn();
        // TMAP is attached before the activity starts so the app can find it when the source is
        // picked.
        tmap.attach(RuntimeEnvironment.getApplication());
        start("CYDEVIA-HUD&1.3.0&1.0.0");
        pickInModePanel(R.id.navi_tmap_rb);

        // The request runs on AsyncTask's executor; its result is posted to the main looper.
        AppRun.await(() -> logged(edcInReach ? "onFail : " + EdcServerStandIn.ERROR_MESSAGE + ", error num : "
                + EdcServerStandIn.ERROR_CODE : "RequestAuthorization onComplete"));
        return tmap;
    }

    // ---------------------------------------------------------------- helpers

    private void start(String hudVersion) {
        hud = new HudStandIn("CYDEVIA-HUD", "00:11:22:33:44:55", hudVersion);
        controller = AppRun.startConnected(hud);
        main = controller.get();
    }

    /** Opens the mode panel, picks Navigation (shown for Korea) and the navigation source. */
    private void pickInModePanel(int source) {
        main.findViewById(R.id.hud_mode_layout).performClick();
        // The Navigation option is visible only for the Korea region set in @Config.
        assertEquals(View.VISIBLE, main.findViewById(R.id.android_tbt).getVisibility());
        main.findViewById(R.id.android_tbt).performClick();
        main.findViewById(source).performClick();
        AppRun.idle(0);
        // Picking Navigation sends mode 0x09 to the HUD.
        assertEquals(0x09, hud.last(CydeviaModeCommandPacket.class).getMode());
    }

    private static boolean logged(String text) {
        // Matches by substring among log entries tagged HudMainActivity.TAG, so partial messages
        // are enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HudMainActivity.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
