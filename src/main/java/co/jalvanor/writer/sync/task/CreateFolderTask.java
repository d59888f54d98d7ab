/*
 * Creates a remote folder off the main thread and then tells listeners to refresh the parent
 * folder. The full path is built from the parent path and the folder name, and DriveSyncProvider
 * gets or creates that folder. On the main thread, a failure shows an error message. In both cases
 * a NamedFileList for the parent path is posted.
 */
package co.jalvanor.writer.sync.task;

import android.content.Context;
import android.os.AsyncTask;

import co.jalvanor.writer.sync.ErrorNotifier;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.Strings;
import co.jalvanor.writer.sync.cloud.drive.DriveSyncProvider;
import co.jalvanor.writer.sync.engine.SyncException;
import co.jalvanor.writer.sync.files.NamedFileList;

import org.greenrobot.eventbus.EventBus;

public class CreateFolderTask extends AsyncTask<Object, Integer, Boolean> {
	
	private final static String logTag = CreateFolderTask.class.getSimpleName();
	private final Context context;
	private final String folderName;
	private final String parentPath;

	public CreateFolderTask(Context context, String parentPath, String folderName) {
		this.context = context;
		this.folderName = folderName;
		this.parentPath = parentPath;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		return createFolder();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			String errorMessage = context.getString(R.string.err_create_new_folder,
					context.getString(R.string.cloud_name));
			ErrorNotifier.show(context, errorMessage);
		}
		// Posted whether or not creation worked, with the parent path and a null list.
		EventBus.getDefault().post(new NamedFileList(parentPath, null));
	}

	private Boolean createFolder() {
		// Joins the two parts with exactly one slash, so "/docs" and "notes" give "/docs/notes",
		// and "/" and "notes" give "/notes". A null folderName leaves the parent path itself as
		// the target.
		String newFolderPath = parentPath;
		if (folderName != null) {
			if (newFolderPath.endsWith("/")) {
				newFolderPath = newFolderPath + folderName;
			} else {
				newFolderPath = newFolderPath + "/" + folderName;
			}
		}
		try {
			DriveSyncProvider.getInstance(context).getOrCreateFolder(newFolderPath);
			return true;
		} catch (SyncException e) {
			Strings.joinWithDash(logTag, "");
			return false;
		}
	}
}
