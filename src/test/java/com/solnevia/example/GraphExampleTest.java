package com.solnevia.example;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.solnevia.StorageException;
import com.solnevia.test.Graphs;

public class GraphExampleTest {

    @Test
    public void printsThePathsBehindTheTestLicence() throws Exception {
        String output = Graphs.runJava(GraphExample.class.getName());
        assertTrue(output, output.startsWith("exit 0"));
        assertTrue(output, output.contains("[Aston]-[12 km]->[Brill]"));
        assertTrue(output, output.contains("[Aston]-[12 km]->[Brill]-[40 km]->[Corfe]"));
    }

    @Test
    public void endsInTheLicenceRefusalWithoutIt() throws Exception {
        try {
            GraphExample.main(new String[0]);
            fail("ran without a licence");
        } catch (StorageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("licence"));
        }
    }
}
