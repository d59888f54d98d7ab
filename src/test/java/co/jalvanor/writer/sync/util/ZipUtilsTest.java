package co.jalvanor.writer.sync.util;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipUtilsTest {

    @Test
    public void restoreRefusesAnEntryOutsideTheTargetFolder() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "writer_202601010000.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
        }

        assertFalse(ZipUtils.unzip(zip.getPath(), new File(dir, "target").getPath()));
        assertFalse(new File(dir, "escaped.txt").exists());
    }
}
