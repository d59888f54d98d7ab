/*
 * Shows a dialog that asks for a new folder name under a parent path. The path travels through the
 * fragment arguments. onCreateDialog stores it in parentPath and the input field in nameInput, and
 * CreateFolderClickListener and ShowKeyboardRunnable then read both from this instance. onResume
 * schedules the keyboard toggle once the dialog exists.
 */
package co.jalvanor.writer.sync.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import co.jalvanor.writer.sync.R;

public final class CreateFolderDialog extends DialogFragment {
    /**
     * Package-visible so the click listener can read it. It stays null when no arguments were set.
     */
    String parentPath;
    /**
     * Set in onCreateDialog, which DialogFragment calls before onResume. The delayed keyboard
     * runnable relies on that order.
     */
    EditText nameInput;

    public static void showDialog(FragmentManager manager, String parentPath) {
        CreateFolderDialog dialog = new CreateFolderDialog();
        Bundle bundle = new Bundle(1);
        // The key "folder" must match the one read in onCreateDialog.
        bundle.putString("folder", parentPath);
        dialog.setArguments(bundle);
        dialog.show(manager, "add_folder");
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The Handler binds to the main looper of this resume call and runs the toggle 200 ms
        // later.
        new Handler().postDelayed(new ShowKeyboardRunnable(this), 200);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();
        // Without arguments, parentPath stays null and is passed to the task as is.
        if (arguments != null) {
            this.parentPath = arguments.getString("folder");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_create_folder, null, false);
        this.nameInput = view.findViewById(android.R.id.text1);
        builder.setTitle(R.string.menu_add);
        builder.setView(view);
        // The listener gets this fragment and the field, so the path and name are read when OK is
        // pressed, not now.
        builder.setPositiveButton(android.R.string.ok, new CreateFolderClickListener(this, this.nameInput));
        // Cancel has no listener, so the dialog just closes and no task starts.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
