// Stand-in for the TMAP EDC SDK's SeedUtil, on BouncyCastle's SEED engine (not served by any registry).
package com.skt.tmap.standard.network;

import android.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * SEED-128 in ECB mode with PKCS7 padding over the UTF-8 text; the cipher text is Base64 without
 * line breaks. The "round key" is the 16 key bytes packed big-endian into 4 ints: the engine
 * builds its own schedule from those bytes.
 */
public final class SeedUtil {
    private SeedUtil() {
    }

    // The key text is cut or zero-padded to the 16 bytes SEED takes.
    public static int[] getSeedRoundKey(String key) {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        int[] roundKey = new int[4];
        for (int i = 0; i < 4; i++) {
            roundKey[i] = ((keyBytes[i * 4] & 0xFF) << 24)
                    | ((keyBytes[i * 4 + 1] & 0xFF) << 16)
                    | ((keyBytes[i * 4 + 2] & 0xFF) << 8)
                    | (keyBytes[i * 4 + 3] & 0xFF);
        }
        return roundKey;
    }

    public static String getSeedEncrypt(String plain, int[] roundKey) throws InvalidCipherTextException {
        byte[] encrypted = process(true, plain.getBytes(StandardCharsets.UTF_8), roundKey);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    // The reverse of getSeedEncrypt (used by the licence server stand-in).
    public static String getSeedDecrypt(String encrypted, int[] roundKey) throws InvalidCipherTextException {
        byte[] decrypted = process(false, Base64.decode(encrypted, Base64.NO_WRAP), roundKey);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] process(boolean encrypt, byte[] input, int[] roundKey) throws InvalidCipherTextException {
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < 4; i++) {
            keyBytes[i * 4] = (byte) (roundKey[i] >>> 24);
            keyBytes[i * 4 + 1] = (byte) (roundKey[i] >>> 16);
            keyBytes[i * 4 + 2] = (byte) (roundKey[i] >>> 8);
            keyBytes[i * 4 + 3] = (byte) roundKey[i];
        }

        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SEEDEngine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(keyBytes));
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        length += cipher.doFinal(output, length);
        return Arrays.copyOf(output, length);
    }
}
