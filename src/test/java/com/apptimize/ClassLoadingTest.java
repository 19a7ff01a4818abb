/*
 * Loads the class named after each main source file and collects every loading error, so all
 * failing classes are reported together.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {
    @Test
    public void everyClassOfThePackageLoads() {
        List<String> failures = new ArrayList<>();
        File[] sources = new File("src/main/java/com/apptimize").listFiles();
        for (File source : sources) {
            // The source path is relative, so the working directory must be the module root.
            String name = "com.apptimize." + source.getName().replace(".java", "");
            try {
                Class.forName(name);
            } catch (Throwable e) {
                failures.add(name + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }
}
