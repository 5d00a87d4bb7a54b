/*
 * Checks ManifestFetcher against LocalHttpServer: with no manifest served it returns null, and a
 * manifest with no .sig file, or with a signature that doesn't verify, throws SecurityException.
 */
package com.seldevia.SCLauncher.update;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ManifestFetcherTest {
    /**
     * The linux manifest name matches the launcher/linux download path seen in DownloaderTest.
     */
    private static final String MANIFEST = "/launcherManifest-linux.txt";

    @Test
    void returnsNullWithoutManifestAndRefusesUnverifiedOnes() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            ManifestFetcher fetcher = new ManifestFetcher();
            assertNull(fetcher.fetchLauncherManifest());

            server.files.put(MANIFEST, "launcher/agent.jar SHA256: 00\n".getBytes(StandardCharsets.UTF_8));
            assertThrows(SecurityException.class, fetcher::fetchLauncherManifest); // no .sig

            server.files.put(MANIFEST + ".sig", new byte[64]);
            assertThrows(SecurityException.class, fetcher::fetchLauncherManifest); // .sig doesn't verify
        }
    }
}
