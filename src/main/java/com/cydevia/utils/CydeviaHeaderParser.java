/*
 * Parses a firmware package header held in a byte array. The fixed bytes give a signature, format
 * version, device type, image ID and three version bytes. Each set bit of the image ID byte adds
 * one 24-byte table entry, holding a little-endian offset, a little-endian size and an MD5.
 * getHeaderInfo must run before any getter; it clears both lists at its start, so each call
 * replaces the previous result. Entries take their names from mZipName in table order.
 */
package com.cydevia.utils;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class CydeviaHeaderParser {

	private static final String TAG = "hud CydeviaHeaderParser";

/**
 * Image ID (File type)
 */
	private static final int MAX_ZIP_COUNT = 16; 

	/**
	 * Widens the signed image ID byte to the range 0 to 255 before its bits are tested.
	 */
	private static final int IMAGE_ID_MASK = 0xFF;
	protected static final String IMAGE_ID = "imageID";

	/**
	 * Indexed by entry count, not by bit position: the first entry found gets element 0, whichever
	 * bit set it.
	 */
	private String[] mZipName = {	
			                        "/sdcard/HUD/OBDII/obd_db.db3", 
			                        "/sdcard/obd_fw.rom",  
			                   	    "", "", "", "", "", "", 
			                  	    "", "", "", "", "", "", "", ""
	                            };

/**
 * Image format version
 */
	private static final int FormatVersionOffset = 4;

/**
 * Image Device type
 */
	private static final int DeviceTypeOffset = 5;

/**
 * Image ID
 */
	private static final int ImageIDOffset = 6;
	
/**
 * Firmware Image Version
 */
	private static final int FirmwareMicroVersionOffset = 8;
	private static final int FirmwareMinorVersionOffset = 9;
	private static final int FirmwareMajorVersionOffset = 10;

/**
 * Signature ASCII string
 */
	private static final int SignatureOffset = 0;
	private static final int SignatureLength = 4;
	

/**
 * HUD MD5 SUM value
 */
	private static final int ImageMd5SumLength = 16;
	
	private String mSignature;
	private byte mFormatVersion;
	private byte mDeviceType;
	private byte mImageID;
	private byte mMajorVer;
	private byte mMinorVer;
	private byte mMicroVer;

	/**
	 * After getHeaderInfo these hold only the last parsed entry's values; the values for each
	 * entry live in mDownloadInfo.
	 */
	private int mImageOffset;
	private int mImageSize;


	/**
	 * Each element is {name, image offset, image size, header index of that entry's MD5}, kept in
	 * table order.
	 */
	private ArrayList<Object[]> mDownloadInfo = new ArrayList<Object[]>();
	private ArrayList<byte[]> mMd5sum = new ArrayList<byte[]>();
		

	// Image Offset and size start
	// from 12th  index

	private static final int ImageStartOffset = 12;

	/**
	 * Image Offset (4 Bytes)
	 * In Little-endian
	 */
	private static final int IMAGE_OFFSET_SIZE = 4;

	/**
	 * Image Size (4 Bytes)
	 * In Little-endian
	 */
	private static final int IMAGE_SIZE = 4;

	private static final int IMAGE_MD5SUM_SIZE = 0x10;

	/**
	 * Returns false on a short header, on an entry that runs past the end of data, or on a
	 * negative offset or size; fields and list entries set before the failure stay set.
	 */
	public boolean getHeaderInfo(final byte[] data) {
			// The fixed fields read below all sit at indices 0 to 10, so a 12-byte minimum covers
			// them.
			if (data == null || data.length < ImageStartOffset) {
				Log.e(TAG, "Header too short");
				return false;
			}
			// Decoded with the platform default charset.
			mSignature = new String(data, SignatureOffset, SignatureLength);
			mFormatVersion = data[FormatVersionOffset];
			mDeviceType =    data[DeviceTypeOffset];
			mImageID =       data[ImageIDOffset];
			mMicroVer = 	 data[FirmwareMicroVersionOffset];
			mMinorVer = 	 data[FirmwareMinorVersionOffset];
			mMajorVer =      data[FirmwareMajorVersionOffset];

			Log.i(TAG, "--------------------------------------------");
			Log.i(TAG, "Signature : " + mSignature);
			Log.i(TAG, "FormatVersion : " + mFormatVersion);
			Log.i(TAG, "DeviceType : " + mDeviceType);
			Log.i(TAG, "ImageID : " + mImageID);
			Log.i(TAG, "MicroVer : " + mMicroVer);
			Log.i(TAG, "MinorVer : " + mMinorVer);
			Log.i(TAG, "MajorVer : " + mMajorVer);
			

			// Walks the bits from lowest to highest; the loop counter i only counts eight passes.
			// Example: image ID 0x05 sets bits 0 and 2, so entries are read at bytes 12 to 35 and
			// 36 to 59 and named mZipName[0] and mZipName[1].
			int bit = 1;

			int offset_img = ImageStartOffset;

			int bitval = mImageID & IMAGE_ID_MASK;

			int p = 0;
			mDownloadInfo.clear();
			mMd5sum.clear();
			
			// one pass per bit of the image ID byte
			for (int i = 7; i >= 0; i-- ) {
			    if ((bitval & bit) > 0) {
			        Log.i(TAG, "--------------------------------------------");
			        
			        // Each entry needs 4 + 4 + 16 = 24 bytes left from offset_img.
			        if (p >= mZipName.length
			                || data.length - offset_img < IMAGE_OFFSET_SIZE + IMAGE_SIZE + IMAGE_MD5SUM_SIZE) {
			            Log.e(TAG, "Header entry out of range");
			            return false;
			        }
			        
			        // Example: bytes 00 10 00 00 read little-endian give 4096.
			        mImageOffset = ByteBuffer.wrap(data, offset_img, IMAGE_OFFSET_SIZE).order(ByteOrder.LITTLE_ENDIAN).getInt();
			        offset_img += IMAGE_OFFSET_SIZE;
			        
			        mImageSize = ByteBuffer.wrap(data, offset_img, IMAGE_SIZE).order(ByteOrder.LITTLE_ENDIAN).getInt();
			        offset_img += IMAGE_SIZE;
			        
			        if (mImageOffset < 0 || mImageSize < 0) {
			            Log.e(TAG, "Invalid image offset or size");
			            return false;
			        }
			        
			        // offset_img now points past the offset and size, so the fourth element is
			        // where this entry's MD5 starts; getFirmwareImageMd5Sum can read the MD5 from
			        // that index.
			        mDownloadInfo.add(p, new Object[]{mZipName[p], mImageOffset, mImageSize, offset_img});
			        
				    // p equals the list size here, so add(p, ...) appends.
				    mMd5sum.add(p, Arrays.copyOfRange(data, offset_img, offset_img + IMAGE_MD5SUM_SIZE));
				    offset_img += IMAGE_MD5SUM_SIZE;
				    
			        Log.i(TAG, ""+ mZipName[p]);
			        Log.i(TAG, "ImageOffset : " + mImageOffset);
			        Log.i(TAG, "ImageSize : " + mImageSize);
			        Log.i(TAG, "Md5sum : " + String.valueOf(mMd5sum.get(p)));
			        
			        p++;
			    }
			    // After bit 7 the shift gives 0x100, which the mask clears to 0, but the loop has
			    // ended by then.
			    bit = ((bit << 1) & 0xFE);
			}
			
			Log.i(TAG, "--------------------------------------------");
			return true;
	}

	public String getSignature() {
		return mSignature;
	}

	public byte getFormatVersion() {
		return mFormatVersion;
	}

	public byte getDeviceType() {
		return mDeviceType;
	}

	public ArrayList<Object[]> getImageID() {
		return mDownloadInfo;
	}
	
	/**
	 * The index is the entry's position in table order, the same as in getImageID; ArrayList.get
	 * throws when it is out of range.
	 */
	public byte[] getMD5sum(int index) {
		return mMd5sum.get(index);
	}
	
	/**
	 * Version bytes are signed, so values from 0x80 up come out negative, for example 0xFF gives
	 * "-1".
	 */
	public String getMicroVersion() {
		return Byte.toString(mMicroVer);
	}
	
	public String getMinorVersion() {
		return Byte.toString(mMinorVer);
	}

	public String getMajorVersion() {
		return Byte.toString(mMajorVer);
	}
	
	public int getImageOffset() {
		return mImageOffset;
	}
	
	public int getImageSize() {
		return mImageSize;
	}
	
	/**
	 * Copies 16 bytes starting at offset; passing the fourth element of a getImageID entry with
	 * the same header bytes yields that entry's MD5.
	 */
	public byte[] getFirmwareImageMd5Sum(final byte[] data, final int offset) {
		return Arrays.copyOfRange(data, offset, offset + ImageMd5SumLength);
	}
}
