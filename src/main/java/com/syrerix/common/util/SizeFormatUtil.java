/*
 * Formats a byte count as whole KB below 1 MB and as MB with one decimal from 1 MB up, using the
 * device locale's decimal mark. Zero or a negative count gives 0.0 MB.
 */
package com.syrerix.common.util;

import java.util.Locale;

/**
 * 文件体积格式化工具（1MB = 1024KB）。
 */
public final class SizeFormatUtil {

    private SizeFormatUtil() {
    }

    public static String format(long sizeInBytes) {
        if (sizeInBytes <= 0L) {
            return String.format(Locale.getDefault(), "%.1f MB", 0.0d);
        }
        if (sizeInBytes >= 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.1f MB", sizeInBytes / 1024.0d / 1024.0d);
        }
        // Rounds to whole KB, so 1,048,575 bytes prints 1024 KB.
        return String.format(Locale.getDefault(), "%.0f KB", sizeInBytes / 1024.0d);
    }
}
