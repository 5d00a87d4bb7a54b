/*
 * Brings files in the data directory in line with a map from relative path to SHA-256 hex. The
 * calls go in this order: filterOutdated drops files whose local hash already matches,
 * computeTotalSize sums server sizes and resets the progress counter, then downloadAll fetches the
 * remaining entries one by one and removes each from the map once stored. Each file is streamed to
 * a .tmp sibling, hash-checked, then moved over the target, so a failed download leaves the
 * existing file untouched. The byte counters live on the instance and carry across calls.
 */
package com.seldevia.SCLauncher.update;

import com.seldevia.SCLauncher.LauncherPaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Downloader {
    /**
     * The sum of HEAD content lengths from computeTotalSize. It is the denominator for total
     * progress.
     */
    private long totalBytes = 0;
    /**
     * Grows across every file in downloadAll and is reset only by computeTotalSize, so a second
     * downloadAll without that call continues from the earlier count.
     */
    private long downloadedBytes = 0;
    /**
     * Set when an entry starting with launcher/ is stored, and never cleared once set.
     */
    private boolean launcherUpdated = false;
    private static final int bufferSize = 64 * 1024;

    /** Returns {@code true} once a file under {@code launcher/} has been downloaded by {@link #downloadAll}. */
    public boolean isLauncherUpdated() {
        return launcherUpdated;
    }

    public long getTotalToDownload() {
        return totalBytes;
    }

    /**
     * Filters the given file map in-place, keeping only entries that differ
     * from the local copy (by hash) or are new.
     *
     * @return {@code true} if at least one file needs updating, {@code false} if everything is up-to-date
     */
    public boolean filterOutdated(HashMap<String, String> fileHashes) {
        Iterator<HashMap.Entry<String, String>> it = fileHashes.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, String> entry = it.next();
            if (!isOutdated(entry.getKey(), entry.getValue())) {
                it.remove(); // skip — already up-to-date
            }
        }
        // For example, three entries of which one matches locally leave two and return true. An
        // empty input map returns false.
        return !fileHashes.isEmpty();
    }

    /**
     * Fetches the content length of every file in the map and stores the total.
     * Also resets the downloaded-byte counter used for total progress.
     */
    public boolean computeTotalSize(HashMap<String, String> fileHashes) {
        downloadedBytes = 0;
        List<CompletableFuture<Long>> lengthQueries = new ArrayList<>();
        for (String f : fileHashes.keySet()) {
            // One HEAD request per file runs on the common fork-join pool. A failed request or a
            // missing length counts as 0, so the total can come out low instead of failing.
            lengthQueries.add(CompletableFuture.supplyAsync(() -> {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(resolveUrl(f));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(10_000);
                    conn.setRequestMethod("HEAD");
                    long len = conn.getContentLengthLong();
                    return len > 0 ? len : 0L;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0L;
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }));
        }
        try {
            CompletableFuture.allOf(lengthQueries.toArray(new CompletableFuture[0])).get();
            // Every future has completed after get, so getNow never falls back to its default
            // here.
            totalBytes = lengthQueries.stream().mapToLong(f -> f.getNow(0L)).sum();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Downloads every file in the map sequentially.
     *
     * @param listener callback for per-file and total progress
     * @return {@code true} if all files downloaded successfully
     */
    public boolean downloadAll(HashMap<String, String> fileHashes, DownloadListener listener) {
        Iterator<HashMap.Entry<String, String>> it = fileHashes.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, String> entry = it.next();
            // Stops at the first failure and leaves that entry and all unvisited ones in the map,
            // so a retry with the same map picks up from there.
            if (!downloadFile(entry.getKey(), entry.getValue(), listener)) {
                return false;
            }
            if (entry.getKey().startsWith("launcher/")) {
                launcherUpdated = true;
            }
            it.remove(); // don't re-download on retry
        }
        return true;
    }

    /**
     * Downloads a single file, verifying its SHA-256 if a hash is provided.
     */
    public boolean downloadFile(String path, String sha256Hash, DownloadListener listener) {
        // Backslashes become forward slashes so the path joins the forward-slash manifest paths
        // the same way on every platform.
        String dataDir = LauncherPaths.getDataDirectory().replace("\\", "/");
        File destination = new File(dataDir + "/" + path);

        // A path ending in a slash names a directory: it is created locally, and no request is
        // made and no progress is reported.
        if (path.charAt(path.length() - 1) == '/') {
            destination.mkdirs();
            return true;
        }
        listener.onFileStart(path);

        File parentDir = destination.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }

        File tmpFile = new File(dataDir + "/" + path + ".tmp");
        // A temp file left by an interrupted run is removed so the new download starts from zero
        // bytes.
        if (tmpFile.exists()) tmpFile.delete();

        try {
            URL downloadUrl = new URL(resolveUrl(path));
            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection) downloadUrl.openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(30_000);
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                return false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
            // This is -1 when the server sends no length, and the listener then receives -1 as the
            // file total.
            long fileSize = conn.getContentLengthLong();

            InputStream inStream;
            try {
                inStream = conn.getInputStream();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
            try (BufferedInputStream in = new BufferedInputStream(inStream);
                 BufferedOutputStream out = new BufferedOutputStream(
                         new FileOutputStream(tmpFile), bufferSize)) {

                byte[] buffer = new byte[bufferSize];
                int count;
                long bytesSoFar = 0;
                // read returns -1 at end of stream. Each chunk of up to 64 KiB updates both
                // counters before the two listener calls.
                while ((count = in.read(buffer, 0, buffer.length)) >= 0) {
                    bytesSoFar += count;
                    downloadedBytes += count;
                    out.write(buffer, 0, count);
                    listener.onFileProgress(path, bytesSoFar, fileSize);
                    listener.onTotalProgress(downloadedBytes, totalBytes);
                }
            }

            // Verify SHA-256 integrity
            if (sha256Hash != null) {
                String actualHash = sha256Hex(tmpFile);
                if (actualHash == null || !actualHash.equalsIgnoreCase(sha256Hash)) {
                    tmpFile.delete();
                    System.err.println("Integrity check failed for " + path
                            + " (expected " + sha256Hash + ", got " + actualHash + ")");
                    return false;
                }
            }

            try {
                // The destination is replaced only after verification, so it changes only once a
                // complete, matching copy exists.
                Files.move(tmpFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                tmpFile.delete();
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (tmpFile.exists()) tmpFile.delete();
            return false;
        }
        return true;
    }

    /**
     * Returns true when the file is missing, when its hash differs, or when hashing fails, so any
     * doubt leads to a fresh download. An existing directory always returns false.
     */
    private boolean isOutdated(String path, String expectedHash) {
        String dataDir = LauncherPaths.getDataDirectory().replace("\\", "/");
        File file = new File(dataDir + "/" + path);
        if (!file.exists()) return true; // missing files are considered outdated

        if (!file.isDirectory()) {
            try {
                String currentHash = sha256Hex(file);
                return !currentHash.equalsIgnoreCase(expectedHash);
            } catch (NoSuchAlgorithmException | IOException e) {
                e.printStackTrace();
                return true;
            }
        }
        return false; // directories are always considered up-to-date
    }

    private String sha256Hex(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x prints a byte as its unsigned value, so 0x0f gives 0f and -1 gives ff. A
            // SHA-256 digest therefore yields 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Builds the download URL for a path. Paths starting with {@code launcher/}
     * are routed to the platform-specific launcher directory.
     */
    private static String resolveUrl(String path) {
        if (path.startsWith("launcher/")) {
            String os = System.getProperty("os.name").toLowerCase();
            // For example, launcher/app.jar on Windows resolves to the base URL, then the fixed
            // folder, then launcher/windows/app.jar. All other paths are appended under the fixed
            // folder unchanged.
            String platform = os.contains("win") ? "windows" : os.contains("mac") ? "macos" : "linux";
            String relative = path.substring("launcher/".length());
            return LauncherPaths.downloadBaseUrl + "/SeldeVia/launcher/" + platform + "/" + relative;
        }
        return LauncherPaths.downloadBaseUrl + "/SeldeVia/" + path;
    }

    public static String formatBytes(long sizeBytes) {
        if (sizeBytes <= 0) return "0";
        final String[] units = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};
        // digitGroups is the base-1024 exponent. For example, 1536 gives a log ratio of about
        // 1.06, so group 1, and prints 1.5 kB. Zero or negative input returns the bare text 0.
        int digitGroups = (int) (Math.log10(sizeBytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(sizeBytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
