/*
 * Checks that ResumeStateStore keeps a file's upload session under the names uploadUrl, folderId
 * and fileId, and discards it once the file changes. Growing the file from "abc" to "abcd" makes
 * the next load return empty properties and removes the stored state file.
 */
package co.jalvanor.writer.sync.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.jalvanor.writer.sync.AppTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class ResumeStateStoreTest extends AppTestBase {

    @Test
    public void uploadStateIsReadUnderItsNamesWhileTheFileIsUnchanged() throws Exception {
        ResumeStateStore store = new ResumeStateStore(app);
        File file = writerFile("a.txt", "abc");
        store.saveUploadState(file, "https://drive/upload?id=1", "folder-1", "file-1");

        // DriveSyncProvider.uploadFile reads the session back under these names.
        Properties state = store.loadUploadState(file);
        assertEquals("https://drive/upload?id=1", state.getProperty("uploadUrl"));
        assertEquals("folder-1", state.getProperty("folderId"));
        assertEquals("file-1", state.getProperty("fileId"));

        // Three bytes become four, so both the size and the content differ from the saved file.
        Files.write(file.toPath(), "abcd".getBytes("UTF-8"));
        assertTrue(store.loadUploadState(file).isEmpty());
        assertFalse(store.getUploadStateFile(file).exists());
    }
}
