/*
 * Streams end minus start bytes from an input stream as HTTP request content, then closes both
 * streams.
 */
package co.jalvanor.writer.sync.cloud.drive;

import com.google.api.client.http.HttpContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PartialStreamContent implements HttpContent {

    private final long end;
    private final long start;
    private final InputStream stream;
    private final String type;

    /**
     * The argument order is end first, then start.
     */
    public PartialStreamContent(long end, long start, String type, InputStream stream) {
        this.end = end;
        this.start = start;
        this.type = type;
        this.stream = stream;
    }

    @Override
    public final void writeTo(OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[4096];
        // Copies in chunks of at most 4096 bytes, so for start 0 and end 10000 the reads ask for
        // 4096, 4096, then 1808.
        long remaining = end - start;

        int n;

        do {
            int toRead = remaining > 4096 ? 4096 : (int) remaining;
            n = stream.read(buffer, 0, toRead);
            outputStream.write(buffer, 0, n);
            remaining -= n;
        } while (remaining > 0);

        stream.close();
        outputStream.close();
    }

    @Override public final long getLength() throws IOException {
        return end - start;
    }

    @Override public final String getType() {
        return type;
    }

    /**
     * The stream is consumed and closed on the first write, so the content cannot be replayed.
     */
    @Override public final boolean retrySupported() {
        return false;
    }
}
