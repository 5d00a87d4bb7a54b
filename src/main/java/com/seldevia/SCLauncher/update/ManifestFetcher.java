/*
 * Downloads the update manifests from the configured base URL: the shared file hash list, and a
 * launcher list chosen by operating system. Each one is accepted only if a detached .sig file
 * beside it verifies. A manifest that cannot be fetched yields null, while one that arrives
 * without a valid signature throws SecurityException, so callers must handle both outcomes.
 */
package com.seldevia.SCLauncher.update;

import com.seldevia.SCLauncher.LauncherPaths;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ManifestFetcher {
    public String fetchFileHashes() {
        return fetchVerifiedManifest("fileHashes.txt");
    }

    public String fetchLauncherManifest() {
        return fetchVerifiedManifest(getLauncherManifestFileName());
    }

    /**
     * Fetches a manifest together with its detached Ed25519 signature
     * ({@code <name>.sig}) and refuses to return content whose signature does
     * not verify. Fail-closed: an unverifiable manifest is never trusted.
     */
    private String fetchVerifiedManifest(String name) {
        byte[] content = fetchBytes(name);
        if (content == null) return null;
        // A missing signature file comes back as null, which verifySignature rejects, so an absent
        // signature also ends in the exception.
        byte[] signature = fetchBytes(name + ".sig");
        if (!SignatureVerifier.verifySignature(content, signature)) {
            throw new SecurityException("Signature verification failed for " + name
                    + " — refusing to trust the update manifest.");
        }
        return new String(content, StandardCharsets.UTF_8);
    }

    /** Returns the fetched bytes, or {@code null} when the file is absent/unreachable. */
    private byte[] fetchBytes(String serverFile) {
        String serverURL = LauncherPaths.downloadBaseUrl + "/" + serverFile;
        try (InputStream urlIn = new URL(serverURL).openStream()) {
            // Any I/O failure, including an HTTP error status, is reported as null rather than
            // thrown.
            return urlIn.readAllBytes();
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Resolves the platform-specific launcher manifest filename based on the OS
     * running the launcher.
     */
    private String getLauncherManifestFileName() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "launcherManifest-windows.txt";
        if (os.contains("mac")) return "launcherManifest-macos.txt";
        return "launcherManifest-linux.txt";
    }
}
