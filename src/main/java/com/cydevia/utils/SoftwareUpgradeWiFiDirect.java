/*
 * Uploads a firmware image over TCP to a device whose IP address the caller supplies.
 * startSoftwareUpgrade starts a DownloadThread at once, and stopSoftwareUpgrade asks it to stop
 * through a volatile flag. The thread connects to port 7980 with a 3-second timeout and sends the
 * file in 10240-byte chunks. It reports connection, progress, success and failure as what codes on
 * the caller's Handler.
 */
package com.cydevia.utils;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SoftwareUpgradeWiFiDirect {

	protected static final String TAG = "hud SoftwareUpgradeWiFiDirect";

	public final int SOFT_UPDATE_WIFI_CONNECT = 0;
	public final int SOFT_UPDATE_WIFI_FAIL = 1;
	public final int SOFT_UPDATE_UPLOAD_SUCCESS = 2;
	public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL = 3;
	public final int SOFT_UPDATE_PROGRESS = 4;
	public final int SOFT_BLE_UPDATE_PROGRESS = 5;
	public final int SOFT_UPDATE_RETRY = 6;
	public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL_TIMEOUT = 7;
	public final int SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION = 8;
	

	Context mContext;
	WifiP2pManager mWifiP2pManager;
	private Handler mHandler;
	private String mImagePath;
	private long mImageSize;
	/**
	 * Because this field is static, the address from the latest call is shared by every instance.
	 */
	private static String mSourceDeviceIP;
	private DownloadThread mDownloadThread=null;
	
	public SoftwareUpgradeWiFiDirect(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Each call starts a new thread and replaces mDownloadThread, and any thread already running
	 * keeps going.
	 */
	public void startSoftwareUpgrade(String imagePath, long imageSize, String SourceDeviceIP) {

		mImagePath = imagePath;
		mImageSize = imageSize;
		mSourceDeviceIP =SourceDeviceIP;

		mDownloadThread= new DownloadThread(mImagePath, mSourceDeviceIP, mImageSize);
		mDownloadThread.start();
	}

	/**
	 * Only clears the flag. The thread checks it before each read, so at most one more chunk is
	 * written, and the thread's finally block still closes the streams and the socket.
	 */
	public void stopSoftwareUpgrade() {
		if(mDownloadThread!=null){
			mDownloadThread.stopDownloadThread();
			mDownloadThread = null;
		}
	}

	private class DownloadThread extends Thread {
		private final int serverPort = 7980;
		private String mServerIp;
		private Socket mSock;
		private volatile boolean mIsRunning = false;
		private long mTotalFileSize;
		private long mWriteFileSize = 0;
		private String mFilePath;

		private DataInputStream mDataInputStream = null;
		private DataOutputStream mDataOutputStream = null;

		public DownloadThread(String filePath, String ip, long fileSize) {
			mFilePath = filePath;
			mServerIp = ip;
			mTotalFileSize = fileSize;
			mIsRunning = true;
		}

		public void stopDownloadThread() {
			mIsRunning =false;
		}

		public void run() {
			mSock = new Socket();
			SocketAddress hostAddress = new InetSocketAddress(mServerIp, serverPort);

			try {
				// The connect waits at most 3000 ms; a timeout, a refused connection and other I/O
				// errors each map to their own message code.
				mSock.setSoTimeout(3000);
				mSock.connect(hostAddress, 3000);
			} catch (SocketTimeoutException e) {
                mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL_TIMEOUT);
				return;
            } catch (ConnectException e) {
                mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION);
				return;
            } catch (UnknownHostException e) {
				mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
                e.printStackTrace();
				return;
            } catch (IOException e) {
                mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
                e.printStackTrace();
				return;
            }
			
			// Sent only after the socket connects, whereas SoftwareUpgrade sends this code before
			// connecting.
			mHandler.sendEmptyMessage(SOFT_UPDATE_WIFI_CONNECT);

			try {
				mDataInputStream = new DataInputStream(new FileInputStream(new File(mFilePath)));
				mDataOutputStream = new DataOutputStream(mSock.getOutputStream());

				byte[] buffer = new byte[10240];

				int count;
				int curProgress = 0;
				int percentage = 0;

				while (mIsRunning && (count = mDataInputStream.read(buffer)) >= 0) {
					if (count > 0) {
						mWriteFileSize += count;
						mDataOutputStream.write(buffer, 0, count);

						// A mTotalFileSize of 0 throws ArithmeticException here, and the catch
						// turns it into SOFT_UPDATE_SOCKET_CONNECT_FAIL.
						percentage = (int)(mWriteFileSize * 100 / mTotalFileSize);
						if (curProgress != percentage) {
							curProgress = percentage;
							Message message = mHandler.obtainMessage(SOFT_UPDATE_PROGRESS, percentage);
							mHandler.sendMessage(message);
						}
					}
				}

				mDataOutputStream.flush();

			} catch (Exception e) {
				mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
				e.printStackTrace();
			} finally {
				try {
					// Checked whether the loop ended normally, by stop or by exception; for
					// example, a stop after 20480 of 102400 bytes sends no success message.
					if(mTotalFileSize == mWriteFileSize) {
						mHandler.sendEmptyMessage(SOFT_UPDATE_UPLOAD_SUCCESS);
					}

					if(mDataInputStream!=null){
						mDataInputStream.close();
						mDataInputStream = null;
					}
					if(mDataOutputStream!=null){
						mDataOutputStream.close();
						mDataOutputStream = null;
					}
					mSock.close();

				} catch (IOException e) {
					mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
					e.printStackTrace();
				}
			}

			super.run();
		}
	}
}
