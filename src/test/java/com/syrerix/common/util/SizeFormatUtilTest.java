/*
 * Tests SizeFormatUtil.format under the US locale, which is set before each test and restored
 * after it so the decimal separator is a dot.
 */
package com.syrerix.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SizeFormatUtilTest {
    private Locale saved;

    @Before
    public void setUp() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    @Test
    public void formatsKilobytesBelowOneMegabyteAndMegabytesAbove() {
        assertEquals("0.0 MB", SizeFormatUtil.format(0));
        // 1536 bytes is 1.5 KB and shows as 2 KB, so kilobytes are rounded to whole numbers; 0
        // bytes already shows in MB with one decimal.
        assertEquals("2 KB", SizeFormatUtil.format(1536));
        assertEquals("1.0 MB", SizeFormatUtil.format(1024L * 1024L));
        assertEquals("2.5 MB", SizeFormatUtil.format(1024L * 1024L * 5 / 2));
    }
}
