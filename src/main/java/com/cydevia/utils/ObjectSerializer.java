/*
 * Turns a Serializable into a string of lowercase letters and back. Standard Java serialization
 * produces the bytes, and each byte becomes two letters from 'a' to 'p', high nibble first. null
 * serializes to an empty string, and a null or empty string deserializes to null.
 */
package com.cydevia.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utility class to serialize/deserialize an Object to/from a String.
 *
 */
public class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        if (obj == null) return "";
        ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
        ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
        objStream.writeObject(obj);
        objStream.close();
        return encodeBytes(serialObj.toByteArray());
    }

    /**
     * Reads a single object, which the caller must cast; its class must be loadable, or
     * ClassNotFoundException is thrown.
     */
    public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        if (str == null || str.length() == 0) return null;
        ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
        ObjectInputStream objStream = new ObjectInputStream(serialObj);
        return objStream.readObject();
    }

    private static String encodeBytes(byte[] bytes) {
        StringBuilder strBuf = new StringBuilder();

        for (byte b : bytes) {
            // The & 0xF keeps a negative byte to one nibble despite sign extension. Example: 0x3C
            // gives 'd' then 'm', and 0xFF gives 'p', 'p'.
            strBuf.append((char) (((b >> 4) & 0xF) + ((int) 'a')));
            strBuf.append((char) (((b) & 0xF) + ((int) 'a')));
        }

        return strBuf.toString();
    }

    private static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i+=2) {
            char c = str.charAt(i);
            // Rebuilds each byte as the high nibble shifted left plus the low nibble, so 'd','m'
            // gives 0x30 + 12 = 0x3C. An odd-length string throws StringIndexOutOfBoundsException
            // at charAt(i+1).
            bytes[i/2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i+1);
            bytes[i/2] += (c - 'a');
        }
        return bytes;
    }

}
