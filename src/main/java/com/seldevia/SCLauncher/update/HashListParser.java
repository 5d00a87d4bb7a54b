/*
 * Turns manifest lines made of path, separator and hash into map entries. Lines without the
 * separator are skipped, and a repeated path keeps its last hash.
 */
package com.seldevia.SCLauncher.update;

import java.util.HashMap;

public class HashListParser {
    private static final String SHA256_SEPARATOR = " SHA256: ";

    public void parseHashes(HashMap<String, String> fileHashes, String data) {
        for (String entry: data.split("\n")) {
            int splitterIndex = entry.indexOf(SHA256_SEPARATOR);
            if (splitterIndex >= 0) {
                // trim removes a carriage return that CRLF text leaves at the end of the hash. The
                // path is kept exactly as written.
                fileHashes.put(
                        entry.substring(0, splitterIndex),
                        entry.substring(splitterIndex + SHA256_SEPARATOR.length()).trim());
            }
        }
    }
}
