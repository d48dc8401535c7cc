/*
 * Streams navigation data to a HUD over one TCP socket on port 7880. startNavigation opens the
 * connection on a background thread, which reports the outcome through internalHandler to the
 * registered listeners. sendTrafficPacket and sendHeartBeatPacket each build a 128-byte header,
 * plus a body for traffic data, and hand the packet to a new short-lived thread that writes it to
 * the shared mSock. Both send methods return early until a successful connect sets isConnected.
 * stopNavigation clears that flag, closes the socket and waits for the tracked threads to end.
 */
package com.cydevia.tbt;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pritabex.smarthud.NaviHUDData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashSet;

public class NavigationManager
{
    protected final static String    TAG = "kjhud NavigationManager";
    Context                          mContext;

    /**
     * Every packet starts with this many bytes: four 4-byte ints (16 bytes) plus the 112 bytes of
     * mRemainHeadData, 16 + 112 = 128.
     */
    public static final int          HEADER_SIZE                = 128;

    /**
     * The only what value internalHandler handles; arg1 carries one of the TBT_SOCKET_* event
     * codes.
     */
    public final int                 WHAT_TBT_CONNECTION_STATE  = 0;

    /**
     * Written as the third int of the packet header.
     */
    public final int                 TYPE_TRAFFIC_INFO          = 0;
    public final int                 TYPE_ROUTE_COORDINATE_INFO = 1;
    public final int                 TYPE_COMMAND_INFO          = 2;
    public final int                 TYPE_HEARTBEAT_INFO        = 100;

    private TBTNetworkThread         mTBTNetworkThread          = null;
    private Socket                   mSock;

    // 헤더의 int 4개(16바이트) 뒤를 채우는 나머지 헤더 영역
    private byte[]                   mRemainHeadData            = new byte[112];

    /**
     * Event codes delivered to onConnectionStateChange. The shown code reports only CONNECTED and
     * FAIL, and uses FAIL for both connect errors and write errors.
     */
    public final int                 TBT_SOCKET_CONNECTED       = 0;
    public final int                 TBT_SOCKET_DISCONNECTED    = 1;
    public final int                 TBT_SOCKET_FAIL            = 2;
    public final int                 TBT_SEND_PACKET_FAIL       = 3;

    private sendPacketThread         mSendPacketThread          = null;
    /**
     * Written by the background threads and read on the caller's thread, hence volatile. It is
     * true only from a successful connect until stopNavigation or a failed connect or write.
     */
    public volatile boolean          isConnected                = false;
    /**
     * Set while sendTrafficPacket builds its packet so that sendHeartBeatPacket returns early. It
     * is cleared as soon as the writer thread is started, not when the write finishes.
     */
    public volatile boolean          isSendPacket               = false;

    public interface OnTBTStateChangeListener
    {
        void onConnectionStateChange(int eventType);
    }

