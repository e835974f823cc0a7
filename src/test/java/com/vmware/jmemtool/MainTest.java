/*
 * Tests the localmon command-line tool by running it as a child JVM and checking its exit status,
 * stdout and stderr. sleep() starts target JVMs that run this class's main, and returns only after
 * each has printed its first line, so the target is running before the tool looks for it.
 * localmon() gathers each run's results into a string array, and row() builds a regex for one line
 * of the table.
 */
package com.vmware.jmemtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MainTest {
    /**
     * The JVM that runs the tests also runs every child, so the tool and its targets use the same
     * Java.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Output that equals this exactly has no process rows.
     */
    private static final String HEADER = "ID         HEAP USED  NONHEAP USED  DISPLAY NAME\n"
            + "--         ---------  ------------  ------------\n";

    /**
     * Started by sleep() in a JVM of its own: tells it is up, then waits to be read.
     */
    public static void main(String[] args) throws Exception {
        // sleep() blocks until this line arrives; the 60-second sleep keeps the target alive while
        // the tool inspects it.
        System.out.println("ready");
        Thread.sleep(60000);
    }

    private static Process sleep(String... jvmOptions) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA));
        cmd.addAll(Arrays.asList(jvmOptions));
        cmd.addAll(Arrays.asList("-cp", "target/test-classes", MainTest.class.getName()));
        Process p = new ProcessBuilder(cmd).start();
        // Blocks until the child prints its first line.
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return p;
    }

    /**
     * Runs the tool in a child JVM; returns its exit status, stdout, stderr and pid.
     */
    private static String[] localmon(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", "target/classes", Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).start();
        // Stdout is read to its end, then stderr, then the exit status is awaited and stored as
        // text at index 0.
        String out = new String(p.getInputStream().readAllBytes());
        String err = new String(p.getErrorStream().readAllBytes());
        return new String[] { "" + p.waitFor(), out, err, "" + p.pid() };
    }

    private static String row(long pid, String displayName) {
        // (?s) lets .* cross newlines, so the row may sit anywhere; for pid 42 and name X it
        // matches "...\n42    1024 512  X\n...".
        return "(?s).*\n" + pid + " +\\d+ +\\d+  " + displayName + "\n.*";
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

        // Arguments after a pid are taken as pids, so -g is rejected here.
        r = localmon("123", "-g");
        assertEquals("1", r[0]);
        assertTrue(r[2].startsWith("Invalid process ID -g\n"));
    }

    @Test
    public void listsGivenPidsAndReportsUnreachableOnes() throws Exception {
        Process plain = sleep();
        // This target names a builder class that does not exist; the test expects its pid on
        // stderr and no row for it, leaving the two header lines plus one row.
        Process broken = sleep("-Djavax.management.builder.initial=NoSuchClass");
        try {
            String[] r = localmon("" + plain.pid(), "" + broken.pid());
            assertEquals("0", r[0]);
            assertTrue(r[1].startsWith(HEADER));
            assertEquals(3, r[1].split("\n").length);
            assertTrue(r[1].matches(row(plain.pid(), MainTest.class.getName())), r[1]);
            assertTrue(r[2].startsWith("Unable to connect to pid " + broken.pid() + ": "), r[2]);

            r = localmon("-g", "" + plain.pid());
            assertEquals(3, r[1].split("\n").length);
            assertTrue(r[1].matches(row(plain.pid(), MainTest.class.getName())), r[1]);

            // The largest int pid gives exit status 0 and only the header.
            r = localmon("2147483647");
            assertEquals("0", r[0]);
            assertEquals(HEADER, r[1]);
        } finally {
            plain.destroy();
            broken.destroy();
        }
    }

    @Test
    public void skipsItselfWhateverItsArguments() throws Exception {
        String[] r = localmon("-g");
        // With no pid, the test JVM appears as a row, while the tool's own pid (r[3]) must not be
        // reported on stderr.
        assertTrue(r[1].matches(row(ProcessHandle.current().pid(), "\\S.*")), r[1]);
        assertFalse(r[2].contains("pid " + r[3] + ":"), r[2]);
    }
}
