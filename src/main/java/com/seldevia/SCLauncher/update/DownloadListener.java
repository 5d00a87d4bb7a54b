/*
 * The Downloader reports through these callbacks while it fetches files: byte counts for each
 * file, a running total across the batch, and an optional start notice.
 */
package com.seldevia.SCLauncher.update;

public interface DownloadListener {
    /**
     * total is the server's content length, which can be -1 when the server sends none.
     */
    void onFileProgress(String fileName, long downloaded, long total);
    void onTotalProgress(long downloaded, long total);

    /** Optional notification that a file's download starts. No-op by default. */
    default void onFileStart(String fileName) { }

    /** No-op implementation that ignores all progress events. */
    DownloadListener NO_OP = new DownloadListener() {
        @Override
        public void onFileProgress(String fileName, long downloaded, long total) {}
        @Override
        public void onTotalProgress(long downloaded, long total) {}
    };
}
