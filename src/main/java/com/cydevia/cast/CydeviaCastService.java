/*
 * Captures the screen through MediaProjection into an off-screen virtual display, crops and scales
 * each frame, compresses it to JPEG and hands the bytes to native methods that broadcast them.
 * Clients reach the service only through a Messenger whose handler runs the connect, disconnect
 * and portrait-scale requests and the internal IP refresh on one thread. A connect request must
 * carry the projection result code and data and a notification intent. It then tears down any
 * earlier session, starts the native broadcast, publishes the device's IPv4 address and puts the
 * service in the foreground. Wi-Fi and hotspot callbacks publish the address again, retrying every
 * 500 ms while none is found.
 */
package com.cydevia.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;

/**
 * Implements the Wi-Fi state callback so that address changes reach the native side even between
 * connect requests.
 */
public class CydeviaCastService extends Service implements WifiManagerWrapper.OnWifiStateChanged {
    static final String NOTIFICATION_CHANNEL_ID = "cydeviaCast";
    static final String NOTIFICATION_CHANNEL_NAME = "cydeviaCast service";
    static final int NOTIFICATION_ID = 200200200;
    static final int DESIRED_LANDSCAPE_WIDTH = 480;
    static final int DESIRED_LANDSCAPE_HEIGHT = 240;
    static final int DESIRED_PORTRAIT_WIDTH = 136;
    static final int DESIRED_PORTRAIT_HEIGHT = 240;
    /**
     * The capture surface is 720x360, which is 240 and 120 pixels larger than the landscape
     * output, so every frame is cropped and downscaled by autoCropAndScale.
     */
    static final int CAPTURE_SCREEN_WIDTH = DESIRED_LANDSCAPE_WIDTH + 240;
    static final int CAPTURE_SCREEN_HEIGHT = DESIRED_LANDSCAPE_HEIGHT + 120;

    static final int DEFAULT_SOCKET_TIMEOUT = 30; // seconds
    /**
     * The value 1 matches KIVICCAST_OVER_TCP.
     */
    static final int DEFAULT_KIVICCAST_STREAM_TYPE = 1;
    static final int DEFAULT_FPS = 10;
    static final int DEFAULT_JPEG_COMPRESSION_LEVEL = 80;

    /**
     * Milliseconds, since it is passed to sendEmptyMessageDelayed.
     */
    static final long IP_UPDATE_INTERVAL = 500;

    static {
        // Runs when the class is loaded, before the constructor calls setTag, so every native
        // method below is bound before first use.
        System.loadLibrary("CydeviaCastNative");
    }


    // stream type
    public static final int KIVICCAST_OVER_HTTP = 0;
    public static final int KIVICCAST_OVER_TCP = 1;
    public static final int KIVICCAST_OVER_UDP = 2;

    private int streamType = DEFAULT_KIVICCAST_STREAM_TYPE;
    private int fps = DEFAULT_FPS;
    private int timeoutInSecond = DEFAULT_SOCKET_TIMEOUT;
    private int jpegCompressLevel = DEFAULT_JPEG_COMPRESSION_LEVEL;
    /**
     * Reused for every frame; the image callback resets it first, so toByteArray returns only the
     * current frame's JPEG.
     */
    private ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();


    /**
     * A stride-wide bitmap kept across frames when image rows carry padding. Its size is fixed by
     * the first padded frame, and stopMirroring recycles it.
     */
    private Bitmap reusableBitmap = null;


    final public static int REQUEST_CONNECT_CAST = 1;
    final public static int REQUEST_DISCONNECT_CAST = 2;
    final public static int REQUEST_PORTRAIT_SCALE_SETTING = 3;

    /**
     * A private message code that only this class posts. Its value differs from the three public
     * request codes.
     */
    private static final int REQUEST_IP_UPDATE = -567589314;

    final public static String EXTRA_PORTRAIT_SCALE = "portraitScale";
    final public static String EXTRA_RESULT_CODE = "resultCode";
    final public static String EXTRA_RESULT_DATA = "resultData";
    final public static String EXTRA_STREAMING_TYPE = "streaing_type";
    final public static String EXTRA_STREAMING_FPS = "streaing_fps";
    final public static String EXTRA_NOTIFICATION_HANDLING_INTENT = "notificationHandlingIntent";
    final public static String EXTRA_NOTIFICATION_ICON = "notificationIcon";
    final public static String EXTRA_NOTIFICATION_CONTENTS_TITLE = "notificationContentsTitle";


