/*
 * Normalizes version strings so numerically equal forms compare equal, with trailing zeros
 * removed: "V 1.50" becomes "1.5" and "v1.0" equals "1".
 */
package com.syrerix.common.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Locale;

public class VersionUtil {

    private VersionUtil() {
    }

    public static String canonical(String version) {
        if (TextUtils.isEmpty(version)) return "";
        // Lowercasing before the prefix check lets "V" be stripped too. Text that is not a number,
        // such as "1.2.3", comes back from toPlain trimmed but otherwise unchanged.
        String v = version.trim().toLowerCase(Locale.US).replace(" ", "");
        if (v.startsWith("v")) v = v.substring(1);     // 去掉前缀 v
        if (TextUtils.isEmpty(v)) return "";
        return toPlain(v);
    }

    public static String format(Object versionObj) {
        if (versionObj == null) return "";
        return toPlain(String.valueOf(versionObj));
    }

    public static boolean isSameVersion(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) return false;
        return canonical(a).equals(canonical(b));
    }

    private static String plainNumber(BigDecimal d) {
        BigDecimal stripped = d.stripTrailingZeros();
        if (stripped.signum() == 0) return "0";
        // 避免科学计数；小数位 <= 0 就直接按整数返回
        if (stripped.scale() <= 0) {
            // A negative scale means stripping left an exponent, as in "1E+3"; going through
            // BigInteger prints "1000".
            return stripped.toBigInteger().toString();
        }

        return stripped.toPlainString();
    }

    public static String toPlain(String str) {
        String s = str;
        if (TextUtils.isEmpty(s)) return "";
        s = s.trim();
        try {
            return plainNumber(new BigDecimal(s));
        } catch (NumberFormatException ignored) {
            return s;
        }
    }
}
