/*
 * Holds integer tables that decode into strings, plus a small helper for defaults. decode turns a
 * table into text with an XOR mask that depends on position, and defaultEndpoint and path apply it
 * with fixed keys. RemoteConfigProvider uses these results when no endpoint or path prefix is
 * configured. orDefault replaces null or empty input with a fallback.
 */
package com.welnolor.sdk.adx.internal.config;

import android.text.TextUtils;

public abstract class ConfigStrings {
    /**
     * Each table holds one int per output character; its text exists only after decode is run with
     * the matching key.
     */
    public static final int[] hostTable = new int[]{
            17, 236, 195, 166, 134, 46, 28, 125,
            16, 244, 220, 190, 129, 121, 88, 43,
            13, 240, 137, 169, 150, 119, 14, 35,
            2, 227, 250, 210, 184, 142, 122, 78,
            60, 86, 246, 218, 188, 141, 102, 92,
            50, 3, 161, 205, 162, 129
    };
    public static final int[] bucketTable = new int[]{200, 172, 148, 118, 73, 49, 16, 227, 197, 184};
    public static final int[] pathTable = new int[]{192, 164, 242, 157, 114, 82, 61, 19, 254};
    public static final int[] slsEndpointTable = new int[]{
            30, 225, 192, 163, 129, 43, 31, 96, 2, 226,
            203, 230, 141, 101, 71, 37, 7, 233, 138, 162,
            142, 104, 89, 74, 48, 30, 239, 149, 185, 150, 117
    };
    public static final int[] projectTable = new int[]{77, 47, 25, 249, 196, 178, 149, 100, 64, 59, 79, 241, 210, 208, 186};
    public static final int[] logStoreTable = new int[]{
            16, 244, 220, 190, 129, 121, 88, 43,
            13, 240
    };
    public static final int[] keyIdTable = new int[]{113, 105, 124, 116, 8, 73, 10, 117, 112, 104, 4, 88, 115, 91, 95, 107, 91, 84, 77, 79, 123, 75, 126, 109};
    public static final int[] keySecretTable = new int[]{
            82, 69, 106, 71, 77, 119, 78, 122,
            73, 101, 78, 94, 111, 85, 115, 4,
            107, 117, 10, 117, 121, 86, 14, 111,
            11, 5, 14, 101, 80, 116
    };

    static String defaultEndpoint() {
        return decode(hostTable, 121);
    }

    static String path() {
        return decode(pathTable, 161);
    }

    // Each value is XORed with (index * 31 + key) & 0xFF.
    public static String decode(int[] values, int key) {
        // The result has exactly as many characters as the table has entries. Because of the &
        // 0xFF, the mask stays in 0 to 255. Example: with key 121 the mask is 121 at index 0 and
        // 152 at index 1, so one value decodes differently at different positions.
        char[] chars = new char[values.length];
        for (int i = 0; i < values.length; i++) {
            chars[i] = (char) (values[i] ^ ((i * 31 + key) & 0xFF));
        }
        return new String(chars);
    }

    public static String orDefault(String value, String fallback) {
        // Null and empty both count as missing.
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
