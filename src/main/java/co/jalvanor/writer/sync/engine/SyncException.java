/*
 * Checked exception for sync failures, built from either a cause or a message.
 */
package co.jalvanor.writer.sync.engine;

public final class SyncException extends Exception {
    public SyncException(Throwable throwable) {
        super(throwable);
    }

    public SyncException(String reason) {
        super(reason);
    }
}
