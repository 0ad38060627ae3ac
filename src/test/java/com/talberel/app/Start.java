/*
 * Runs each line of the "calls" property through call() and prints the answer. Splitting at the
 * first two spaces keeps any spaces inside the options JSON, and lines with fewer parts are
 * skipped.
 */
package com.talberel.app;

import org.junit.Test;

/**
 * The start, an example and not a test: launches MainActivity under Robolectric and sends each
 * call of the system property "calls" (a line each: plugin, method, options JSON) to androidBridge,
 * in order, printing the JSON that the bridge hands back for it.
 */
public class Start extends AppTest {

    @Test
    public void run() throws Exception {
        start(null);
        for (String line : System.getProperty("calls", "").split("\n")) {
            String[] part = line.trim().split(" ", 3);
            if (part.length == 3) System.out.println(call(part[0], part[1], part[2]));
        }
    }
}
