package com.cydevia.obd;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the encrypted head of each image in the OBD package (update.dat): AES-128 in ECB mode
 * without padding, keyed by the image's 16-byte MD5 from the package header. The length must be
 * a multiple of 16; the output is as long as the input.
 */
public class KVCrypter {
    private static final String TAG = "hud KVCrypter";

    private byte[] mKey = null;

    public void setCrypterKeys(byte[] key) {
        mKey = key.clone();
    }

    /**
     * Decrypts len bytes of in into out. Returns the number of bytes written to out, or -1 when
     * no key is set, len is not a multiple of 16, or the cipher fails.
     */
    public int decryptBlock(byte[] in, int len, byte[] out) {
        if (mKey == null) {
            Log.e(TAG, "no key");
            return -1;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"));
            return cipher.doFinal(in, 0, len, out, 0);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "decrypt failed : " + e.getMessage());
            return -1;
        }
    }
}
