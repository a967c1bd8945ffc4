/*
 * Writes a one-class Java source file to a temporary directory and runs it in a child JVM in
 * single-file source mode. The child's classpath is the parent's with the test-classes entries
 * removed, and it can optionally be pointed at a licence file. The child loads the builder class
 * by name and prints a marker only if that returns. The test requires exit status 1, a LICENSE
 * ERROR line in the output and no marker.
 */
package co.paralleluniverse.db.tree;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * A user without a licence meets the check: a JVM on the main classpath alone (no test validator)
 * that touches a builder stops with status 1 and a LICENSE ERROR line.
 */
public class LicenseCheckTest {
    @Test
    public void noLicenceFileSet() throws Exception {
        assertLicenceError(null);
    }

    @Test
    public void licenceFileNamed() throws Exception {
        // The file exists but holds text that is not a licence, so the check has to reject bad
        // content and not only a missing file.
        final File file = File.createTempFile("some", ".lic");
        file.deleteOnExit();
        Files.write(file.toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
        assertLicenceError(file.getPath());
    }

    private static void assertLicenceError(String licenceFile) throws Exception {
        final File dir = Files.createTempDirectory("touch").toFile();
        final File source = new File(dir, "Touch.java");
        Files.write(source.toPath(), ("public class Touch { public static void main(String[] a) throws Exception { "
                + "Class.forName(\"co.paralleluniverse.db.tree.DbBuilder\"); System.out.println(\"PASSED\"); } }").getBytes(StandardCharsets.UTF_8));

        final StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Dropping every entry containing test-classes leaves the child with main code and
            // dependencies only.
            if (!entry.contains("test-classes"))
                cp.append(cp.length() > 0 ? File.pathSeparator : "").append(entry);
        }
        final List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(cp.toString());
        if (licenceFile != null)
            cmd.add("-Dco.paralleluniverse.spacebase.license.file=" + licenceFile);
        // Passing a .java path as the main argument makes the java launcher compile and run that
        // file directly.
        cmd.add(source.getPath());
        // stderr is merged into stdout, so the LICENSE ERROR line is found whichever stream prints
        // it.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.contains("LICENSE ERROR"));
        assertFalse(out, out.contains("PASSED"));
    }
}
