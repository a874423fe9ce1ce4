/*
 * Checks the shift of utcToLocalDate: the epoch, 0 ms, comes back as 28,800,000 ms, which is eight
 * hours.
 */
package com.quavenia.im.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** The date conversion rules. */
public class DateUtilTest {

    @Test
    public void utcToLocalDateShiftsByTheGmtPlus8Offset() {
        assertEquals(8 * 3600 * 1000L, DateUtil.utcToLocalDate(new Date(0)).getTime());
    }
}
