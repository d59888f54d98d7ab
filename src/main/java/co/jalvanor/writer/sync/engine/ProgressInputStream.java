/*
 * Wraps an input stream and counts the bytes that pass through it. When SyncStatus.isRunning() is
 * false, each bulk read adds its new bytes to the shared SyncStatus counters, upload or download
 * as chosen by isUpload. Once more than 100 KB have built up since the last post, it posts that
 * instance on the default EventBus. The single-byte read only counts and never reports, so
 * progress moves only on bulk reads.
 */
package co.jalvanor.writer.sync.engine;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends InputStream {

    private boolean isUpload;
    private long bytesRead;
    private InputStream source;
    /**
     * Byte count already added to SyncStatus. It is seeded by the caller, and the next report adds
     * only bytes read beyond it.
     */
    private long lastReported;
    /**
     * Expected length used for the percentage; zero or negative means the size is unknown.
     */
    private long totalBytes;

    public ProgressInputStream(InputStream source, long lastReported, long totalBytes) {
        this.source = source;
        this.isUpload = false;
        this.lastReported = lastReported;
        this.totalBytes = totalBytes;
    }

    @Override
    public final int read() throws IOException {
        int value = source.read();
        if (value >= 0) bytesRead++;
        return value;
    }

    @Override
    public final void close() throws IOException {
        source.close();
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int count = source.read(buffer, byteOffset, byteCount);
        if (count > 0) bytesRead += count;

        if (!SyncStatus.isRunning()) {
            SyncStatus progress = SyncStatus.getInstance(null);
            // The delta is taken against the last report, not the start of the stream;
            // lastReported then advances so the same bytes are never added twice.
            long delta = bytesRead - lastReported;
            boolean shouldReport = false;
            lastReported = bytesRead;

            if (isUpload) {
                progress.uploadBytes += delta;
                progress.uploadedBytes += delta;
                progress.uploadElapsedMs = System.currentTimeMillis() - progress.uploadStartTime;
                // The check is strictly greater than 102400, so exactly 100 KB since the last post
                // does not trigger one.
                if (progress.uploadedBytes - progress.lastNotifiedBytes > 1024 * 100) {
                    // report and set the last notified uploaded place
                    progress.lastNotifiedBytes = progress.uploadedBytes;
                    shouldReport = true;
                }
            } else {
                progress.downloadBytes += delta;
                progress.downloadedBytes += delta;
                progress.downloadElapsedMs = System.currentTimeMillis() - progress.downloadStartTime;
                // downloadTotalBytes holds the count at the last report, as lastNotifiedBytes does
                // for uploads.
                if (progress.downloadedBytes - progress.downloadTotalBytes > 1024 * 100) {
                    progress.downloadTotalBytes = progress.downloadedBytes;
                    shouldReport = true;
                }
            }
            if (shouldReport) {
                if (totalBytes > 0) {
                    // Example: 5,000 of 1,000,000 bytes gives 0 by integer division, raised to 1
                    // so a running transfer does not show 0%; 999,999 bytes gives 99.
                    progress.progressPercent = bytesRead * 100 / totalBytes;
                    if (progress.progressPercent < 1) {
                        progress.progressPercent = 1;
                    }
                } else {
                    // An unknown total reaches listeners as -1.
                    progress.progressPercent = -1;
                }
                EventBus.getDefault().post(progress);
            }
        }
        return count;
    }
}
