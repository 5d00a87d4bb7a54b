/*
 * Tests the Downloader steps against files under the data directory, which LocalHttpServer serves.
 * filterOutdated drops the entries whose local file already matches its hash. computeTotalSize
 * then sums what is left, and downloadAll fetches each file with progress callbacks and refuses
 * any file whose hash differs. formatBytes is tested on its own.
 */
package com.seldevia.SCLauncher.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldevia.SCLauncher.LauncherPaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The agent update as BootstrapMain.prepareAgent runs it, from the point behind the manifest's signature. */
class DownloaderTest {
    /**
     * Manifest paths such as "check/same.txt" are resolved against this directory.
     */
    private static final File DATA = new File(LauncherPaths.getDataDirectory());

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] data) throws Exception {
        // HexFormat.of() gives lower-case hex digits.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    void filterOutdatedKeepsMissingAndChangedFiles() throws Exception {
        // The directory is created so that the "check/dir/" entry already exists locally.
        new File(DATA, "check/dir").mkdirs();
        Files.write(new File(DATA, "check/same.txt").toPath(), bytes("same"));
        Files.write(new File(DATA, "check/changed.txt").toPath(), bytes("old"));
        // same.txt is given an upper-case hash but is still dropped, so the comparison ignores
        // case. The existing directory entry, with its trailing slash and empty hash, is dropped
        // too.
        HashMap<String, String> hashes = new HashMap<>(Map.of(
                "check/same.txt", sha256(bytes("same")).toUpperCase(),
                "check/changed.txt", sha256(bytes("new")),
                "check/missing.txt", sha256(bytes("x")),
                "check/dir/", ""));
        assertTrue(new Downloader().filterOutdated(hashes));
        assertEquals(Set.of("check/changed.txt", "check/missing.txt"), hashes.keySet());

        HashMap<String, String> upToDate = new HashMap<>(Map.of("check/same.txt", sha256(bytes("same"))));
        // Nothing outdated gives false and leaves the map empty.
        assertFalse(new Downloader().filterOutdated(upToDate));
        assertTrue(upToDate.isEmpty());
    }

    @Test
    void downloadsEachFileInPlaceWithProgress() throws Exception {
        byte[] jar = bytes("agent jar bytes");
        byte[] doc = bytes("a document");
        // Earlier outputs are removed so that every entry counts as outdated and is fetched.
        new File(DATA, "launcher/test-agent.jar").delete();
        new File(DATA, "docs/readme.txt").delete();
        new File(DATA, "docs/sub").delete();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // Launcher files are served under a platform folder (launcher/linux/), while other
            // paths map straight under /SeldeVia/.
            server.files.put("/SeldeVia/launcher/linux/test-agent.jar", jar);
            server.files.put("/SeldeVia/docs/readme.txt", doc);
            HashMap<String, String> hashes = new HashMap<>(Map.of(
                    "launcher/test-agent.jar", sha256(jar), "docs/readme.txt", sha256(doc), "docs/sub/", ""));

            Downloader downloader = new Downloader();
            assertTrue(downloader.filterOutdated(hashes));
            assertTrue(downloader.computeTotalSize(hashes));
            // "agent jar bytes" is 15 bytes and "a document" is 10, so the total is 25.
            assertEquals(jar.length + doc.length, downloader.getTotalToDownload());

            List<String> events = new ArrayList<>();
            assertTrue(downloader.downloadAll(hashes, new DownloadListener() {
                @Override
                public void onFileStart(String fileName) {
                    events.add("start " + fileName);
                }
                @Override
                public void onFileProgress(String fileName, long downloaded, long total) {
                    events.add(fileName + " " + downloaded + "/" + total);
                }
                @Override
                public void onTotalProgress(long downloaded, long total) {
                    events.add("total " + downloaded + "/" + total);
                }
            }));
            // Events are filtered per file because the two files may come in either order. Each
            // small file gets one start event and one progress event at full size.
            assertEquals(List.of("start launcher/test-agent.jar", "launcher/test-agent.jar 15/15"),
                    events.stream().filter(e -> e.contains("test-agent.jar")).collect(Collectors.toList()));
            assertEquals(List.of("start docs/readme.txt", "docs/readme.txt 10/10"),
                    events.stream().filter(e -> e.contains("readme.txt")).collect(Collectors.toList()));
            assertFalse(events.contains("start docs/sub/"));
            // The last event is the overall total reaching 25/25.
            assertEquals("total 25/25", events.get(events.size() - 1));
            assertArrayEquals(jar, Files.readAllBytes(new File(DATA, "launcher/test-agent.jar").toPath()));
            assertArrayEquals(doc, Files.readAllBytes(new File(DATA, "docs/readme.txt").toPath()));
            // The "docs/sub/" entry is created as a directory and is never downloaded, so it has
            // no start event.
            assertTrue(new File(DATA, "docs/sub").isDirectory());
            // A file under launcher/ was fetched, so the launcher counts as updated.
            assertTrue(downloader.isLauncherUpdated());
            // Each finished entry is removed from the map, so it ends up empty.
            assertTrue(hashes.isEmpty());
        }
    }

    @Test
    void refusesAFileWhoseHashDiffers() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.files.put("/SeldeVia/docs/tampered.txt", bytes("tampered"));
            Downloader downloader = new Downloader();
            // The served bytes don't match the expected hash, so downloadAll fails and neither the
            // target nor a .tmp file is left behind.
            assertFalse(downloader.downloadAll(new HashMap<>(Map.of("docs/tampered.txt", sha256(bytes("original")))),
                    DownloadListener.NO_OP));
            assertFalse(new File(DATA, "docs/tampered.txt").exists());
            assertFalse(new File(DATA, "docs/tampered.txt.tmp").exists());
            assertFalse(downloader.isLauncherUpdated());
        }
    }

    @Test
    void formatBytesUnits() {
        // Zero gives a bare "0", and larger sizes use 1024-based units shown as whole numbers.
        assertEquals("0", Downloader.formatBytes(0));
        assertEquals("512 B", Downloader.formatBytes(512));
        assertEquals("1 kB", Downloader.formatBytes(1024));
        assertEquals("3 MB", Downloader.formatBytes(3L << 20));
        assertEquals("2 GB", Downloader.formatBytes(2L << 30));
    }
}
