/*
 * Lists the sync directions and answers, for a direction given as an int ordinal, whether it
 * downloads, uploads, or deletes on the remote or the local side.
 */
package co.jalvanor.writer.sync.engine;

public enum SyncDirection
{
    TWO_WAY,
    UPLOAD_ONLY,
    UPLOAD_THEN_DELETE,
    UPLOAD_MIRROR,
    DOWNLOAD_ONLY,
    DOWNLOAD_THEN_DELETE,
    DOWNLOAD_MIRROR;

    /**
     * Matches ordinals rather than constants, so reordering the constants changes which int means
     * which direction; an out-of-range int yields false.
     */
    public static boolean isDownload(int direction)
    {
        return direction == TWO_WAY.ordinal() ||
            direction == DOWNLOAD_ONLY.ordinal() ||
            direction == DOWNLOAD_THEN_DELETE.ordinal() ||
            direction == DOWNLOAD_MIRROR.ordinal();
    }

    public static boolean isUpload(int direction)
    {
        return direction == TWO_WAY.ordinal() ||
            direction == UPLOAD_ONLY.ordinal() ||
            direction == UPLOAD_MIRROR.ordinal() ||
            direction == UPLOAD_THEN_DELETE.ordinal();
    }

    /**
     * TWO_WAY is the only direction that deletes on both sides, and UPLOAD_ONLY and DOWNLOAD_ONLY
     * delete on neither.
     */
    public static boolean isRemoteDeleting(int direction)
    {
        return direction == TWO_WAY.ordinal() ||
            direction == DOWNLOAD_MIRROR.ordinal() ||
            direction == UPLOAD_THEN_DELETE.ordinal();
    }

    public static boolean isLocalDeleting(int direction)
    {
        return direction == TWO_WAY.ordinal() ||
            direction == UPLOAD_MIRROR.ordinal() ||
            direction == DOWNLOAD_THEN_DELETE.ordinal();
    }
}
