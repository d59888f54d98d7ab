/*
 * Names the three kinds of sync run: normal, manual and instant upload.
 */
package co.jalvanor.writer.sync.engine;

public enum SyncType
{
    NORMAL_SYNC,
    MANUAL_SYNC,
    INSTANT_UPLOAD_SYNC
}
