/*
 * Launches examples/MoselHost.java in a child process with the java launcher of the running JVM.
 * run captures standard output and error in temporary files and requires exit code 0, a final
 * 'done' line and no StackOverflowError, then returns both texts. The tests compare that output
 * unrestricted and with restriction code 3.
 */
package com.ellelin.xpress.mosjvm;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs examples/MoselHost.java, the host's part, in a child JVM with the stand-in target/mosjvm.dso:
 * restricted mode installs a security manager for the rest of its JVM.
 */
class MoselHostExampleTest {
    static String[] run(int restrictions, String file) throws Exception {
        File out = File.createTempFile("mosjvm", ".out");
        File err = File.createTempFile("mosjvm", ".err");
        try {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                    "examples/MoselHost.java", Integer.toString(restrictions), file)
                    .redirectOutput(out).redirectError(err).start();
            // Waits at most 60 seconds, so a hung child fails the test instead of blocking it.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            String[] output = {new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8)};
            assertEquals(0, process.exitValue(), output[1]);
            assertTrue(output[0].endsWith("done\n"), output[0]);
            assertFalse(output[1].contains("StackOverflowError"), output[1]);
            return output;
        } finally {
            out.delete();
            err.delete();
        }
    }

    static File outsideFile() throws Exception {
        File file = File.createTempFile("mosjvm", ".txt");
        // The file goes in the temp directory, which the restricted run refuses to read, unlike
        // pom.xml in the working directory.
        file.deleteOnExit();
        Files.write(file.toPath(), "outside".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void hostCallsReachJavaAndOutputReachesHost() throws Exception {
        String file = outsideFile().getPath();
        String[] output = run(0, file);
        // Lines must appear in the order of the host's calls, including the 7 bytes of 'outside'.
        assertTrue(output[0].startsWith("Math.max(3, 4) = 4\n"
                + "StringBuilder.toString() = Java called from the host\n"
                + "PrintStream.println: Java output reaches the host\n"
                + "Integer.toHexString(255) on an executor = ff\n"
                + "read 7 bytes from " + file + "\n"), output[0]);
        // The missing method's trace goes to standard error.
        assertTrue(output[1].contains("MosJvmInvocationTargetNotFoundException: Static method 'noSuchMethod' with parameter types (int)"
                + " and return type int not found in Java class 'java.lang.Math'\n\tat "), output[1]);
    }

    @Test
    void restrictedModeReadsOnlyWhereHostAllows() throws Exception {
        String file = outsideFile().getPath();
        assertTrue(run(3, file)[0].contains("reading " + file + " refused: Access to path '" + file + "' denied by Mosel restrictions"));
        assertTrue(run(3, "pom.xml")[0].contains("read " + new File("pom.xml").length() + " bytes from pom.xml\n"));
    }
}
