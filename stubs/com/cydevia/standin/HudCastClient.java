/*
 * Stand-in for the HUD's CydeviaCast receiver: the HUD side of the JPEG cast that
 * CydeviaCastService serves through libCydeviaCastNative (src/main/jni/CydeviaCastNative.c).
 * It connects to the phone's broadcaster on 127.0.0.1:PORT and reads frames, each a 4-byte
 * big-endian length followed by that many JPEG bytes. It sends nothing. While started it keeps
 * (re)connecting every RETRY_INTERVAL ms, so it may be started before the broadcast is.
 */
package com.cydevia.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HudCastClient {
    /** Same value as CAST_PORT in src/main/jni/CydeviaCastNative.c. */
    public static final int PORT = 7890;
    static final long RETRY_INTERVAL = 100;

    private final Object lock = new Object();
    private Thread thread = null;
    private Socket socket = null;
    private volatile boolean running = false;
    private boolean connected = false;
    private int connectionCount = 0;
    private int frameCount = 0;
    private byte[] lastFrame = null;

    public void start() {
        synchronized (lock) {
            if (thread != null) {
                return;
            }
            running = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveLoop();
                }
            }, "HudCastClient");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop() {
        final Thread t;
        synchronized (lock) {
            running = false;
            t = thread;
            thread = null;
            closeSocket();
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** true while a connection to the broadcaster is open (until its end of stream). */
    public boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    /** How many times it has connected to a broadcaster. */
    public int getConnectionCount() {
        synchronized (lock) {
            return connectionCount;
        }
    }

    public int getFrameCount() {
        synchronized (lock) {
            return frameCount;
        }
    }

    public byte[] getLastFrame() {
        synchronized (lock) {
            return lastFrame;
        }
    }

    private void receiveLoop() {
        while (running) {
            final Socket s = new Socket();
            try {
                synchronized (lock) {
                    if (!running) {
                        return;
                    }
                    socket = s;
                }
                s.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
                synchronized (lock) {
                    connected = true;
                    connectionCount++;
                }
                final DataInputStream in = new DataInputStream(s.getInputStream());
                while (running) {
                    final int length = in.readInt();
                    final byte[] frame = new byte[length];
                    in.readFully(frame);
                    synchronized (lock) {
                        frameCount++;
                        lastFrame = frame;
                    }
                }
            } catch (IOException e) {
                // Not listening yet, or the broadcaster went away: try again.
            } finally {
                synchronized (lock) {
                    connected = false;
                    if (socket == s) {
                        socket = null;
                    }
                }
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }
}
