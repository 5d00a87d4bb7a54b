/*
 * Decides where the launcher stores its files and where it downloads from. The download base URL
 * is read once, when the class loads, from a properties resource on the classpath, with a built-in
 * address as fallback. The data directory depends on whether the running Java lives under the
 * user's home: if it does, a per-user platform folder is used, otherwise a shared system folder.
 * That directory is created and cached on the first call, and a newly created shared folder is
 * opened to other users. The game and launcher directories are derived from it.
 */
package com.seldevia.SCLauncher;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public final class LauncherPaths {
    private LauncherPaths() {}

    /** Base URL from sc-launcher.properties, with fallback default. */
    public static final String downloadBaseUrl = loadDownloadBaseUrl();

    /**
     * A read error, a missing resource or a blank downloadUrl value all fall back to the default.
     * A value that is set is trimmed of surrounding spaces.
     */
    private static String loadDownloadBaseUrl() {
        try (InputStream in = LauncherPaths.class.getResourceAsStream("/sc-launcher.properties")) {
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                String url = props.getProperty("downloadUrl");
                if (url != null && !url.isBlank()) return url.trim();
            }
        } catch (Exception ignored) { }
        return "https://downloads.launcher.example/clientDownload/";
    }

    /**
     * Holds the resolved path after the first call. It is volatile so that other threads see the
     * cached value.
     */
    private static volatile String cachedDataDirectory;

    /**
     * Root data directory — per-user when the running Java lives under the
     * user's home, system-wide otherwise. Created on first use.
     */
    public static String getDataDirectory() {
        String d = cachedDataDirectory;
        if (d != null) return d;

        boolean perUser = isJavaHomeInUserHome();
        d = perUser ? userDataDirectory() : systemDataDirectory();
        File dir = new File(d);
        // Existence is checked before mkdirs so that access is widened only for a shared folder
        // this call created, never for one that already existed.
        boolean isNew = !dir.exists();
        dir.mkdirs();
        if (isNew && !perUser) {
            // Newly created shared directory: open it up to other users.
            grantFolderAccess(dir);
        }
        cachedDataDirectory = d;
        return d;
    }

    /** Alias — the data directory is the game directory. */
    public static String getGameDirectory() {
        return getDataDirectory();
    }

    /** {@code dataDirectory/launcher/} — isolated area for launcher-managed JARs. */
    public static String getLauncherDir() {
        // Built from the cached data directory and created on every call; mkdirs does nothing when
        // the directory already exists.
        String d = getDataDirectory() + File.separator + "launcher";
        new File(d).mkdirs();
        return d;
    }

    /**
     * True when the running Java installation lies inside the user's home
     * directory; false otherwise or when it cannot be determined.
     */
    private static boolean isJavaHomeInUserHome() {
        try {
            String javaHome = System.getProperty("java.home");
            String userHome = System.getProperty("user.home");
            if (javaHome == null || userHome == null) return false;
            // Canonical paths resolve symlinks and dot segments. The appended separator stops a
            // sibling such as /home/u2 from matching /home/u as a prefix.
            String userHomePath = new File(userHome).getCanonicalPath() + File.separator;
            String javaHomePath = new File(javaHome).getCanonicalPath() + File.separator;
            return javaHomePath.startsWith(userHomePath);
        } catch (Exception e) {
            return false;
        }
    }

    // ── platform paths ────────────────────────────────────────────────────────

    private static String systemDataDirectory() {
        // The system is detected by substring of the lower-cased os.name. Anything that is neither
        // Windows nor macOS gets the Unix-style path.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            String programData = System.getenv("ProgramData");
            // If the ProgramData variable is missing or blank, the standard Windows location is
            // assumed.
            if (programData == null || programData.isBlank()) programData = "C:\\ProgramData";
            return programData + File.separator + "SeldeVia";
        } else if (os.contains("mac")) {
            return "/Users/Shared/SeldeVia";
        } else {
            return "/opt/SeldeVia";
        }
    }

    private static String userDataDirectory() {
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isBlank()) {
                // Without LOCALAPPDATA the usual local application data folder under the home
                // directory is used.
                localAppData = home + File.separator + "AppData" + File.separator + "Local";
            }
            return localAppData + File.separator + "SeldeVia";
        } else if (os.contains("mac")) {
            return home + "/Library/Application Support/SeldeVia";
        } else {
            String xdg = System.getenv("XDG_DATA_HOME");
            // Follows the XDG rule: XDG_DATA_HOME when set, otherwise .local/share under the home
            // directory.
            if (xdg == null || xdg.isBlank()) xdg = home + "/.local/share";
            return xdg + "/SeldeVia";
        }
    }

    /**
     * On Windows grants the built-in Users group modify access to the
     * directory tree; elsewhere makes the directory readable, writable and
     * executable for everyone.
     *
     * <p>Errors are swallowed — a failure here is never fatal.
     */
    private static void grantFolderAccess(File dir) {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                // waitFor blocks until icacls ends so the permissions are in place before the
                // caller returns; the exit code is not checked. /T applies the grant to the whole
                // tree, /C continues past errors and /Q suppresses success messages, while OI and
                // CI make the grant inherit to new files and subfolders.
                new ProcessBuilder(
                    "icacls", dir.getAbsolutePath(),
                    "/grant", "*S-1-5-32-545:(OI)(CI)M",
                    "/T", "/C", "/Q"
                ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                 .redirectError(ProcessBuilder.Redirect.DISCARD)
                 .start().waitFor();
            } else {
                // The false owner-only argument gives each permission to all users. Only the top
                // folder is changed, not its contents.
                dir.setReadable(true, false);
                dir.setWritable(true, false);
                dir.setExecutable(true, false);
            }
        } catch (Exception ignored) {
            // Never fatal
        }
    }
}
