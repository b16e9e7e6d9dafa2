/*
 * Runs GraphExample's main as a Java process of its own and checks that it exited with status 0
 * and printed both paths from Aston.
 */
package com.solnevia.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.solnevia.test.Graphs;

public class GraphExampleTest {

    @Test
    public void printsThePathsBehindTheTestLicence() throws Exception {
        String output = Graphs.runJava(GraphExample.class.getName());
        assertTrue(output, output.startsWith("exit 0"));
        assertTrue(output, output.contains("[Aston]-[12 km]->[Brill]"));
        assertTrue(output, output.contains("[Aston]-[12 km]->[Brill]-[40 km]->[Corfe]"));
    }
}