    /**
     * Built with no explicit Looper, so it runs on the thread that constructs the service.
     * Requests and frame callbacks, which are registered on this handler, therefore run one after
     * another.
     */
    private Handler controlHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_CONNECT_CAST: {
                    final Bundle extra = msg.getData();
                    // If either projection value is missing, the request is only logged and the
                    // current session keeps running.
                    if (!extra.containsKey(EXTRA_RESULT_CODE) || !extra.containsKey(EXTRA_RESULT_DATA)) {
                        Log.w(TAG, "Intent result code and data should not be null.");
                        break;
                    }

                    if (!extra.containsKey(EXTRA_NOTIFICATION_HANDLING_INTENT)) {
                        Log.w(TAG, "Notification handling intent should not be null.");
                        break;
                    }

                    CydeviaCastService.this.intentResultCode = extra.getInt(EXTRA_RESULT_CODE);
                    CydeviaCastService.this.intentResultData = extra.getParcelable(EXTRA_RESULT_DATA);
                    CydeviaCastService.this.notificationHandlingIntent = extra.getParcelable(EXTRA_NOTIFICATION_HANDLING_INTENT);
                    CydeviaCastService.this.notificationContentTitle = extra.getString(EXTRA_NOTIFICATION_CONTENTS_TITLE, "CydeviaCast is running");
                    CydeviaCastService.this.notificationIcon = extra.getInt(EXTRA_NOTIFICATION_ICON);

                    // For example, a scale of 50 gives floor(344 * 50 / 100) + 136 = 308 pixels
                    // and 100 gives 480; zero or a missing value keeps 136.
                    portraitScale = extra.getFloat(EXTRA_PORTRAIT_SCALE, 0);
                    if (portraitScale > 0) {
                        portraitWidth = (int)Math.floor((DESIRED_LANDSCAPE_WIDTH - DESIRED_PORTRAIT_WIDTH) * (portraitScale) / 100f) + DESIRED_PORTRAIT_WIDTH;
                    } else {
                        portraitWidth = DESIRED_PORTRAIT_WIDTH;
                    }

                    streamType = extra.getInt(EXTRA_STREAMING_TYPE, DEFAULT_KIVICCAST_STREAM_TYPE);
                    fps = extra.getInt(EXTRA_STREAMING_FPS, DEFAULT_FPS);

                    // Releases any previous projection, reader and broadcast before new ones are
                    // made, so a repeated connect does not leak the old session.
                    stopMirroring();
                    // Frames are queued only while this flag is true, and stopMirroring calls
                    // stopBroadcast only when it is set.
                    isCastServerRunning = startMirroring();
                    break;
                }
                case REQUEST_DISCONNECT_CAST: {
                    stopMirroring();
                    break;
                }
                case REQUEST_IP_UPDATE: {
                    // When neither Wi-Fi nor the hotspot is up, no retry is posted, and polling
                    // stops until a state callback starts it again.
                    if (wifiManagerWrapper.isWifiConnected() || wifiManagerWrapper.isWifiApEnabled()) {
                        final String myIpAddress = getMyIpAddress();
                        if (!TextUtils.isEmpty(myIpAddress)) {
                            setIpAddress(myIpAddress);
                        } else {
                            // Reposts itself every 500 ms until an address appears or a state
                            // callback removes the pending message.
                            controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
                        }
                    }
                    break;
                }
                // Changes only the output width used by later portrait frames; the cached portrait
                // edge is kept.
                case REQUEST_PORTRAIT_SCALE_SETTING: {
                    final Bundle extra = msg.getData();

                    portraitScale = extra.getFloat(EXTRA_PORTRAIT_SCALE, 0);
                    if (portraitScale > 0) {
                        portraitWidth = (int)Math.floor((DESIRED_LANDSCAPE_WIDTH - DESIRED_PORTRAIT_WIDTH) * (portraitScale) / 100f) + DESIRED_PORTRAIT_WIDTH;
                    } else {
                        portraitWidth = DESIRED_PORTRAIT_WIDTH;
                    }
                    break;
                }
                default:
                    // Returning false lets the Handler fall back to its own handleMessage for
                    // unknown codes.
                    return false;
            }

            return true;
        }
    });

    /**
     * onBind returns this Messenger's binder, so bound clients send Message objects that reach
     * controlHandler.
     */
    private Messenger messenger = new Messenger(controlHandler);

    private WifiManagerWrapper wifiManagerWrapper = null;

    private float portraitScale = 0;
    private int portraitWidth = DESIRED_PORTRAIT_WIDTH;

    /**
     * -1 means not yet measured. Each pair is filled from the first frame of its orientation and
     * is never reset, not even by stopMirroring.
     */
    private int portraitEdgeX = -1;
    private int portraitEdgeY = -1;

    private int landscapeEdgeX = -1;
    private int landscapeEdgeY = -1;

    protected MediaProjectionManager mediaProjectionManager = null;
    protected MediaProjection mediaProjection = null;
    protected VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;
    protected boolean isCastServerRunning = false;

    protected int intentResultCode = 0;
    protected Intent intentResultData = null;
    protected Intent notificationHandlingIntent = null;
    protected String notificationContentTitle = null;
    protected int notificationIcon = -1;

    /**
     * Taken from the runtime class, so a subclass logs under its own name, and the same tag is
     * passed to the native code.
     */
    private final String TAG = this.getClass().getSimpleName();

    public CydeviaCastService() {
        setTag(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        wifiManagerWrapper = new WifiManagerWrapper(this);
        wifiManagerWrapper.setOnWifiStateChanged(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The Wi-Fi wrapper is released before the session is torn down, so no state callback runs
        // during teardown.
        wifiManagerWrapper.releaseResource();
        stopMirroring();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, but the fields set by
        // messages are not restored.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onWifiConnectionChanged(boolean connected) {
        // Clears any pending retry so that only one retry loop can exist.
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        final String myIP = getMyIpAddress();
        if (!TextUtils.isEmpty(myIP)) {
            setIpAddress(myIP);
        } else if (connected){
            controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
        }
    }

    @Override
    public void onHotspotStateChanged(boolean enabled) {
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        final String myIP = getMyIpAddress();
        if (!TextUtils.isEmpty(myIP)) {
            setIpAddress(myIP);
        } else if (enabled){
            controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
        }
    }

    /**
     * Scans all interfaces and keeps IPv4 addresses that have a broadcast address, skipping
     * loopback. Once an address is found, later interfaces are examined only if their name equals
     * the tethering interface name, so the tethering address replaces an earlier one. Within one
     * interface, the last matching address wins. Returns null when nothing matches or enumeration
     * throws.
     */
    protected String getMyIpAddress() {
        String tetheringDeviceName = wifiManagerWrapper.getTetheringInterfaceName();
        String result = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (ni.getName().equals(tetheringDeviceName) || TextUtils.isEmpty(result)) {
                    if (ni.isLoopback()) {
                        continue;
                    }
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        if (ia.getBroadcast() != null) {
                            InetAddress address = ia.getAddress();
                            if (address instanceof Inet4Address) {
                                result = address.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }

        Log.i(TAG, "hud myIPAddress : " + result);
        return result;
    }

    /**
     * Starts the native broadcast first, then publishes the address, then obtains the projection,
     * stopping the broadcast again if the projection fails. It returns true only after the service
     * is in the foreground. Synchronized on the instance, like stopMirroring and handleImage.
     */
    protected synchronized boolean startMirroring() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (!startBroadcast(streamType, fps, timeoutInSecond)) {

            Log.i(TAG, "Cannot start broadcast");
            return false;
        }

        String currentIPAddress = null;
        if (wifiManagerWrapper.isWifiConnected() || wifiManagerWrapper.isWifiApEnabled()) {
            currentIPAddress = getMyIpAddress();
        }

        // Drops older retries before deciding whether to schedule a new one.
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        if (TextUtils.isEmpty(currentIPAddress)) {
            controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
        } else {
            setIpAddress(currentIPAddress);
        }

        try {
            mediaProjection = mediaProjectionManager.getMediaProjection(intentResultCode, intentResultData);
        } catch (Exception e) {
            e.printStackTrace();
            stopBroadcast();
            return false;
        }
        // Null when the capture was not granted (a result code other than RESULT_OK).
        if (mediaProjection == null) {
            stopBroadcast();
            return false;
        }

        // Holds at most two RGBA frames, and the listener runs on controlHandler.
        // acquireLatestImage discards older frames, so slow JPEG encoding skips frames instead of
        // queueing them.
        imageReader = ImageReader.newInstance(CAPTURE_SCREEN_WIDTH, CAPTURE_SCREEN_HEIGHT, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                jpegOutputStream.reset();
                Image image = null;
                // An IllegalStateException from the reader drops that frame without logging; other
                // exceptions are printed and the frame is also dropped.
                try {
                    image = imageReader.acquireLatestImage();
                    if (image != null)
                        handleImage(image);
                } catch (IllegalStateException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing each acquired image returns its slot to the reader; without this,
                    // the reader would stop delivering after two frames.
                    if (image != null)
                        image.close();
                }
            }
        }, controlHandler);

        // Renders the screen at device density into the reader's surface, so each composed frame
        // arrives as an Image.
        virtualDisplay = mediaProjection.createVirtualDisplay(
                TAG,
                CAPTURE_SCREEN_WIDTH,
                CAPTURE_SCREEN_HEIGHT,
                metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                imageReader.getSurface(),
                null,
                null
        );

        // The connect handler already rejected requests without this intent, so it is non-null
        // here.
        notificationHandlingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Notification notification = null;
        // From Android O a notification needs a channel; IMPORTANCE_NONE keeps this one from being
        // shown prominently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            channel.setDescription("hud network service");
            final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(notificationContentTitle)
                    .setSmallIcon(notificationIcon)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationHandlingIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle(notificationContentTitle)
                    .setSmallIcon(notificationIcon)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationHandlingIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
        }
        // Uses a fixed ID, so a restart replaces the same notification, and stopMirroring removes
        // it with stopForeground(true).
        startForeground(NOTIFICATION_ID, notification);

        return true;
    }

    /**
     * Each release step checks its field first, so this runs without error when nothing was
     * started, as it does before every connect. The reader listener is cleared first so no frame
     * is handled while the projection is being stopped.
     */
    protected synchronized void stopMirroring() {
        stopForeground(true);

        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }

        if (isCastServerRunning) {
            isCastServerRunning = false;
            stopBroadcast();
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (reusableBitmap != null) {
            reusableBitmap.recycle();
            reusableBitmap = null;
        }

        // Cancels IP retries so that a stopped session stops polling.
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
    }

    /**
     * Copies one frame into a bitmap, crops and scales it for the current orientation, compresses
     * it to JPEG and queues the bytes. Runs under the instance lock, so a frame is never processed
     * while startMirroring or stopMirroring is running.
     */
    private synchronized void handleImage(Image image) throws Exception {
        final Image.Plane[] planes = image.getPlanes();
        // The row stride in pixels. For example, a 2944-byte stride at 4
        // bytes per pixel gives 736, which is wider than a 720-pixel image.
        final int strideWidth = planes[0].getRowStride() / planes[0].getPixelStride();

        Bitmap rawBitmap = null;
        final ByteBuffer capturedData = planes[0].getBuffer();
        // With padding, the whole padded buffer is copied into the wider bitmap and then cut back
        // to the visible width; without it, the buffer maps directly onto a bitmap of the image
        // size.
        if (strideWidth > image.getWidth()) {
            if (reusableBitmap == null) {
                reusableBitmap = Bitmap.createBitmap(strideWidth, image.getHeight(), Bitmap.Config.ARGB_8888);
            }

            reusableBitmap.copyPixelsFromBuffer(capturedData);
            rawBitmap = Bitmap.createBitmap(reusableBitmap, 0, 0, image.getWidth(), image.getHeight());
        } else {
            rawBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            rawBitmap.copyPixelsFromBuffer(capturedData);
        }

        if (rawBitmap != null) {
            Bitmap rescaledBitmap = null;
            // The orientation comes from the device configuration, because the capture surface is
            // always 720x360 whatever the screen orientation.
            if (isPortraitImage(rawBitmap)) {
                rescaledBitmap = autoCropAndScale(rawBitmap, true, portraitWidth, DESIRED_PORTRAIT_HEIGHT);
            } else {
                rescaledBitmap = autoCropAndScale(rawBitmap, false, DESIRED_LANDSCAPE_WIDTH, DESIRED_LANDSCAPE_HEIGHT);
            }

            rawBitmap.recycle();

            if (rescaledBitmap != null) {
                rescaledBitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompressLevel, jpegOutputStream);
                rescaledBitmap.recycle();

                // Compression still runs after a stop, but bytes are handed to the native queue
                // only while the broadcast is running.
                if (isCastServerRunning) {
                    final byte[] jpegBytes = jpegOutputStream.toByteArray();
                    if (jpegBytes != null && jpegBytes.length > 0) {
                        enqueueJpegData(jpegBytes, jpegBytes.length);
                    }
                }
            }
        }
    }

    /**
     * Decided from the current configuration alone, so any orientation other than landscape,
     * including undefined, counts as portrait.
     */
    private boolean isPortraitImage(Bitmap image) {
        return (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Crops an equal margin from each side, using the cached edge, and scales the rest to the
     * requested size. For example, a landscape edge at (0, 60) leaves 720x240, scaled by 480/720
     * and 1.0. If no edge was found, the fields stay -1, createBitmap rejects the negative origin,
     * the image callback prints the exception and the search runs again on the next frame.
     */
    private Bitmap autoCropAndScale(Bitmap image, boolean isPortrait, int desiredWidth, int desiredHeight) {
        int startX = 0;
        int startY = 0;

        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        final Matrix matrix = new Matrix();
        if (isPortrait) {
            ensurePortraitEdge(image);

            startX = portraitEdgeX;
            startY = portraitEdgeY;
        } else {
            ensureLandscapeEdge(image);

            startX = landscapeEdgeX;
            startY = landscapeEdgeY;
        }

        final int cropWidth = imageWidth - (startX * 2);
        final int cropHeight = imageHeight - (startY * 2);

        // When the crop already matches the target, the matrix stays identity and the crop is
        // returned unscaled.
        if (cropWidth != desiredWidth || cropHeight != desiredHeight) {
            final float scaleX = (float)desiredWidth / (float)cropWidth;
            final float scaleY = (float)desiredHeight / (float)cropHeight;
            matrix.setScale(scaleX, scaleY);
        }

        return Bitmap.createBitmap(image, startX, startY, cropWidth, cropHeight, matrix, true);
    }

    /**
     * Scans the top half of the image row by row and, within each row, the left half column by
     * column. It stores the first non-transparent pixel, so the portrait edge is the topmost row
     * with content in that quarter and the leftmost such column in it. The result is computed once
     * and then cached.
     */
    private void ensurePortraitEdge(Bitmap image) {
        if (portraitEdgeX < 0 || portraitEdgeY < 0) {
            final int searchWidth = image.getWidth() >> 1;
            final int searchHeight = image.getHeight() >> 1;

            for (int x = 0; x < searchHeight; x++) {
                for (int y = 0; y < searchWidth; y++) {
                    final int c = image.getPixel(y, x);
                    if (c != Color.TRANSPARENT) {
                        portraitEdgeX = y;
                        portraitEdgeY = x;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Uses the same scan order as the portrait search but caches its result separately, because
     * the letterboxing differs by orientation.
     */
    private void ensureLandscapeEdge(Bitmap image) {
        if (landscapeEdgeX < 0 || landscapeEdgeY < 0) {
            final int searchWidth = image.getWidth() >> 1;
            final int searchHeight = image.getHeight() >> 1;

            for (int y = 0; y < searchHeight; y++) {
                for (int x = 0; x < searchWidth; x++) {
                    final int c = image.getPixel(x, y);
                    if (c != Color.TRANSPARENT) {
                        landscapeEdgeX = x;
                        landscapeEdgeY = y;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Implemented in the library loaded by the static initializer above.
     */
    private native void setTag(String tag);
    protected native void setIpAddress(String ip);
    /**
     * A false return makes startMirroring give up before it sets up any projection.
     */
    protected native boolean startBroadcast(int type, int fps, int timeout);
    protected native void stopBroadcast();
    /**
     * The length is passed with the array, which here is always the array's full size.
     */
    protected native void enqueueJpegData(byte[] jpegBuffer, int length);
}
