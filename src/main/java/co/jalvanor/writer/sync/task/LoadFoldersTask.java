/*
 * Lists the entry names under one remote path off the main thread and hands them to listeners. The
 * background step asks DriveSyncProvider for the folder's entries, collects their names, sorts
 * them and adds a ".." entry for every non-root path. onPostExecute posts the list as a
 * NamedFileList, or shows an error message when the list is null.
 */
package co.jalvanor.writer.sync.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import co.jalvanor.writer.sync.ErrorNotifier;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.cloud.drive.DriveSyncProvider;
import co.jalvanor.writer.sync.engine.CloudEntry;
import co.jalvanor.writer.sync.engine.SyncException;
import co.jalvanor.writer.sync.files.NamedFileList;
import co.jalvanor.writer.sync.storage.Collations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LoadFoldersTask extends AsyncTask<Object, Integer, ArrayList<String>> {

	private final static String logTag = LoadFoldersTask.class.getSimpleName();
	private Context context;
	private String path;

	public LoadFoldersTask(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	@Override
	protected ArrayList<String> doInBackground(Object... params) {
		return loadFolders();
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		// A null result only comes from a SyncException during listing, so it means failure. An
		// empty list is still a success.
		if (result != null) {
			EventBus.getDefault().post(new NamedFileList(path, result));
		} else {
			String errorMessage = context.getString(R.string.err_load_remote_folders,
					context.getString(R.string.cloud_name));
			ErrorNotifier.show(context, errorMessage);
		}
	}

	// returns the names of the entries in the specified path, or null on failure
	private ArrayList<String> loadFolders() {
		ArrayList<String> fileList = new ArrayList<String>();
		
		try {
			List<CloudEntry> dirFolderList = DriveSyncProvider.getInstance(context).listFolder(path, true);
			// add files and folders
			if (dirFolderList != null) {
				for (CloudEntry cloudEntry : dirFolderList) {
					fileList.add(cloudEntry.getName());
				}
				// sort folders and files alphabetically
				Collections.sort(fileList, Collations.comparator);
			}
			// add link to move one level up if not root folder
			if (!TextUtils.equals(path, "/")) {
				// Inserted after sorting so ".." always stays first. A null path is not equal to
				// "/", so it also gets "..".
				fileList.add(0, "..");
			}
		} catch (SyncException e) {
			e.printStackTrace();
			fileList = null;
		}
		return fileList;
	}
}
