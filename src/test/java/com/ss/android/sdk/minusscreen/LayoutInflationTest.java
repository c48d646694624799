/*
 * Inflates every layout resource listed in the generated R$layout class inside a themed
 * Robolectric activity. It fails with one line per layout that throws. SDK setup runs first. Each
 * field's int value is then inflated against a throwaway FrameLayout parent, so layout params
 * resolve without the view being attached.
 */
package com.ss.android.sdk.minusscreen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.testing.SdkTests;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {
    /** Every layout of the SDK inflates in a themed activity, inside a FrameLayout parent. */
    @Test
    public void everyLayoutInflates() throws Exception {
        SdkTests.init(); // custom views read the SDK's settings, as after a host's SsNewsApi.init
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(ResourceUtils.getInstance().getIdentifier("style", "AppTheme"));
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failures = new ArrayList<String>();
        // Reflection over the generated R$layout class yields one public static int field per
        // layout, so new layouts are covered without editing the test.
        Field[] layouts = Class.forName("com.ss.android.sdk.minusscreen.R$layout").getFields();
        for (Field field : layouts) {
            try {
                // With a parent and attachToRoot false, the inflater builds LayoutParams from the
                // parent's type but leaves the view detached. A fresh FrameLayout per layout keeps
                // one failure from affecting the next.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
            } catch (Throwable e) {
                // Walks to the deepest cause, stopping if a throwable names itself as its cause.
                // The report then shows both the outer and the root error, e.g. "name:
                // InflateException <- ClassNotFoundException".
                Throwable cause = e;
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                failures.add(field.getName() + ": " + e + (cause != e ? " <- " + cause : ""));
            }
        }
        // Guards against an empty or wrong R class letting the loop pass with nothing checked;
        // more than 60 layouts are required.
        assertTrue("no layouts", layouts.length > 60);
        assertTrue(failures.size() + " of " + layouts.length + " layouts fail:\n" + String.join("\n", failures),
                failures.isEmpty());
    }
}
