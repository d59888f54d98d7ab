/*
 * Handles the OK button of the create-folder dialog. It reads the host's parent path and the typed
 * name at click time and starts CreateFolderTask with them. It then posts an EmptyRecord on the
 * default EventBus without waiting on any task result here.
 */
package co.jalvanor.writer.sync.ui.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

import co.jalvanor.writer.sync.files.EmptyRecord;
import co.jalvanor.writer.sync.task.CreateFolderTask;

import org.greenrobot.eventbus.EventBus;

final class CreateFolderClickListener implements DialogInterface.OnClickListener {
    private final CreateFolderDialog host;
    private final EditText input;

    CreateFolderClickListener(CreateFolderDialog host, EditText input) {
        this.host = host;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String parentPath = this.host.parentPath;
        // Text is passed as typed, so an empty name reaches the task unchanged.
        String text = this.input.getText().toString();
        new CreateFolderTask(this.host.getContext(), parentPath, text).execute();
        EventBus.getDefault().post(new EmptyRecord());
    }
}
