/*
 * Fetches a JSON update manifest on a background daemon thread, picks the entry for the current
 * model and reports through a Handler whether an update applies. The constructor splits a
 * current-version string on '&' into model name, system version and BLE version. getHudOtaInfo
 * starts DownLoadThread, which reads the whole response and hands the bytes to jsonHUDParse or
 * jsonOBDIIParse depending on the download type. The parsers fill the version, URL and size fields
 * before sending a result code, so read the getters after DOWNLOAD_ENABLE or DOWNLOAD_DISENABLE
 * arrives.
 */
package com.cydevia.utils;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HudOtaInfo {
	protected static final String TAG = "hud HudOtaInfo";
	private Handler mHandler;
	
	
	/**
	 * Message codes sent to mHandler. ENABLE means an update applies and DISENABLE means neither
	 * version is newer. FAIL means the download failed or returned nothing, and INVALID_DATA means
	 * the manifest could not be used.
	 */
	public final int DOWNLOAD_ENABLE = 0;
    public final int DOWNLOAD_DISENABLE = 1;
    public final int DOWNLOAD_FAIL = 2;
    public final int DOWNLOAD_INVALID_DATA = 3;


    private String mSystemVersion;
	private String mAppVersion;
	private String mBleVersion;
	private String mDownloadUrl;
	private long mImageSize;
    /**
     * Parts of the constructor string: index 0 is the model name, 1 the current system version and
     * 2 the current BLE version. For example, "M1&1.2.0&3.1" gives three parts. jsonHUDParse uses
     * all three, jsonOBDIIParse only the first.
     */
    private String[] mCurHudVersion;

    private String mObdFwVersion;
    private String mObdDBVersion;
	
	public HudOtaInfo(String curVersion, Handler handler){
		mHandler = handler;
        mCurHudVersion = curVersion.split("&");
	}

	/**
	 * Fetches downloadPath away from the caller's thread; the path and type are set before start,
	 * as the thread requires. downloadType 0 selects the HUD parser and any other value the OBD-II
	 * parser.
	 */
	public void getHudOtaInfo(String strToDownload, String downloadPath, int downloadType){
		DownLoadThread downloadthread = new DownLoadThread();
		downloadthread.setDaemon(true);
		downloadthread.setDownloadPath(downloadPath);		
		downloadthread.setType(downloadType);		
		downloadthread.start();
	}

    public String getProductName(){
        return mCurHudVersion[0];
    }
	
	public String getAppVersion(){
		return mAppVersion;
	}
	
	public String getSystemVersion(){
		return mSystemVersion;
	}	
	
	public String getBleVersion(){
		return mBleVersion;
	}
	
	public String getUrl(){
		return mDownloadUrl;
	}
	
	/**
	 * Boxes the primitive field, which stays 0 until a parse succeeds.
	 */
	public Long getImageSize(){
		return mImageSize;
	}

    public String getObdFwVersion(){
        return mObdFwVersion;
    }

    public String getObdDbVersion(){
        return mObdDBVersion;
    }

	/**
	 * Compares dotted numeric versions part by part, up to the shorter length. Returns 1 only when
	 * curVer is lower at the first differing part; equal versions, a higher curVer, or a newVer
	 * that only adds parts all give -1. For example, "1.2.9" against "1.3.0" gives 1 (1 equals 1,
	 * then 2 < 3), while "1.2" against "1.2.1" gives -1. A non-numeric part makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public int compareVer(String curVer, String newVer) {
		
		int downloadFlag = -1;
 
		String[] arrCurVer = curVer.trim().split("[.]");
		String[] arrNewVer = newVer.trim().split("[.]");
		
		for(int i=0; i<arrCurVer.length && i<arrNewVer.length; i++) {
			if(Integer.parseInt(arrCurVer[i]) < Integer.parseInt(arrNewVer[i])) {
				downloadFlag =1;
				break;
			}else if(Integer.parseInt(arrCurVer[i]) > Integer.parseInt(arrNewVer[i])) {
				downloadFlag =-1;
				break;
			}
		}		
		return downloadFlag;
	}

	public void jsonHUDParse(byte[] body) {
		try {
			String bodyStr = new String(body, "UTF-8");
			JSONObject jsonObj = new JSONObject(bodyStr);

			// A manifest without this model's key is reported as INVALID_DATA. A missing
			// "manifest" object throws JSONException, which is reported the same way.
			if (!jsonObj.getJSONObject("manifest").has(mCurHudVersion[0])){
				mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
				return;
			}

			mAppVersion = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getString("android_version");
			mSystemVersion = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getString("system_version");
			mBleVersion = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getString("ble_version");
			mDownloadUrl = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getString("url");
			mImageSize = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getLong("size");

			// An "ota" block overrides the base url and size. The entry keyed by the current
			// system version is used if present, otherwise "default". For example, current version
			// "1.2" with an "ota" entry "1.2" uses that entry's image.
			if(jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).has("ota")){

				if (jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getJSONObject("ota").has(mCurHudVersion[1])){
					mDownloadUrl = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getJSONObject("ota").getJSONObject(mCurHudVersion[1]).getString("url");
					mImageSize = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getJSONObject("ota").getJSONObject(mCurHudVersion[1]).getLong("size");
				}else{
					mDownloadUrl = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getJSONObject("ota").getJSONObject("default").getString("url");
					mImageSize = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getJSONObject("ota").getJSONObject("default").getLong("size");
				}
			}

			Log.i(TAG, "-----------------------------------------");
            Log.i(TAG,"model name : " + mCurHudVersion[0] );
			Log.i(TAG,"android version : " + mAppVersion );
			Log.i(TAG,"system version : " + mSystemVersion );
			Log.i(TAG,"ble version : " + mBleVersion );
			Log.i(TAG,"url : " + mDownloadUrl );
            Log.i(TAG,"cur system version  : " + mCurHudVersion[1] + ", cur ble version : " + mCurHudVersion[2]);
			Log.i(TAG,"image size : " + mImageSize  );
			Log.i(TAG, "-----------------------------------------");			

			// Sends DISENABLE only when neither the system nor the BLE version in the manifest is
			// newer than the current one; if either is newer, it sends ENABLE.
			if((compareVer(mCurHudVersion[1], mSystemVersion) == -1) && (compareVer(mCurHudVersion[2], mBleVersion) == -1))
				mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_DISENABLE));
			else
				mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_ENABLE));

		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));

		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));			
		}
	}

    /**
     * Same lookup for OBD-II firmware, needing only the model name. No version comparison is made,
     * so a usable manifest always yields DOWNLOAD_ENABLE.
     */
    public void jsonOBDIIParse(byte[] body) {
        try {
            String bodyStr = new String(body, "UTF-8");
            JSONObject jsonObj = new JSONObject(bodyStr);

            if (!jsonObj.getJSONObject("manifest").has(mCurHudVersion[0])){
                mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
                return;
            }

            mObdFwVersion = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getString("obd_fw_version");
            mObdDBVersion = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getString("obd_db_version");
            mDownloadUrl = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getString("url");
            mImageSize = jsonObj.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getLong("size");

            Log.i(TAG, "-----------------------------------------");
            Log.i(TAG,"model name : " + mCurHudVersion[0] );
            Log.i(TAG,"obd fw version : " + mObdFwVersion);
            Log.i(TAG,"obd db version : " + mObdDBVersion);
            Log.i(TAG,"url : " + mDownloadUrl);
            Log.i(TAG,"image size : " + mImageSize  );
            Log.i(TAG, "-----------------------------------------");

            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_ENABLE));

        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));

        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
        }
    }


	/**
	 * setDownloadPath and setType must be called before start. run reads the URL's whole body and
	 * calls a parser on this background thread, so results reach the Handler's thread only as
	 * messages.
	 */
	class DownLoadThread extends Thread {
		private String path;
		private int mType;
		
		public final int DOWNLOAD_TYPE_HUD = 0;
		public final int DOWNLOAD_TYPE_OBDII = 1;

		public void run() {
			URL url;
			InputStream in = null;
			try {
				url = new URL(path);						 
				url.openConnection().connect();
				in = new BufferedInputStream(url.openStream());
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(
						bytearrayoutputstream);
				byte[] body = new byte[2048];

				// read the whole manifest into memory
				int i;
				// read returns -1 at end of stream. Each chunk of up to 2048 bytes is appended, so
				// the body can be any size that fits in memory.
				while ((i = in.read(body, 0, body.length)) >= 0) {
					dataoutputstream.write(body, 0, i);
					dataoutputstream.flush();
				}
				// An empty response counts as FAIL rather than INVALID_DATA.
				if (dataoutputstream.size() > 0) {
					// Type 0 is the HUD manifest; any other value goes to the OBD-II parser.
					if(mType == DOWNLOAD_TYPE_HUD)
						jsonHUDParse(bytearrayoutputstream.toByteArray());
                    else
                        jsonOBDIIParse(bytearrayoutputstream.toByteArray());
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_FAIL));	
				}
				dataoutputstream.close();
				in.close();
			} catch (IOException e) {
				// Network and stream errors, including a malformed URL (MalformedURLException is
				// an IOException), all report FAIL.
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_FAIL));
			} finally {
				try {
					// Closes the input on the error path as well.
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void setDownloadPath(String tPath) {
			path = tPath;
		}

		public void setType(int tType) {
			mType = tType;
		}
		
	}
	
}
