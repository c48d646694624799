/*
 * Checks that every resource name listed in a shared text file resolves in the app's resources.
 * Each line that is not blank or a # comment holds a type and a name. Styleable names must exist
 * as fields of the R class's styleable group; all others must give a non-zero
 * ResourceUtils.getIdentifier. More than 1900 names must be read, so a cut-short or wrong list
 * fails.
 */
package com.ss.android.common.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {
    /** Every "type name" that the code spells out (shared/gaps/resources.txt) resolves to a resource. */
    @Test
    public void everyNameTheCodeLooksUpResolves() throws Exception {
        ResourceUtils.init(RuntimeEnvironment.getApplication());
        // The path is relative to the working directory of the test run.
        File list = new File("../shared/gaps/resources.txt");
        assertTrue("missing " + list.getAbsolutePath(), list.isFile());
        List<String> missing = new ArrayList<String>();
        int checked = 0;
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.startsWith("#") || parts.length < 2) {
                continue;
            }
            checked++;
            // a styleable attribute is an index into its group (0 is a real index): its R field must exist
            boolean found = "styleable".equals(parts[0])
                    ? hasStyleable(parts[1]) : ResourceUtils.getInstance().getIdentifier(parts[0], parts[1]) != 0;
            if (!found) {
                missing.add(parts[0] + " " + parts[1]);
            }
        }
        assertTrue("only " + checked + " names read", checked > 1900);
        assertTrue(missing.size() + " unresolved: " + missing, missing.isEmpty());
    }

    private static boolean hasStyleable(String name) {
        try {
            // Any failure to load the class or find the field counts as missing.
            Class.forName(ResourceUtils.R_CLASS + "$styleable").getField(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
