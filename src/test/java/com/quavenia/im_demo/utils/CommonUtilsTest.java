/*
 * Pins how CommonUtils.compareVersion orders version strings and that it rejects a null one.
 */
package com.quavenia.im_demo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version order that the About screen's update check rests on. */
public class CommonUtilsTest {

    @Test
    public void versionsCompareSegmentBySegmentAsNumbers() throws Exception {
        // Segments compare as numbers, so "1.10" ranks above "1.9" even though text order puts it
        // below.
        assertTrue(CommonUtils.compareVersion("1.10", "1.9") > 0);
        // A trailing ".0" segment still counts: "2.3.0" ranks above "2.3".
        assertTrue(CommonUtils.compareVersion("2.3.0", "2.3") > 0);
        assertTrue(CommonUtils.compareVersion("2.2.9", "2.3.0") < 0);
        assertEquals(0, CommonUtils.compareVersion("2.3.0", "2.3.0"));
    }

    /**
     * Any Exception subclass thrown here satisfies the expected clause.
     */
    @Test(expected = Exception.class)
    public void missingVersionIsRefused() throws Exception {
        CommonUtils.compareVersion(null, "1.0");
    }
}
