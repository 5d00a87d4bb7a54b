package com.seldevia.SCLauncher.bootstrap;

import com.seldevia.SCLauncher.update.Downloader;
import com.seldevia.SCLauncher.update.HashListParser;
import com.seldevia.SCLauncher.update.ManifestFetcher;
import com.seldevia.SCLauncher.update.DownloadListener;
import com.seldevia.SCLauncher.CrashReporter;
import com.seldevia.SCLauncher.LauncherPaths;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The bootstrapper's entry point. It updates the launcher agent jar if needed and starts it in a
 * separate Java process.
 */
public class BootstrapMain {

    public static final String AGENT_JAR_PATH = "launcher/agent.jar";

    public static void main(String[] args) {
        // This covers threads other than main, which the catch below cannot see.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> CrashReporter.report(e));
        try {
            launchAgent();
        } catch (Throwable t) {
            t.printStackTrace();
            CrashReporter.report(t);
        }
    }

    private static void launchAgent() throws Exception {
        prepareAgent();

        File agentJar = new File(LauncherPaths.getLauncherDir(), "agent.jar");
        // prepareAgent swallows its failures, so a missing jar means there was no earlier install
        // and the download did not succeed.
        if (!agentJar.exists()) {
            throw new IllegalStateException("The launcher agent is not installed and could not be "
                    + "downloaded (" + agentJar + "). Check your internet connection and try again.");
        }

        startAgentProcess(agentJar);
        // The agent runs as its own process, so the bootstrapper can exit as soon as it has
        // started it.
        System.exit(0);
    }

    /**
     * Installs or updates only the launcher agent jar: fetches the remote manifest, parses its
     * hash list, and downloads the agent jar if the local copy is outdated. Any failure is
     * printed and otherwise ignored.
     */
    private static void prepareAgent() {
        try {
            String remoteManifest = new ManifestFetcher().fetchLauncherManifest();
            if (null == remoteManifest)
                return; /* Manifest unreachable: use whatever agent is on disk. */

            HashMap<String, String> hashes = new HashMap<>();
            new HashListParser().parseHashes(hashes, remoteManifest);
            // Keep only the agent's own jar.
            hashes.keySet().retainAll(List.of(AGENT_JAR_PATH));

            Downloader downloader = new Downloader();
            if (downloader.filterOutdated(hashes)) {
                downloader.computeTotalSize(hashes);
                downloader.downloadAll(hashes, DownloadListener.NO_OP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startAgentProcess(File agentJar) throws Exception {
        String os = System.getProperty("os.name").toLowerCase();
        // On Windows, javaw.exe starts the agent without opening a console window.
        String javaExeName = os.contains("win") ? "javaw.exe" : "java";

        File javaExe = new File(System.getProperty("java.home"), "bin" + File.separator + javaExeName);

        ProcessBuilder processBuilder = new ProcessBuilder(javaExe.getAbsolutePath(), "-jar", agentJar.getAbsolutePath());
        processBuilder.directory(new File(LauncherPaths.getLauncherDir()));
        processBuilder.redirectErrorStream(true);
        // Output is appended to a file rather than piped, so the agent never waits on this process
        // to read its streams after exit.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(LauncherPaths.getDataDirectory(), "agent.log")));

        processBuilder.start();
    }
}
