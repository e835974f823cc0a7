package com.vmware.jmemtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MainTest {
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /**
     * Runs the tool in a child JVM; returns its exit status, stdout, stderr and pid.
     */
    private static String[] localmon(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", "target/classes", Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).start();
        String out = new String(p.getInputStream().readAllBytes());
        String err = new String(p.getErrorStream().readAllBytes());
        return new String[] { "" + p.waitFor(), out, err, "" + p.pid() };
    }

    @Test
    public void optionsAndUsage() throws Exception {
        String[] r = localmon("-h");
        assertEquals("0", r[0]);
        assertTrue(r[2].startsWith("Usage: localmon [-g] [pid...]"));

        r = localmon("-x");
        assertEquals("1", r[0]);
        assertTrue(r[2].startsWith("Unknown option: -x\nUsage:"));

        r = localmon("abc");
        assertEquals("1", r[0]);
        assertTrue(r[2].startsWith("Invalid process ID abc\n"));

        r = localmon("123", "-g");
        assertEquals("1", r[0]);
        assertTrue(r[2].startsWith("Invalid process ID -g\n"));
    }
}
