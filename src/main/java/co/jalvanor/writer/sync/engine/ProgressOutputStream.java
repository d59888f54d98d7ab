/*
 * Wraps an output stream and, after each write, adds the newly written bytes to the shared
 * SyncStatus counters, publishing the status once enough new bytes have built up. Each write goes
 * to the wrapped stream before anything is counted, so a failing write throws without touching the
 * counters. Progress is measured against the totalBytes given at construction. The starting
 * bytesWritten is never reported, because lastReportedBytes starts equal to it.
 */
package co.jalvanor.writer.sync.engine;

import java.io.IOException;
import java.io.OutputStream;

public final class ProgressOutputStream extends OutputStream {
    private long bytesWritten;
    private final long totalBytes;
    private final OutputStream out;
    private final boolean isUpload;
    private long lastReportedBytes;

    public ProgressOutputStream(final OutputStream out, final long bytesWritten, final long totalBytes) {
        this.out = out;
        this.isUpload = true;
        this.totalBytes = totalBytes;
        this.bytesWritten = bytesWritten;
        this.lastReportedBytes = bytesWritten;
    }

    @Override
    public final void close() throws IOException {
        this.out.close();
    }

    @Override
    public final void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public final void write(final int oneByte) throws IOException {
        this.out.write(oneByte);
        ++this.bytesWritten;
        reportProgress();
    }

    @Override
    public final void write(final byte[] buffer) throws IOException {
        this.out.write(buffer);
        this.bytesWritten += buffer.length;
        reportProgress();
    }

    @Override
    public final void write(final byte[] buffer, final int offset, final int count) throws IOException {
        this.out.write(buffer, offset, count);
        // Counts count rather than buffer.length, so only the slice actually written is reported.
        this.bytesWritten += count;
        reportProgress();
    }

    private void reportProgress() {
        // While the static running flag is set, nothing is updated and lastReportedBytes stays
        // behind, so the bytes written meanwhile are reported as one delta on the first call after
        // the flag clears.
        if (SyncStatus.isRunning()) return;
        // Passes null as the Context, so SyncStatus must already have been created with a real
        // Context, or its constructor would dereference null.
        final SyncStatus syncStatus = SyncStatus.getInstance(null);
        // Only bytes since the last report are added; for example, bytesWritten 5000 with
        // lastReportedBytes 3000 adds 2000 to both upload counters.
        final long delta = this.bytesWritten - this.lastReportedBytes;
        this.lastReportedBytes = this.bytesWritten;
        boolean shouldNotify = false;
        if (this.isUpload) {
            syncStatus.uploadBytes += delta;
            syncStatus.uploadedBytes += delta;
            syncStatus.uploadElapsedMs = System.currentTimeMillis() - syncStatus.uploadStartTime;
            // Publishes at most once per 102400 bytes of upload (strictly more than that), counted
            // across every stream because lastNotifiedBytes lives in the shared SyncStatus.
            if (syncStatus.uploadedBytes - syncStatus.lastNotifiedBytes > 100L * 1024) {
                shouldNotify = true;
                syncStatus.lastNotifiedBytes = syncStatus.uploadedBytes;
            }
        }
        else {
            syncStatus.downloadBytes += delta;
            syncStatus.downloadedBytes += delta;
            syncStatus.downloadElapsedMs = System.currentTimeMillis() - syncStatus.downloadStartTime;
            if (syncStatus.downloadedBytes - syncStatus.downloadTotalBytes > 100L * 1024) {
                shouldNotify = true;
                syncStatus.downloadTotalBytes = syncStatus.downloadedBytes;
            }
        }
        if (shouldNotify) {
            if (this.totalBytes > 0L) {
                // This stream's own whole-number percentage: 51200 of 204800 bytes gives 25, and
                // anything below 1 is raised to 1.
                syncStatus.progressPercent = (this.bytesWritten * 100L) / this.totalBytes;
                if (syncStatus.progressPercent < 1L) {
                    syncStatus.progressPercent = 1L;
                }
            }
            else {
                // -1 marks an unknown total when totalBytes is zero or negative.
                syncStatus.progressPercent = -1L;
            }
            syncStatus.publish();
        }
    }
}
