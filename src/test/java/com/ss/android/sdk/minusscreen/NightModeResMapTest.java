/*
 * Checks the map NightModeResMap builds once ResourceUtils has the application context and
 * initNightMap has run. It must hold more than 500 pairs, and each night id's entry name must be
 * the day id's name plus "_night".
 */
package com.ss.android.sdk.minusscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ss.android.common.util.ResourceUtils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NightModeResMapTest {
    @Test
    public void nightMapPairsEveryDayResourceWithItsNightForm() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceUtils.init(context);
        NightModeResMap.initNightMap();
        Map<Integer, Integer> map = NightModeResMap.getNightResMap();
        assertTrue(map.size() > 500);
        for (Map.Entry<Integer, Integer> pair : map.entrySet()) {
            // A zero id is what a failed name lookup yields, so both sides must be non-zero before
            // their names are compared.
            assertNotEquals(0, (int) pair.getKey());
            assertNotEquals(0, (int) pair.getValue());
            String day = context.getResources().getResourceEntryName(pair.getKey());
            // Names are compared, not ids: a day entry named x must pair with an entry named
            // x_night.
            assertEquals(day + "_night", context.getResources().getResourceEntryName(pair.getValue()));
        }
    }
}
