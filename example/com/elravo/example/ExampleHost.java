/*
 * Reads a script file line by line and hands each non-blank line that isn't a comment to one Host,
 * echoing it first. A line that throws has its exception printed, and the run goes on with the
 * next line.
 */
package com.elravo.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the script named by -Dscript through the Host, printing each line and its results:
 * mvn -q test -Dtest=ExampleHost -Dscript=example/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        // The script path comes only from this system property. Without it the test fails before
        // any Host is built.
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("Name a script: -Dscript=example/session.txt");
        }
        try (Host host = new Host(System.out)) {
            for (String line : Files.readAllLines(Paths.get(script))) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                try {
                    host.line(line);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
            // Gives results posted from other threads half a second of looper time before close()
            // stops the collector.
            host.waitFor(500);
        }
    }
}
