package com.soldario.licensing.utils;

/**
 * Hex text of the licence file
 */
public final class StringUtils {

    private static final char[] s_hexDigits = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    /**
     * Converts bytes to hex text, two digits a byte
     *
     * @param bytes bytes to convert
     * @return hex text
     */
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(s_hexDigits[(b >> 4) & 0x0F]).append(s_hexDigits[b & 0x0F]);
        }
        return result.toString();
    }

    /**
     * Converts hex text (either case) back to bytes
     *
     * @param hex hex text, two digits a byte
     * @return bytes
     */
    public static byte[] toByte(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
