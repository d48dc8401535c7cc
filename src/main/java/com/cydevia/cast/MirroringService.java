/*
 * Mirrors the device screen to a remote receiver through a native library, driven by Messenger
 * requests from a bound client. A connect request supplies the media-projection grant, the
 * receiver address and optional stream settings. The handler then configures a video encoder with
 * an input Surface and starts ConnectionThread to call connectCast off the handler thread. When
 * onCastConnected posts REQUEST_CONNECT_INTERNAL, startMirroring creates a virtual display that
 * renders into that Surface, starts the codec, and starts EncoderThread, which drains encoded
 * buffers into writePacketToCast. Status and error replies go to the last request's replyTo
 * messenger. releaseMirroring is the shared teardown path for disconnects, failures and onDestroy.
 */
package com.cydevia.cast;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.cydevia.hudcontrol.HudMainActivity;
import com.cydevia.hudcontrol.R;
import com.cydevia.utils.LogWrapper;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Required because the MediaProjection classes and MediaCodec.getOutputBuffer(int) are API 21
 * features.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MirroringService extends Service {
    private static final String TAG = "hud CydeviaCast Service";
    /**
     * Packet type tags passed to writePacketToCast; handleOutputBuffer picks CAST_TYPE_CODEC_DATA
     * for buffers flagged BUFFER_FLAG_CODEC_CONFIG and CAST_TYPE_VIDEO_STREAM for all others.
     */
    private static final byte CAST_TYPE_VIDEO_STREAM = 0;
    private static final byte CAST_TYPE_CODEC_DATA = 1;
    private static final byte CAST_TYPE_HEARTBEAT = 2;
    private static final int CAST_HEADER_SIZE = 128;
    /**
     * Id of the ongoing notification posted by startForeground in startMirroring;
     * stopForeground(true) in releaseMirroring removes it.
     */
    private static final int NOTIFICATION_ID = 200200200;

    /**
     * Fallbacks for the three heartbeat extras, handed to setHeartBeat in
     * ConnectionThread.onPreExecute before each connect attempt.
     */
    private static final int DEFAULT_HEARTBEAT_LENGTH = 25000;
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 1000;
    private static final int DEFAULT_NO_RESPONSE_TIMEOUT = 30;
    /**
     * Default size and density of the virtual display, which are also the encoder frame size:
     * 480x240 at 320 dpi.
     */
    private static final int DEFAULT_SCREEN_WIDTH = 480;
    private static final int DEFAULT_SCREEN_HEIGHT = 240;
    private static final int DEFAULT_SCREEN_DPI = 320;
    /**
     * KEY_BIT_RATE is in bits per second, so this is 1,024,000 bps.
     */
    private static final int DEFAULT_VIDEO_BITRATE = 1024 * 1000;
    /**
     * Also sets the repeat-frame delay in initMirroring: 1000000 / 25 = 40000 microseconds.
     */
    private static final int DEFAULT_VIDEO_FPS = 25;
    /**
     * KEY_I_FRAME_INTERVAL is in seconds; initMirroring omits the key when the value is zero or
     * negative.
     */
    private static final int DEFAULT_VIDEO_IFRAME_INTERVAL = 1;
    private static final String DEFAULT_VIDEO_MIME_TYPE = "video/avc";
    private static final int DEFAULT_AUDIO_CHANNEL_COUNT = 1;
    /**
     * Queue slot count given to setMaxSendPacketQueueSize; the slot size is derived from the frame
     * size in handleConnectToCast.
     */
    private static final int DEFAULT_SEND_QUEUE_SIZE = 10;

    // Message what (Message from client to mirroring service)
    public static final int REQUEST_CONNECT_CAST = 1;
    /**
     * Codes 3 and 4 are never sent by clients; onCastConnected and onCastDisconnected post them to
     * the handler so their work runs in order with client requests.
     */
    public static final int REQUEST_DISCONNECT_CAST = 2;
    private static final int REQUEST_CONNECT_INTERNAL = 3;
    private static final int REQUEST_DISCONNECT_INTERNAL = 4;

    // Response what (Message from mirroring service to client)
    public static final int RESPONSE_CONNECTION_STATUS = REQUEST_CONNECT_CAST + 999;
    public static final int RESPONSE_STREAMING_STATUS = REQUEST_CONNECT_CAST + 1000;
    public static final int RESPONSE_ERROR_STATUS = REQUEST_CONNECT_CAST + 1001;

    // Parameter
    public static final String EXTRA_RESULT_CODE = "result_code";
    /**
     * The result code and data are required and must be RESULT_OK with a non-null Intent. Receiver
     * IP and port are also required. The stream and heartbeat keys are optional and fall back to
     * the DEFAULT_ values.
     */
    public static final String EXTRA_RESULT_DATA = "result_data";
    public static final String EXTRA_RECEIVER_IP = "receiver_ip";
    public static final String EXTRA_RECEIVER_PORT = "receiver_port";
    public static final String EXTRA_HEARTBEAT_LENGTH = "heartbeat_length";
    public static final String EXTRA_HEARTBEAT_INTERVAL = "heartbeat_interval";
    public static final String EXTRA_NO_RESPONSE_TIMEOUT = "no_response_timeout";
    /**
     * The total size and elapsed time are added only to STOP_STREAMING_STATUS replies; the error
     * keys go only in RESPONSE_ERROR_STATUS replies.
     */
    public static final String EXTRA_TOTAL_PACKET_SIZE = "total_packet_size";
    public static final String EXTRA_ELAPSED_TIME = "elapsed_time";
    public static final String EXTRA_SCREEN_WIDTH = "screen_width";
    public static final String EXTRA_SCREEN_HEIGHT = "screen_height";
    public static final String EXTRA_SCREEN_DPI = "screen_dpi";
    public static final String EXTRA_VIDEO_BITRATE = "video_bitrate";
    public static final String EXTRA_VIDEO_FPS = "video_fps";
    public static final String EXTRA_VIDEO_IFRAME_INTERVAL = "video_iframe_interval";
    public static final String EXTRA_VIDEO_FORMAT = "video_format";
    public static final String EXTRA_AUDIO_CHANNEL_COUNT = "audio_channel_count";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MSG = "error_msg";
    public static final String EXTRA_CONNECTION_STATUS = "connection_status";
    public static final String EXTRA_STREAMING_STATUS = "streaming_status";

    // Status
    public static final int CONNECTING_STATUS = 0;
    public static final int CONNECTED_STATUS = 1;
    public static final int DISCONNECTED_STATUS = 2;
    public static final int DISCONNECTED_BY_TIMEOUT_STATUS = 3;
    public static final int CONNECTION_CANCEL_STATUS = 4;

    /**
     * Values of EXTRA_STREAMING_STATUS; FRAME_DROP is sent on each 50 ms wait for a free
     * send-queue slot.
     */
    public static final int START_STREAMING_STATUS = 0;
    public static final int FRAME_DROP_STREAMING_STATUS = 1;
    public static final int STOP_STREAMING_STATUS = 2;

    // Error
    public static final int NO_ERROR = 0;
    public static final int INVALID_PARAM_ERROR = 1;
    public static final int ALREADY_RECORDING_ERROR = 2;
    public static final int CANT_INIT_PROJECTION_ERROR = 3;
    public static final int CODEC_CONFIGURE_ERROR = 4;

    private MediaProjectionManager mediaProjectionManager = null;
    private MediaProjection mediaProjection = null;

    private String serverIP = null;
    private int port = 0;
    /**
     * Passed to connectCast as its timeout; no request extra changes it.
     */
    private int connectionTimeout = 5;
    private int heartbeatDataLength = DEFAULT_HEARTBEAT_LENGTH;
    private int heartbeatTimeout = DEFAULT_HEARTBEAT_INTERVAL;
    private int noResponseTimeout = DEFAULT_NO_RESPONSE_TIMEOUT;
    private int screenWidth = DEFAULT_SCREEN_WIDTH;
    private int screenHeight = DEFAULT_SCREEN_HEIGHT;
    private int screenDpi = DEFAULT_SCREEN_DPI;
    private int videoBitrate = DEFAULT_VIDEO_BITRATE;
    private int videoFps = DEFAULT_VIDEO_FPS;
    private int videoIFrameInterval = DEFAULT_VIDEO_IFRAME_INTERVAL;
    private String videoFormat = DEFAULT_VIDEO_MIME_TYPE;
    private int audioChannelCount = DEFAULT_AUDIO_CHANNEL_COUNT;
    /**
     * Media-projection grant from the last accepted connect request; startMirroring uses it to
     * obtain the projection.
     */
    private int intentResultCode = 0;
    private Intent intentResultData = null;

    private VirtualDisplay mirroringVirtualDisplay = null;
    private Surface mirroringSurface = null;
    private MediaCodec videoCodec = null;
    private MediaCodec.BufferInfo videoBufferInfo = null;
    /**
     * Reused copy buffer for every encoded packet. It grows to the largest packet seen and never
     * shrinks, so its length can exceed the packet, which is why writePacketToCast gets
     * packetLength.
     */
    private byte[] output = new byte[1024];

    private ConnectionThread connectionThread = null;
    private EncoderThread encoderThread = null;

    /**
     * replyTo of the most recent REQUEST_CONNECT_CAST; while it is null, every reply is dropped
     * and sendMessageToClient returns false.
     */
    private Messenger clientMessenger = null;

    /**
     * Shared by the handler thread and EncoderThread. It is set true before videoCodec.start() and
     * cleared before videoCodec.stop(), always under encoderLock.
     */
    private boolean encoderRunning = false;
    private Object encoderLock = new Object();

    /**
     * Created without a Looper, so it binds to the thread that constructs the service. Client
     * requests, the internal notices and the projection callback are therefore handled one at a
     * time on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_CONNECT_CAST:
                    LogWrapper.i(TAG, "Got REQUEST_CONNECT_CAST");
                    // Stored before validation so that error replies from handleConnectToCast
                    // reach the requester.
                    clientMessenger = msg.replyTo;
                    // Store connection parameters
                    if (handleConnectToCast(msg.getData())) {
                        // Release previous mirroring resources
                        releaseMirroring();

                        // Configure video encoder, retrying once on failure
                        boolean configured = initMirroring();
                        // initMirroring has already released everything on failure. The retry
                        // sleeps 200 ms on the handler thread, which blocks other messages for
                        // that time.
                        if (!configured) {
                            try {
                                Thread.sleep(200);
                                configured = initMirroring();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (configured) {
                            // Create connection thread & connect to cast
                            connectionThread = new ConnectionThread();
                            // Run on the thread pool because connectCast blocks; the handler
                            // thread stays free to process REQUEST_CONNECT_INTERNAL and
                            // disconnects.
                            connectionThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            releaseMirroring();
                            // This path only runs when both configuration attempts have failed.
                            sendErrorToClient(CODEC_CONFIGURE_ERROR, "Can't configure video codec.");
                        }
                    }
                    break;

                case REQUEST_DISCONNECT_CAST:
                    LogWrapper.i(TAG, "Got REQUEST_DISCONNECT_CAST");
                    // Disable streaming
                    releaseMirroring();
                    break;

                case REQUEST_CONNECT_INTERNAL:
                    // On failure, startMirroring has already sent the error and released
                    // everything, so CONNECTED_STATUS goes out only after streaming has started.
                    if (startMirroring()) {
                        sendConnectionStatus(CONNECTED_STATUS);
                    }

                    break;

                case REQUEST_DISCONNECT_INTERNAL:
                    releaseMirroring();
                    // arg1 is 1 only when onCastDisconnected was called with isSendTimeout true.
                    if (msg.arg1 > 0) {
                        sendConnectionStatus(DISCONNECTED_BY_TIMEOUT_STATUS);
                    } else {
                        sendConnectionStatus(DISCONNECTED_STATUS);
                    }
                    break;
            }
        }
    };
    /**
     * Its binder is returned from onBind; clients send requests to it.
     */
    private Messenger messenger = new Messenger(handler);

    static {
        // Runs once at class load, so the native library is loaded and initialized before any
        // instance calls a native method.
        System.loadLibrary("CydeviaCast");
        // Initialize CydeviaCast Library
        nativeInit();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        connectionThread = null;
        // Needed by startMirroring to turn the stored grant into a MediaProjection.
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release mirroring resources
        releaseMirroring();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service holds only field defaults and stays idle until a client sends a new
        // REQUEST_CONNECT_CAST with a fresh grant.
        return START_STICKY;
    }

    public void onPacketReceivedFromCast(byte[] packet) {
    }

    public void onCastConnected() {
        LogWrapper.i(TAG, "onCastConnected");
        // Start packet write & start recording
        Message.obtain(handler, REQUEST_CONNECT_INTERNAL).sendToTarget();
    }

    public void onCastDisconnected(boolean isSendTimeout) {
        LogWrapper.i(TAG, "onCastDisconnected isSendTimeout : "+isSendTimeout);
        // Notify streaming service disconnected
        if (isSendTimeout) {
            // arg1 = 1 flags the timeout, and the handler then reports
            // DISCONNECTED_BY_TIMEOUT_STATUS instead of DISCONNECTED_STATUS.
            Message.obtain(handler, REQUEST_DISCONNECT_INTERNAL, 1, 0).sendToTarget();
        } else {
            Message.obtain(handler, REQUEST_DISCONNECT_INTERNAL).sendToTarget();
        }
    }

    /**
     * Called on the handler thread, because startMirroring registers it with handler, when the
     * projection ends outside releaseMirroring. It releases only the display. releaseMirroring
     * unregisters this callback before its own stop.
     */
    private MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            mediaProjection = null;
            if (mirroringVirtualDisplay != null) {
                mirroringVirtualDisplay.release();
                mirroringVirtualDisplay = null;
            }

            sendStreamingStatus(STOP_STREAMING_STATUS);
        }
    };

    /**
     * Runs on EncoderThread for each dequeued buffer with index >= 0. It waits for a free native
     * send slot, copies the valid byte range into output, writes it with the matching type tag,
     * updates the statistics and returns the buffer to the codec.
     */
    private void handleOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
        byte[] packet = null;
        int packetLength = 0;

        if (codec != null && index >= 0 && bufferInfo != null && bufferInfo.size > 0) {
            try {
                // Busy queue: rechecks every 50 ms and sends FRAME_DROP_STREAMING_STATUS on each
                // pass; a queue full for 200 ms sends about four. It gives up on the frame once
                // encoderRunning is cleared, so teardown is not blocked.
                while (getAvailableSendQueueSize() < 1) {
                    synchronized (encoderLock) {
                        if (encoderRunning == false) {
                            return;
                        }
                    }

                    LogWrapper.w(TAG, String.format(Locale.getDefault(), "There is no available send packet queue(%d)\n", getMaxSendPacketQueueSize()));
                    sendStreamingStatus(FRAME_DROP_STREAMING_STATUS);
                    Thread.sleep(50);
                }

                // Read encoded output
                ByteBuffer encodedData = codec.getOutputBuffer(index);
                // Limits the buffer to the bytes that bufferInfo marks as valid, because the codec
                // buffer can be larger than the packet.
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);

                packetLength = encodedData.remaining();
                if (packetLength > 0) {
                    if (output.length < packetLength) {
                        output = new byte[packetLength];
                    }
                    packet = output;

                    encodedData.get(packet, 0, packetLength);
                    // Codec-config buffers, such as AVC parameter sets, are tagged separately so
                    // the receiver can tell them apart from frame data.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        writePacketToCast(CAST_TYPE_CODEC_DATA, packet, packetLength, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    } else {
                        writePacketToCast(CAST_TYPE_VIDEO_STREAM, packet, packetLength, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    }

                    totalPacketSize += packetLength;
                    // The clock starts at the first written packet, so the elapsed time in
                    // STOP_STREAMING_STATUS excludes connect and start-up time.
                    if (sentStartTime < 0) {
                        sentStartTime = SystemClock.uptimeMillis();
                    }
                }

                // The false argument means no render, because this encoder's output goes to the
                // send queue, not to a surface.
                codec.releaseOutputBuffer(index, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates and configures the encoder but does not start it; startMirroring starts it after the
     * virtual display exists. With the defaults the format is video/avc at 480x240, 1,024,000 bps,
     * 25 fps, frame repeat after 40000 us and I-frames every 1 s. COLOR_FormatSurface makes the
     * codec take its input from createInputSurface.
     */
    private boolean initMirroring() {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(videoFormat, screenWidth, screenHeight);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFps);
        mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, videoFps);
        mediaFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / videoFps);
        if (videoIFrameInterval > 0) {
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoIFrameInterval);
        }
        // This key is added to the video format whenever the count is positive; the default is 1.
        if (audioChannelCount > 0) {
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannelCount);
        }
        Log.d(TAG, String.format("initMirroring format : %s", mediaFormat));

        try {
            // Init video encoder
            videoCodec = MediaCodec.createEncoderByType(videoFormat);
            Log.d(TAG, "MediaCodec.createEncoderByType return  : " + videoCodec);
            videoBufferInfo = new MediaCodec.BufferInfo();

            // Configure video codec
            videoCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // Prepare surface for recording
            mirroringSurface = videoCodec.createInputSurface();
        } catch (Exception e) {
            e.printStackTrace();
            // Clears any partly built codec or surface. Because releaseMirroring also calls
            // disconnectCast and sends STOP_STREAMING_STATUS, every failure is reported this way
            // as well.
            releaseMirroring();
            return false;
        }

        return true;
    }

    /**
     * Tears down in dependency order: tasks first, then encoderRunning is cleared under the lock
     * before the codec stops, then the surface, projection and display. Every step is
     * null-checked, so repeated calls are harmless. Each call still sends STOP_STREAMING_STATUS
     * and calls disconnectCast, even when nothing was running.
     */
    private void releaseMirroring() {
        // Stop service foreground
        stopForeground(true);

        if (connectionThread != null) {
            // cancel(true) interrupts a blocked connectCast, and the task's onCancelled later
            // calls disconnectCast again on the main thread.
            connectionThread.cancel(true);
            connectionThread = null;
        }

        if (encoderThread != null) {
            encoderThread.cancel(true);
            encoderThread = null;
        }

        if (videoCodec != null) {
            try {
                synchronized (encoderLock) {
                    encoderRunning = false;
                }

                videoCodec.stop();
                videoCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared even if stop or release throws, so the next connect always builds a new
                // codec.
                videoCodec = null;
            }
        }

        if (mirroringSurface != null) {
            mirroringSurface.release();
            mirroringSurface = null;
        }

        if (mediaProjection != null) {
            // Unregistered first: this stop is reported below, not a second time by the callback.
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            videoBufferInfo = null;
        }

        if (mirroringVirtualDisplay != null) {
            mirroringVirtualDisplay.release();
            mirroringVirtualDisplay = null;
        }

        // When nothing was written in this session, sentStartTime is -1 and the reported elapsed
        // time is 0.
        sendStreamingStatus(STOP_STREAMING_STATUS);

        disconnectCast();
    }

    /**
     * Requires a successful initMirroring first: the virtual display renders into
     * mirroringSurface, and videoCodec is started here. Returns false, with everything released,
     * when the media projection cannot be had.
     */
    private boolean startMirroring() {
        // Init statistics
        totalPacketSize = 0;
        // -1 marks that no packet has been written yet; handleOutputBuffer sets the real start
        // time on the first write.
        sentStartTime = -1;

        // Get media projection for screen capture
        try {
            mediaProjection = mediaProjectionManager.getMediaProjection(intentResultCode, intentResultData);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorToClient(CANT_INIT_PROJECTION_ERROR, e.getMessage());
            releaseMirroring();
            return false;
        }
        // Stopped by the system or the user, the projection reports it through this callback.
        mediaProjection.registerCallback(mediaProjectionCallback, handler);

        // Start recording on codec
        mirroringVirtualDisplay = mediaProjection.createVirtualDisplay("Cydevia Mirroring",
                screenWidth, screenHeight, screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mirroringSurface, null, null);

        // Set before starting the codec and the task so the first encoder loop iteration does not
        // see false and exit.
        synchronized (encoderLock) {
            encoderRunning = true;
        }
        videoCodec.start();
        encoderThread = new EncoderThread();
        encoderThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Notify streaming service started
        sendStreamingStatus(START_STREAMING_STATUS);

        // Start service foreground
        Intent intent = new Intent(this, HudMainActivity.class);
        // Brings an existing HudMainActivity to the front instead of stacking a new one when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startForeground(NOTIFICATION_ID,
                new Notification.Builder(this)
                        .setTicker("CydeviaCast is running.")
                        .setContentTitle("CydeviaCast is running.")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                        .build());

        return true;
    }

    /**
     * Validates the request and stores its parameters. Each failure sends an error and returns
     * false. No field changes before the required-key checks pass. A non-null
     * mirroringVirtualDisplay means streaming is active, which blocks a second connect.
     */
    private boolean handleConnectToCast(Bundle bundle) {
        // Store capture variables
        if (mirroringVirtualDisplay != null) {
            sendErrorToClient(ALREADY_RECORDING_ERROR, "There is already streaming.");
            return false;
        }

        if (!bundle.containsKey(EXTRA_RESULT_CODE) || !bundle.containsKey(EXTRA_RESULT_DATA)) {
            sendErrorToClient(INVALID_PARAM_ERROR, "Intent result code and data should not be null.");
            return false;
        }

        if (!bundle.containsKey(EXTRA_RECEIVER_IP) || !bundle.containsKey(EXTRA_RECEIVER_PORT)) {
            sendErrorToClient(INVALID_PARAM_ERROR, "Server ip and port should not be null.");
            return false;
        }

        intentResultCode = bundle.getInt(EXTRA_RESULT_CODE);
        intentResultData = bundle.getParcelable(EXTRA_RESULT_DATA);

        // RESULT_OK is -1; any other code means the user did not grant screen capture.
        if (intentResultCode != Activity.RESULT_OK || intentResultData == null) {
            sendErrorToClient(INVALID_PARAM_ERROR, "MediaProjectin intent should not be null.");
            return false;
        }

        serverIP = bundle.getString(EXTRA_RECEIVER_IP);
        port = bundle.getInt(EXTRA_RECEIVER_PORT);

        // Each optional key falls back to its DEFAULT_ value, not the previous request's value, so
        // settings do not carry over between connects.
        heartbeatDataLength = bundle.getInt(EXTRA_HEARTBEAT_LENGTH, DEFAULT_HEARTBEAT_LENGTH);
        heartbeatTimeout = bundle.getInt(EXTRA_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL);
        noResponseTimeout = bundle.getInt(EXTRA_NO_RESPONSE_TIMEOUT, DEFAULT_NO_RESPONSE_TIMEOUT);

        screenWidth = bundle.getInt(EXTRA_SCREEN_WIDTH, DEFAULT_SCREEN_WIDTH);
        screenHeight = bundle.getInt(EXTRA_SCREEN_HEIGHT, DEFAULT_SCREEN_HEIGHT);
        screenDpi = bundle.getInt(EXTRA_SCREEN_DPI, DEFAULT_SCREEN_DPI);
        videoBitrate = bundle.getInt(EXTRA_VIDEO_BITRATE, DEFAULT_VIDEO_BITRATE);
        videoFps = bundle.getInt(EXTRA_VIDEO_FPS, DEFAULT_VIDEO_FPS);
        videoIFrameInterval = bundle.getInt(EXTRA_VIDEO_IFRAME_INTERVAL, DEFAULT_VIDEO_IFRAME_INTERVAL);
        videoFormat = bundle.getString(EXTRA_VIDEO_FORMAT, DEFAULT_VIDEO_MIME_TYPE);
        audioChannelCount = bundle.getInt(EXTRA_AUDIO_CHANNEL_COUNT, DEFAULT_AUDIO_CHANNEL_COUNT);

        // Slot size is width * height * 2 / 3, multiplied before dividing: 480 * 240 * 2 / 3 =
        // 76800 bytes. A false return from the native call aborts the connect without an error
        // reply.
        return setMaxSendPacketQueueSize(DEFAULT_SEND_QUEUE_SIZE, screenWidth * screenHeight * 2 / 3);
    }

    /**
     * Returns whether the message reached the client, as with the other send helpers.
     */
    private boolean sendErrorToClient(int errorCode, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ERROR_CODE, errorCode);
        bundle.putString(EXTRA_ERROR_MSG, errorMessage);

        return sendMessageToClient(RESPONSE_ERROR_STATUS, bundle);
    }

    private boolean sendConnectionStatus(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_CONNECTION_STATUS, status);

        return sendMessageToClient(RESPONSE_CONNECTION_STATUS, bundle);
    }

    private long totalPacketSize = 0;
    private long sentStartTime = -1;

    /**
     * For STOP_STREAMING_STATUS it adds the byte total and the time since the first packet, both
     * reset in startMirroring.
     */
    private boolean sendStreamingStatus(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_STREAMING_STATUS, status);
        if (status == STOP_STREAMING_STATUS) {
            // Zero when no packet was written (sentStartTime is still -1).
            long elapsedTime = sentStartTime < 0 ? 0 : SystemClock.uptimeMillis() - sentStartTime;
            bundle.putLong(EXTRA_TOTAL_PACKET_SIZE, totalPacketSize);
            bundle.putLong(EXTRA_ELAPSED_TIME, elapsedTime);
        }

        return sendMessageToClient(RESPONSE_STREAMING_STATUS, bundle);
    }

    private boolean sendMessageToClient(int what, Bundle bundle) {
        if (clientMessenger != null) {
            // A null target is allowed because Messenger.send delivers to the client's handler,
            // not this one.
            Message message = Message.obtain(null, what);
            message.setData(bundle);

            try {
                clientMessenger.send(message);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Connect task: onPreExecute, on the main thread, sets the heartbeat and reports
     * CONNECTING_STATUS. doInBackground blocks in connectCast. A true result sends nothing here,
     * because CONNECTED_STATUS is sent only from the REQUEST_CONNECT_INTERNAL path.
     */
    class ConnectionThread extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onCancelled() {
            // When cancelled, AsyncTask calls this instead of onPostExecute, so any partly opened
            // connection is closed here.
            disconnectCast();
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            setHeartBeat(heartbeatDataLength, heartbeatTimeout, noResponseTimeout);
            sendConnectionStatus(CONNECTING_STATUS);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return connectCast(serverIP, port, connectionTimeout);
        }

        @Override
        protected void onPostExecute(Boolean isSucceeded) {
            super.onPostExecute(isSucceeded);

            if (!isSucceeded) {
                if (isCancelled()) {
                    sendConnectionStatus(CONNECTION_CANCEL_STATUS);
                } else {
                    sendConnectionStatus(DISCONNECTED_STATUS);
                }
            }
            // Cleared on completion so a later releaseMirroring does not cancel a finished task.
            connectionThread = null;
        }
    }

    /**
     * Encoder output pump started by startMirroring and cancelled by releaseMirroring.
     */
    class EncoderThread extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Polls with a zero timeout and yields between tries. Negative indices, such as no
            // output yet or format changes, are skipped. cancel(true) from releaseMirroring ends
            // the loop; encoderRunning, read under encoderLock, keeps an iteration already under
            // way from touching the codec that releaseMirroring stops and clears.
            while (!isCancelled()) {
                int index;
                synchronized (encoderLock) {
                    if (encoderRunning == false) {
                        break;
                    }
                    index = videoCodec.dequeueOutputBuffer(videoBufferInfo, 0);
                }
                if (index >= 0) {
                    // videoBufferInfo is the shared instance that dequeueOutputBuffer just filled,
                    // so it describes this index.
                    handleOutputBuffer(videoCodec, index, videoBufferInfo);
                }

                Thread.yield();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A cancelled task skips onPostExecute; releaseMirroring clears the field itself in
            // that case.
            encoderThread = null;
        }
    }

    native private static void nativeInit();

    /**
     * Blocking call, made only from ConnectionThread.doInBackground; the timeout is
     * connectionTimeout.
     */
    native private boolean connectCast(String serverIP, int port, int timeOut);

    native private boolean isConnectedCast();

    /**
     * Called by releaseMirroring and by ConnectionThread.onCancelled, so one teardown can call it
     * twice.
     */
    native private boolean disconnectCast();

    /**
     * packet may be longer than packetLength because handleOutputBuffer reuses the output array.
     */
    native private boolean writePacketToCast(byte packetType, byte[] packet, int packetLength, long presentationTimeUs, int flags);

    native private int getMaxSendPacketQueueSize();

    /**
     * Called before every connect with the slot count and the frame-derived slot size.
     */
    native private boolean setMaxSendPacketQueueSize(int queueCount, int queueItemSize);

    /**
     * Polled before each write; a value below 1 makes handleOutputBuffer wait.
     */
    native private int getAvailableSendQueueSize();

    native private void setHeartBeat(int dataSize, int interval, int timeout);
}
