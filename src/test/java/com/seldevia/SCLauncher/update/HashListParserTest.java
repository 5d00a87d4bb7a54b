/*
 * Checks that parseHashes keeps only "path SHA256: hash" lines, allowing spaces in paths, dropping
 * a trailing \r and leaving the hash's case as it is, and that it skips comments, blank lines and
 * lines with no hash.
 */
package com.seldevia.SCLauncher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HashListParserTest {
    @Test
    void keepsHashLinesAndSkipsTheRest() {
        HashMap<String, String> hashes = new HashMap<>();
        new HashListParser().parseHashes(hashes,
                "# manifest\nlauncher/agent.jar SHA256: AbC123\r\n\nfiles/a b.txt SHA256: ff\nno hash here\n");
        assertEquals(Map.of("launcher/agent.jar", "AbC123", "files/a b.txt", "ff"), hashes);
    }
}
