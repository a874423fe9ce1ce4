package com.quavenia.im.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

/**
 * MD5 hex digest and Digest-authentication header parsing.
 */
public final class DigestUtil {

    private static final char[] DIGITS_LOWER =
        {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f' };

    private static final char[] DIGITS_UPPER =
        {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F' };
    
    /**
     * The string is hashed as UTF-8 and returned as 32 lowercase hex characters.
     */
    public static String md5(String source) {
        Charset charset = Charset.forName("utf-8");
        byte[] bytes = source == null ? null : source.getBytes(charset);
        MessageDigest messageDigest = DigestUtil.getMessageDigest("MD5");
        char[] result = DigestUtil.toHex(messageDigest.digest(bytes), DIGITS_LOWER);
        return new String(result);
    }

    /**
     * 解析Digest认证头，返回其中的键值对
     * 
     * @param header
     * @return
     */
    public static HashMap<String, String> parseDigest(List<String> header) {
        HashMap<String, String> map = null;
        if (header != null) {

            String h = header.get(0);

            // The +7 skips "Digest" plus the following space; if "Digest" is absent, -1 + 7 = 6
            // drops the first six characters.
            String params = h.substring(h.lastIndexOf("Digest") + 6 + 1);
            map = new HashMap<String, String>();

            String[] items = params.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            if (items != null && items.length > 0) {
                for (String item : items) {
                    // Only the first "=" separates key and value, quotes are kept in the value, and a key
                    // without "=" maps to "".
                    String[] keyAndValue = item.split("=", 2);
                    String key = keyAndValue[0].trim();
                    String value = "";
                    if (keyAndValue.length > 1) {
                        value = keyAndValue[1].trim();
                    }
                    map.put(key, value);
                }
            }

        }

        return map;
    }

    /**
     * Converts an array of bytes into an array of characters representing the hexidecimal values of each byte in order.
     * The returned array will be double the length of the passed array, as it takes two characters to represent any
     * given byte.
     * 
     * @param data
     *            a byte[] to convert to Hex characters
     * @param toDigits
     *            array of hex digits
     * @return A char[] containing hexidecimal characters
     */
    private static char[] toHex(final byte[] data, final char[] toDigits) {

        final int l = data.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking with 0xF0 before the unsigned shift keeps negative bytes in 0..15; byte 0xAB
            // gives 'a' then 'b'.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    // Private
    // -----------------------------------------------------------------------------------------------

    private static MessageDigest getMessageDigest(final String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
