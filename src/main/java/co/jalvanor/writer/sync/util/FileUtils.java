/*
 * File helpers for making a file, making sure a directory exists, and testing whether a directory
 * can be written to by creating and then deleting a probe file.
 */
package co.jalvanor.writer.sync.util;

import co.jalvanor.common.IoUtils;
import co.jalvanor.writer.sync.Strings;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	private static final String logTag = FileUtils.class.getSimpleName();

	private FileUtils() {
	}

	public static boolean createFile(File file) {
		boolean created = false;
		try {
			if (!file.exists()) {
				if (!file.exists()) {
					file.createNewFile();
					// True only when this call made the file, so a file that already existed
					// returns false.
					created = file.exists();
				}
			}
		} catch (Exception e) {
			Strings.joinWithDash(logTag, "Failed to create file");
		}
		// Reported whenever the file exists afterwards, even if it was already there or creation
		// threw.
		if (file.exists()) {
			co.jalvanor.common.io.FileUtils.fileCreated(file);
		}
		return created;
	}

	public static boolean isWritablePath(String pathname) {
		return isWritable(new File(pathname));
	}

	public static boolean isWritable(File file) {
		// Creates any missing directories first. A path that names an existing regular file fails
		// here.
		if (!ensureDirectory(file)) {
			return false;
		}

		File testFile = new File(file + "/.ws.tst");
		boolean success = false;
		try {
			if (!testFile.exists()) {
				IoUtils.closeQuietly(co.jalvanor.common.io.FileUtils.openOutputStream(testFile));
			}
			// Success depends only on deleting the probe, so a ".ws.tst" that was already there is
			// also removed.
			success = testFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Probes whether a file of this name can be made, by creating it and deleting it again.
	 */
	public static boolean canCreate(File file) {
		try {
			boolean created = file.createNewFile();
			file.delete();
			return created;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean ensureDirectory(File file) {
		if (file.exists()) {
			return file.isDirectory();
		} else {
			file.mkdirs();

			// mkdirs' return value is ignored. The result is read back from the file system
			// instead.
			return file.exists() && file.isDirectory();
		}
	}
}
