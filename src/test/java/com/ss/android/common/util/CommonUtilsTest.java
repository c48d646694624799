/*
 * Checks CommonUtils' parsing helpers. A valid number parses, while a value one past the int or
 * long range, or one with a leading space, gives the default; two nulls count as equal.
 */
package com.ss.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Test
    public void parseFallsBackToDefaultOnBadOrOverflowingInput() {
        assertEquals(42, CommonUtils.parseIntOrDefault("42", 7));
        assertEquals(7, CommonUtils.parseIntOrDefault("2147483648", 7));
        assertEquals(7, CommonUtils.parseIntOrDefault(" 5", 7));
        assertEquals(-1L, CommonUtils.parseLongOrDefault("9223372036854775808", -1L));
        assertTrue(CommonUtils.isEqual(null, null));
    }
}