    /**
     * Guarded by synchronizing on the set itself in register, unregister and fire.
     */
    private HashSet<OnTBTStateChangeListener> tbtStateChangeListener     = new HashSet<OnTBTStateChangeListener>();

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs NavigationManager, and that thread must have one. Events posted from the network
     * threads are delivered here, so listeners are always called on that thread.
     */
    private Handler                           internalHandler            = new Handler()
                                                                         {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case WHAT_TBT_CONNECTION_STATE:
                    fireTBTConnectionStateChanged(msg.arg1);
                    break;
            }
            super.handleMessage(msg);
        }
                                                                         };
    
    public NavigationManager(Context ctx)
    {
        mContext = ctx;
    }

    /**
     * Returns at once. The outcome arrives later as a TBT_SOCKET_CONNECTED or TBT_SOCKET_FAIL
     * event.
     */
    public void startNavigation(String ip)
    {
        // A previous connection is closed first; the new socket exists before the thread starts,
        // so stopNavigation can always close it, also while the connect is pending.
        stopNavigation();
        mSock = new Socket();
        mTBTNetworkThread = new TBTNetworkThread(ip);
        mTBTNetworkThread.start();
    }

    /**
     * Blocks the caller, polling every 100 ms, until the connect thread and the latest send thread
     * have ended. Closing the socket first is what ends a pending connect or write, because
     * interrupt alone does not unblock java.net socket I/O.
     */
    public void stopNavigation()
    {
        // Cleared first so that any send requested during shutdown returns early.
        isConnected = false;
        if (mTBTNetworkThread != null)
        {
            mTBTNetworkThread.stopSocket();
            mTBTNetworkThread.interrupt();
            while (mTBTNetworkThread.isAlive())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    // An interrupt of the waiting caller is only printed; the wait continues.
                    e.printStackTrace();
                }
            }
            mTBTNetworkThread = null;

        }

        if (mSendPacketThread != null)
        {
            mSendPacketThread.stopSocket();
            mSendPacketThread.interrupt();
            while (mSendPacketThread.isAlive())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            mSendPacketThread = null;
        }
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public void registerTBTStateChangeListener(OnTBTStateChangeListener listener)
    {
        synchronized (tbtStateChangeListener)
        {
            tbtStateChangeListener.add(listener);
        }
    }

    public void unregisterTBTStateChangeListener(OnTBTStateChangeListener listener)
    {
        synchronized (tbtStateChangeListener)
        {
            tbtStateChangeListener.remove(listener);
        }
    }

    /**
     * TBT 소켓의 상태 변화를 알림
     */
    private void fireTBTConnectionStateChanged(int eventType)
    {
        // The lock is held while callbacks run. A listener must not register or unregister from
        // inside onConnectionStateChange, because the set is being iterated and would throw
        // ConcurrentModificationException.
        synchronized (tbtStateChangeListener)
        {
            // 변화 된 상태를 Listener에 알려줌
            for (OnTBTStateChangeListener listener : tbtStateChangeListener)
                listener.onConnectionStateChange(eventType);
        }

    }

    /**
     * Connects the shared mSock once and then ends; it never reads from the socket.
     */
    private class TBTNetworkThread
            extends Thread
    {
        private String       mServerIp;
        private final int    serverPort = 7880;

        public TBTNetworkThread(String ip)
        {
            mServerIp = ip;
        }

        /**
         * Works on the outer mSock. Because startNavigation calls stopNavigation before replacing
         * mSock, this closes the previous connection's socket.
         */
        public void stopSocket()
        {
            if (!mSock.isClosed())
            {
                try
                {
                    // An unconnected socket (connect pending) cannot be shut down, only closed.
                    if (mSock.isConnected())
                    {
                        mSock.shutdownInput();
                        mSock.shutdownOutput();
                    }
                    mSock.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run()
        {
            // The host name is resolved here. If it cannot be resolved, connect throws
            // UnknownHostException and the FAIL event is sent.
            InetSocketAddress remoteAddress = new InetSocketAddress(mServerIp, serverPort);

            try
            {
                // No timeout is given, so this blocks until success, failure, or until stopSocket
                // closes the socket.
                mSock.connect(remoteAddress);
                isConnected = true;
                Message.obtain(internalHandler, WHAT_TBT_CONNECTION_STATE, TBT_SOCKET_CONNECTED, 0)
                        .sendToTarget();
            }
            catch (UnknownHostException e)
            {
                isConnected = false;
                Message.obtain(internalHandler, WHAT_TBT_CONNECTION_STATE, TBT_SOCKET_FAIL, 0)
                        .sendToTarget();
                e.printStackTrace();
                return;
            }
            catch (IOException e)
            {
                isConnected = false;
                Message.obtain(internalHandler, WHAT_TBT_CONNECTION_STATE, TBT_SOCKET_FAIL, 0)
                        .sendToTarget();
                e.printStackTrace();
                return;
            }

            // No Runnable was given to this Thread, so this does nothing and the thread ends.
            super.run();
        }
    }

    /**
     * Writes one packet to the given socket and ends. A new instance is made for every packet.
     */
    private class sendPacketThread
            extends Thread
    {
        private byte[]           mPacket;
        private Socket           socket;
        private DataOutputStream mDataOutputStream = null;

        public sendPacketThread(Socket s)
        {
            socket = s;
            try
            {
                // getOutputStream throws if the socket is closed or not connected. The stream then
                // stays null, and run reports the failure.
                mDataOutputStream = new DataOutputStream(socket.getOutputStream());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Closing either the stream or the socket ends the shared connection. No later packet can
         * be written until startNavigation creates a new socket.
         */
        public void stopSocket()
        {
            if (!socket.isClosed())
            {
                try
                {
                    if (mDataOutputStream != null)
                        mDataOutputStream.close();

                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        public void sendPacket(byte[] packet)
        {
            mPacket = packet;
        }

        @Override
        public void run()
        {
            try
            {
                // The constructor found the socket closed: reported as a failed send.
                if (mDataOutputStream == null)
                    throw new IOException("socket output unavailable");
                Log.e(TAG, "packet.length : " + mPacket.length);
                mDataOutputStream.write(mPacket);
                mDataOutputStream.flush();

            }
            catch (UnknownHostException e)
            {
                isConnected = false;
                Message.obtain(internalHandler, WHAT_TBT_CONNECTION_STATE, TBT_SOCKET_FAIL, 0)
                        .sendToTarget();

                e.printStackTrace();
                return;
            }
            catch (IOException e)
            {
                // Any write failure marks the link down and is reported as TBT_SOCKET_FAIL. After
                // that, sends return early until startNavigation reconnects.
                isConnected = false;
                Message.obtain(internalHandler, WHAT_TBT_CONNECTION_STATE, TBT_SOCKET_FAIL, 0)
                        .sendToTarget();
                e.printStackTrace();
                return;
            }

            super.run();
        }
    }

    /**
     * Keeps only the newest writer's reference, so stopNavigation waits for that one alone.
     */
    private void sendPacket(byte[] packet)
    {
        mSendPacketThread = new sendPacketThread(mSock);
        mSendPacketThread.sendPacket(packet);
        mSendPacketThread.start();

    }

    /**
     * DataOutputStream writes big-endian: each int is 4 bytes, each byte 1, the long 8, and each
     * name a 2-byte length plus modified UTF-8. With empty names and no lane data, the body is 25
     * + 10 + 10 + 17 + 9 + 9 = 80 bytes. The header length field is then 80, and the whole packet
     * is 128 + 80 = 208 bytes.
     */
    public void sendTrafficPacket(NaviHUDData naviData)
    {
        if (!isConnected)
            return;

        isSendPacket = true;
        int type = TYPE_TRAFFIC_INFO;
        // Only the names and the lane data are null-checked. Basic, TBT and safe data must be
        // non-null, or a NullPointerException ends the call before anything is sent.
        Log.e(TAG, "current distance : " + naviData.getCurrentTbt().getTbtDistance());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try
        {
            DataOutputStream data = new DataOutputStream(baos);
            data.writeInt(naviData.getBasicData().getNaviDisplayStatus()); //nNaviDisplayStatus;    
            data.writeInt(naviData.getBasicData().getNaviStatus()); //nNaviStatus;            
            data.writeByte(naviData.getBasicData().getIsGps());//bIsGPS;
            data.writeInt(naviData.getBasicData().getPosSpeed()); //nPosSpeed;
            data.writeInt(naviData.getBasicData().getTotalDistance()); //nTotalLen;
            data.writeLong(naviData.getBasicData().getTotalTime()); //nTotalTime;
            
            data.writeInt(naviData.getCurrentTbt().getTbtDistance());
            data.writeInt(naviData.getCurrentTbt().getTbtCode());
            // TBT 이름이 없으면 빈 문자열 전달
            if(naviData.getCurrentTbt().getTbtName() == null)
            {
                // Writes only the 2-byte zero length, so the field still takes its place in the
                // layout.
                data.writeUTF("");
            }
            else
            {
                data.writeUTF(naviData.getCurrentTbt().getTbtName());                
            }
            
            data.writeInt(naviData.getNextTbt().getTbtDistance());
            data.writeInt(naviData.getNextTbt().getTbtCode());
            if(naviData.getNextTbt().getTbtName() == null)
            {
                data.writeUTF("");
            }
            else
            {
                data.writeUTF(naviData.getNextTbt().getTbtName());                
            }
            
            data.writeByte(naviData.getSafeData().getIsSafe());
            data.writeInt(naviData.getSafeData().getSafeCode());
            data.writeInt(naviData.getSafeData().getSafeDistance());
            data.writeInt(naviData.getSafeData().getSafeId());
            data.writeInt(naviData.getSafeData().getSafeSpeedLimit());
            
            data.writeByte(naviData.getSafeData().getIsBlock());
            data.writeInt(naviData.getSafeData().getBlockDistance());
            data.writeInt(naviData.getSafeData().getBlockSpeed());
            
            // 차선 정보가 없으면 차선 없음(0)으로 전달
            if(naviData.getLaneData() == null)
            {
                // Writes the same three fields, sized 1 + 4 + 4, as the lane-present branch, so
                // the layout stays fixed.
                data.writeByte(0);
                data.writeInt(0);
                data.writeInt(0);
            }
            else
            {
                data.writeByte(naviData.getLaneData().getIsLane());
                data.writeInt(naviData.getLaneData().getLaneDistance());
                data.writeInt(naviData.getLaneData().getLaneCount());
            }
            
            data.flush();
        }
        catch (IOException e)
        {

            // An IOException here leaves a partial body, which is still framed and sent below. One
            // example is writeUTF rejecting a name whose encoding exceeds 65535 bytes.
            e.printStackTrace();
        }

        byte[] msgBdy = baos.toByteArray();

        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        try
        {
            DataOutputStream data = new DataOutputStream(bStream);
            //헤더 정보
            data.writeInt(0);
            data.writeInt(0);
            data.writeInt(type);
            // The body length field; baos.size() equals msgBdy.length.
            data.writeInt(baos.size());
            // Pads the header to HEADER_SIZE. The shown code never writes into this array.
            data.write(mRemainHeadData);
            data.write(msgBdy);
            data.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        sendPacket(bStream.toByteArray());
        
        isSendPacket = false;

    }

    public void sendHeartBeatPacket()
    {
        // A heartbeat is dropped rather than queued while a traffic packet is being built.
        if (!isConnected || isSendPacket)
            return;
        Log.e(TAG, "sendHeartBeatPacket");
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        try
        {
            DataOutputStream data = new DataOutputStream(bStream);
            //헤더 정보
            data.writeInt(0);
            data.writeInt(0);
            data.writeInt(TYPE_HEARTBEAT_INFO);
            // Zero body length, so a heartbeat is exactly the 128-byte header.
            data.writeInt(0);
            data.write(mRemainHeadData);
            data.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        sendPacket(bStream.toByteArray());

    }
    
    public void sendCommandPacket(int commandCode)
    {
    }
}
