package com.meltatia.sdk.util;

import java.nio.charset.StandardCharsets;

public class HexUtil {

    /**
     * Two lower-case hex digits for each of the string's UTF-8 bytes.
     */
    public static String stringToHex(String str) {
        StringBuilder hex = new StringBuilder();
        for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
