/*
 * Streams raw audio from a server on the local network into the device speaker. startSoundCapture
 * creates a SoundCaptureThread for a server address and starts it. The thread's constructor builds
 * a streaming AudioTrack, and run connects by TCP to port 15331 and copies each received chunk
 * into the track until the stream ends or a stop is requested. stopSoundCapture and the read
 * loop's finally block both go through the synchronized stopThread. That method releases the track
 * and closes the sockets and streams, and its lock keeps a release from landing in the middle of a
 * write.
 */
package com.cydevia.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SoundReceiver {
    public final int SOFT_UPDATE_WIFI_CONNECT = 0;
    public final int SOFT_UPDATE_WIFI_FAIL = 1;
    public final int SOFT_UPDATE_UPLOAD_SUCCESS = 2;
    public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL = 3;
    public final int SOFT_UPDATE_PROGRESS = 4;

    protected final static String TAG = "hud soundReceiver";
    private Context mContext;
    private String mImagePath;
    private long mImageSize;
    private SoundCaptureThread soundThread;

    public SoundReceiver(Context context) {
        mContext = context;
    }


    public int sizeof(long progress) {
        int size = 0;
        return size;
    }

    /**
     * An empty or null address only shows a short toast and starts nothing. Otherwise a new thread
     * is made and stored in soundThread, the handle that stopSoundCapture later stops.
     */
    public void startSoundCapture(String serverIP) {
        if (TextUtils.isEmpty(serverIP)) {
            Toast.makeText(mContext.getApplicationContext(), "serverIP is null Please connect hotspot", Toast.LENGTH_SHORT).show();
            return;
        }
        mImagePath = "/sdcard/captureSound.raw";
        soundThread = new SoundCaptureThread(mImagePath, serverIP, mImageSize);
        soundThread.start();
    }

    /**
     * Blocks the caller until the capture thread has ended. interrupt alone does not wake a
     * blocking socket read, but the socket close inside stopThread does: it makes read throw, and
     * the thread leaves through its finally block. The loop then polls every 100 ms. If the
     * caller's sleep is interrupted, that is printed and the wait goes on. Clearing soundThread
     * makes a second call do nothing.
     */
    public void stopSoundCapture() {
        if (soundThread != null) {
            soundThread.stopThread();
            soundThread.interrupt();
            while (soundThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "soundCapture Thread Alive");
            }
            soundThread = null;
        }
    }

    /**
     * One capture session, owning the TCP socket, its stream, a UDP socket and the AudioTrack, all
     * torn down by stopThread. isStop is checked after each chunk, so a stop that arrives between
     * reads takes effect at the next check.
     */
    private class SoundCaptureThread extends Thread {
        private final int serverPort = 15331;

        private int mWriteFileSize = 0;
        private String mFilePath, mServerIp;
        private long mTotalFileSize;
        private Socket mSock = new Socket();
        private boolean isStop = false;
        private InputStream dataInputStream = null;
        private DataOutputStream dataOutputStream = null;
        private DatagramSocket mUDPSocket = null;
        private AudioTrack audioPlayer;

        public SoundCaptureThread(String filePath, String serverIP, long totalFileSize) {
            mFilePath = filePath;
            mServerIp = serverIP;
            mTotalFileSize = totalFileSize;
            Log.i(TAG, "start SoundCaptureThread : " + mServerIp);

            // Created on the caller's thread, so the track exists before run begins; the loops
            // skip writes while it is null.
            audioPlayer = createAudioPlayer();
            if (audioPlayer == null) {
                Log.i(TAG, "audioPlayer is null");
            }
        }

        /**
         * Runs once from stopSoundCapture and again from a loop's finally block. Later calls find
         * the player null and the sockets closed or null, so each step is skipped or closes an
         * already closed stream. It shares its lock with the TCP write block.
         */
        public synchronized void stopThread() {
            isStop = true;
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }

            try {
                Log.i(TAG, "stopThread");
                if (mSock != null && !mSock.isClosed()) {
                    mSock.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (dataInputStream != null) dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (dataOutputStream != null) dataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mUDPSocket != null && !mUDPSocket.isClosed()) {
                mUDPSocket.close();
                mUDPSocket = null;
            }
        }

        /**
         * 44100 Hz stereo 16-bit PCM makes one frame 4 bytes, so a full 4096-byte read is 1024
         * frames, about 23 ms of sound. The buffer is the platform minimum for that format.
         */
        private AudioTrack createAudioPlayer() {
            int sampleRateInHz = 44100;
            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat,
                    bufferSize, AudioTrack.MODE_STREAM);
        }

        /**
         * Connects with no timeout and treats every byte read as PCM in the track's format.
         * Returns false only when the connect fails. Once connected it returns true, whether the
         * stream ends, isStop is seen or an exception ends the loop. The finally block always
         * calls stopThread, so the session cannot be reused.
         */
        private boolean applyTCPSocket() {
            InetSocketAddress address = new InetSocketAddress(mServerIp, serverPort);
            try {
                Log.i(TAG, "start SoundCaptureThread connect 00000");
                mSock.connect(address);
            } catch (UnknownHostException e) {
                return false;
            } catch (IOException e) {
                Log.e(TAG, "socket connect fail");
                return false;
            }

            try {
                dataInputStream = new DataInputStream(mSock.getInputStream());
                byte[] buffer = new byte[4096];
                int readCount;
                if (audioPlayer != null) {
                    Log.i(TAG, "start SoundCaptureThread connected 111111111 mFilePath : " + mFilePath + ", play");
                    audioPlayer.play();
                }
                while ((readCount = dataInputStream.read(buffer)) >= 0) {
                    if (readCount > 0) {
                        Log.e(TAG, "sound readCount : " + readCount);
                        // Same lock as stopThread, so the track cannot be released between the
                        // null check and the write.
                        synchronized (this) {
                            if (audioPlayer != null) {
                                audioPlayer.write(buffer, 0, readCount);
                                audioPlayer.flush();
                            }
                        }
                        Arrays.fill(buffer, (byte) 0);
                    }
                    if (isStop) {
                        Log.i(TAG, "stop 00000");
                        break;
                    }
                }
                Log.e(TAG, "sound socket end");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.i(TAG, "close finally");
                stopThread();
            }
            return true;
        }

        /**
         * Sends the 9-byte text soundTest from a fresh socket to the server's port 15331 and waits
         * up to 300 ms for any reply. A received datagram gives true; a timeout or other error is
         * caught and gives false.
         */
        private boolean connectUDPSocket() {
            Log.i(TAG, "send connectUDPSocket 0000000000000");
            try {
                byte[] lmessage = new byte[4096];
                DatagramPacket receivedPacket = new DatagramPacket(lmessage, lmessage.length);
                DatagramSocket Hudsocket = new DatagramSocket();
                Hudsocket.setSoTimeout(300);
                InetSocketAddress serverAddr = new InetSocketAddress(mServerIp, serverPort);
                DatagramPacket packet = new DatagramPacket("soundTest".getBytes(), 0, 9, InetAddress.getByName(mServerIp), serverPort);
                Log.i(TAG, "send packet 0000000000000");
                Hudsocket.send(packet);
                Log.i(TAG, "received packet 11111111111111");
                Hudsocket.receive(receivedPacket);
                Log.i(TAG, "received packet 33333333333 : " + receivedPacket.getData().toString() + ", receivedPacket.getLength() : " + receivedPacket.getLength());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Binds local port 15331 and keeps the socket in mUDPSocket, so stopThread can close it
         * and end a blocked receive. One 9-byte packet serves for sending and receiving, so
         * setLength(bufSize) restores its capacity before each receive. The first loop runs until
         * isStop is set; the second waits up to 10 s per datagram and writes each one to the
         * track.
         */
        private boolean applyUDPSocket() {
            try {
                Log.i(TAG, "start UDP SoundCaptureThread connect");
                mUDPSocket = new DatagramSocket(serverPort);
            } catch (IOException e) {
                Log.e(TAG, "UDP socket connect fail");
                return false;
            }

            try {
                byte[] sendBuf = "soundTest".getBytes();
                int bufSize = sendBuf.length;
                DatagramPacket packet = new DatagramPacket(sendBuf, bufSize);
                if (audioPlayer != null) {
                    audioPlayer.play();
                }

                int readCount;
                do {
                    mUDPSocket.send(packet);
                    // receive byte array from socket
                    packet.setLength(bufSize);
                    mUDPSocket.receive(packet);
                } while (!isStop);

                Log.i(TAG, "stop 00000");
                mUDPSocket.setSoTimeout(10000);
                while (true) {
                    mUDPSocket.receive(packet);
                    readCount = packet.getLength();
                    if (readCount >= 0) {
                        if (readCount > 0) {
                            Log.e(TAG, "sound readCount : " + readCount);
                            if (audioPlayer != null) {
                                audioPlayer.write(packet.getData(), 0, readCount);
                                audioPlayer.flush();
                            }
                            packet.setLength(bufSize);
                        }
                        if (isStop) {
                            Log.i(TAG, "stop 00000");
                            break;
                        }
                    } else {
                        break;
                    }
                }
                Log.e(TAG, "sound UDP socket end");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.i(TAG, "close UDP finally");
                stopThread();
            }
            return true;
        }


        @Override
        public void run() {
            applyTCPSocket();
            // The thread was built without a Runnable, so this returns at once after the session
            // ends.
            super.run();
        }

    }
}
