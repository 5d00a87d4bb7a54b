/*
 * Checks that BootstrapMain, run in its own JVM, still starts the installed agent when the update
 * server can't be reached. The test packs the nested Agent class into agent.jar in the launcher
 * directory, with a Main-Class manifest entry. It then runs the bootstrapper on the test classpath
 * with the same user.home, and polls agent.log in the data directory for the agent's output.
 */
package com.seldevia.SCLauncher.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldevia.SCLauncher.LauncherPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

class BootstrapMainTest {
    /** The installed agent: says where it runs. */
    public static class Agent {
        public static void main(String[] args) {
            // Printing user.dir lets the test check that the agent ran with the launcher directory
            // as its working directory.
            System.out.println("agent started in " + System.getProperty("user.dir"));
        }
    }

    @Test
    void startsTheInstalledAgentWhenNoUpdateServerAnswers() throws Exception {
        File launcherDir = new File(LauncherPaths.getLauncherDir());
        File log = new File(LauncherPaths.getDataDirectory(), "agent.log");
        // Removing the old log keeps a line from a previous run from passing the check.
        log.delete();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Agent.class.getName());
        // The class file's resource path, e.g.
        // com/seldevia/SCLauncher/bootstrap/BootstrapMainTest$Agent.class, is used both to read
        // the class and to name the jar entry.
        String entry = Agent.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(
                new FileOutputStream(new File(launcherDir, "agent.jar")), manifest);
             InputStream in = Agent.class.getResourceAsStream("/" + entry)) {
            jar.putNextEntry(new JarEntry(entry));
            in.transferTo(jar);
        }

        // The test classpath's sc-launcher.properties points at a port where nothing listens now.
        Process bootstrapper = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", "target/test-classes" + File.pathSeparator + "target/classes",
                BootstrapMain.class.getName()).inheritIO().start();
        // The bootstrapper exits with 0 while the agent may still be running, so its output is
        // polled for below.
        assertEquals(0, bootstrapper.waitFor());

        // The canonical path is compared because that is the form user.dir is expected to take in
        // the agent.
        String expected = "agent started in " + launcherDir.getCanonicalPath();
        // The log is polled up to 100 times at 100 ms, about ten seconds in all.
        for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).contains(expected)); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log.toPath()).contains(expected), "agent.log: " + Files.readString(log.toPath()));
    }
}
