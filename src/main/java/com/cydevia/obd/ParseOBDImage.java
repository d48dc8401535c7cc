/*
 * Splits a packed firmware file into separate image files on a background thread and reports the
 * outcome to a Handler as one of the PARSE_IMAGE codes. makeImage starts a makeThread, which reads
 * a 256-byte header and hands it to the header parser, which yields a list of entries. For each
 * entry the thread reads the next 256 bytes, decrypts them with KVCrypter keyed by the entry's
 * expected MD5 sum, and writes them out. It then copies the rest of the entry with
 * FileChannel.transferTo and compares the MD5 of the written file with the expected sum. The
 * header parser and the entry list are fields of the outer object, and each thread it starts uses
 * them.
 */
package com.cydevia.obd;

import android.os.Handler;
import android.util.Log;

import com.cydevia.utils.CydeviaHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ParseOBDImage {

    protected static final String TAG = "hud HudOtaInfo";

    /**
     * Sent with sendEmptyMessage, so the handler sees them as msg.what. SUCCESS is sent once, and
     * only after every entry passes its MD5 check. BROKEN_FILE is sent for a short header, a
     * failed check, an end of file before an entry, or any exception.
     */
    public static final int PARSE_IMAGE_SUCCESS = 1;
    public static final int PARSE_IMAGE_FAIL = 2;
    public static final int PARSE_IMAGE_BROKEN_FILE = 3;

    private CydeviaHeaderParser mHeaderPaser = new CydeviaHeaderParser();

    /**
     * Each Object[] holds the output file path at index 0, the entry's start offset at index 1 and
     * its length at index 2. All three are read through toString, and the numbers go through
     * Integer.parseInt.
     */
    private ArrayList<Object[]> mDownloadInfo = new ArrayList<Object[]>();

    /**
     * Receives the result codes; messages are posted from the worker thread, not the caller's
     * thread.
     */
    private Handler mHandler;
    private makeThread mMakeThread = null;


    public ParseOBDImage(Handler handler) {
        mHandler = handler;
    }

    /**
     * Returns at once; the result arrives later only through the handler. Each call starts a new
     * thread and overwrites mMakeThread.
     */
    public void makeImage(String strFileName) {
        mMakeThread = new makeThread(strFileName);
        mMakeThread.start();
    }


    private class makeThread extends Thread {
        private String mFilePath;
        private byte[] md5Sum = null;
        private String strMd5Sum = null;

        public makeThread(String filePath) {
            mFilePath = filePath;
        }

        /**
         * Streams the file through a DigestInputStream in 4 KB reads and hex-encodes the digest.
         * On any exception it returns the empty string, which can never equal the 32-character
         * expected sum, so the caller's check fails.
         */
        private String getMD5(String file) {
            String value = "";
            MessageDigest digest;

            try {
                digest = MessageDigest.getInstance("MD5");

                FileInputStream fis = new FileInputStream(file);

                DigestInputStream is = new DigestInputStream(fis, digest);

                byte[] buffer = new byte[1024 * 4];

                while (is.read(buffer) != -1) continue;
                is.close();

                byte[] md5Sum = digest.digest();

                for (int i = 0; i < md5Sum.length; i++) {
                    // Adding 0x100 always gives three hex digits, so substring(1) keeps exactly
                    // two with a leading zero, e.g. byte 0x0a -> 0x10a -> "10a" -> "0a".
                    String s = Integer.toHexString((md5Sum[i] & 0xff) + 0x100).substring(1);
                    value += s;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return value;
        }


        /**
         * Returns false without sending any message when the file does not exist; every other exit
         * path sends a handler code first.
         */
        private boolean makeImage() {
            File inF = new File(mFilePath);
            if (!inF.exists()) {
                return false;
            }

            try {
                FileInputStream InputStream = new FileInputStream(inF);

                byte[] buffer = new byte[256];
                // The header must be exactly 256 bytes; a 100-byte file gives n = 100 and is
                // reported as broken.
                int n = InputStream.read(buffer, 0, 256);
                if (n != 256) {
                    Log.e(TAG, "Invalid header size of " + n);
                    mHandler.sendEmptyMessage(PARSE_IMAGE_BROKEN_FILE);
                    InputStream.close();
                    return false;
                } else {
                    // Must run before getImageID and getMD5sum(i), which read what the parser took
                    // from this buffer.
                    mHeaderPaser.getHeaderInfo(buffer);

                    mDownloadInfo = mHeaderPaser.getImageID();

                    int count = mDownloadInfo.size();

                    boolean result = false;
                    FileChannel in = null;
                    FileChannel out = null;

                    for (int i = 0; i < count; i++) {
                        Object[] imgInfo = mDownloadInfo.get(i);

                        File outF = new File(imgInfo[0].toString());
                        FileOutputStream OutputStream = new FileOutputStream(outF);

                        // The expected digest of entry i serves both as the decryption key below
                        // and as the value the rebuilt file is compared against.
                        md5Sum = mHeaderPaser.getMD5sum(i);

                        int offset = Integer.parseInt(imgInfo[1].toString());
                        int length = Integer.parseInt(imgInfo[2].toString());

                        // Signum 1 makes the bytes unsigned, and toString(16) drops leading zeros.
                        // A digest starting with 0x0f therefore gives 31 characters, which the
                        // format on the next line pads back to 32 with one '0'.
                        strMd5Sum = new BigInteger(1, md5Sum).toString(16);
                        strMd5Sum = String.format("%32s", strMd5Sum).replace(' ', '0');
                        Log.d(TAG, "Firmware Image MD5Sum = " + strMd5Sum);

                        n = InputStream.read(buffer, 0, 256);
                        if (n >= 0) {
                            byte[] decryptedHead = new byte[256];
                            KVCrypter crypt = new KVCrypter();
                            crypt.setCrypterKeys(md5Sum);

                            // only the first 256 bytes of each image are encrypted
                            int m = crypt.decryptBlock(buffer, 256, decryptedHead);
                            Log.d(TAG, "000 make image length = " + n + ", n : " + m);
                            if (m == 256) {
                                // Writes n bytes, the count the read returned, taken from the
                                // decrypted block.
                                OutputStream.write(decryptedHead, 0, n);

                                in = InputStream.getChannel();
                                out = OutputStream.getChannel();

                                Log.d(TAG, "1111  inCh.position() = " + in.position());
                                // offset and length cover the whole entry, including the 256 bytes
                                // already written. For offset 256 and length 10000, the copy takes
                                // 9744 bytes starting at 512.
                                offset += 256;
                                length -= 256;
                                Log.d(TAG, "111 make image imageSize = " + length + ", startOffset : " + offset);
                                if (in != null && out != null) {
                                    long nWritten = in.transferTo(offset, length, out);
                                    // transferTo with an explicit position leaves the channel's
                                    // position unchanged, so skip advances the stream past the
                                    // copied bytes. The next entry's 256-byte read then starts
                                    // right after this entry, which requires the entries to lie
                                    // back to back in list order.
                                    InputStream.skip(nWritten);
                                }

                                out.close();
                                OutputStream.close();

                                // Hashes the whole output file, decrypted head included, after it
                                // has been closed.
                                String md5Sum2 = getMD5(imgInfo[0].toString());

                                if (!md5Sum2.equals(strMd5Sum)) {
                                    Log.e(TAG, "md5 check fail");
                                    mHandler.sendEmptyMessage(PARSE_IMAGE_BROKEN_FILE);
                                    InputStream.close();
                                    return false;
                                } else {
                                    Log.e(TAG, "md5 check success");
                                    result = true;
                                }

                            } else {
                                in.close();
                                out.close();
                                OutputStream.close();
                                InputStream.close();
                                return false;
                            }
                        } else {
                            // read returned -1, so the file ended before this entry; the loop
                            // stops with result false and no success message.
                            mHandler.sendEmptyMessage(PARSE_IMAGE_BROKEN_FILE);
                            result = false;
                            break;
                        }

                    }

                    if (result) mHandler.sendEmptyMessage(PARSE_IMAGE_SUCCESS);

                    in.close();
                    InputStream.close();

                    return result;
                }
            } catch (Exception e) {
                mHandler.sendEmptyMessage(PARSE_IMAGE_BROKEN_FILE);
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void run() {
            // The boolean result is dropped; callers learn the outcome only from the handler.
            makeImage();
        }
    }

}
