/*
 * Tests the time helpers in Utils.
 */
package com.syrerix.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void namesAnHoursRecordingsFromTheMinuteBits() {
        // Bits 0, 2 and 59 of the mask become minutes 00, 02 and 59 of hour 7 on 20240102.
        assertEquals(Arrays.asList("202401020700", "202401020702", "202401020759"),
                Utils.getTimeList(1L | 1L << 2 | 1L << 59, "20240102", 7));
    }

    @Test
    public void readsDaysAndTimesAsTheScreensWriteThem() {
        long day = Utils.formatDatesToTimestamp("2024-01-02 00:00:00");
        assertEquals(day, Utils.formatDateToTimestamp("24-01-02"));
        // A date followed by a time without colons still gives the start of that day.
        assertEquals(day, Utils.formatDateToTimestamp("2024-01-02 23 59 59.999"));
        // 86399999 ms is 23:59:59.999 after midnight.
        assertEquals(day + 86399999, Utils.formatDatesToTimestamp("2024-01-02 23:59:59.999"));
        // Text that cannot be parsed yields 0.
        assertEquals(0, Utils.formatDatesToTimestamp("soon"));
        // One millisecond past the day's last instant counts as a one-day difference.
        assertEquals(1, Utils.DayDff(day, day + 86399999 + 1));
    }
}
