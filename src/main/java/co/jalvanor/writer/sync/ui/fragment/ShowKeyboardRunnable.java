/*
 * Runs on the create-folder dialog's handler and toggles the soft keyboard through
 * InputMethodManager. It uses the context of the dialog's name field.
 */
package co.jalvanor.writer.sync.ui.fragment;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable {
    /**
     * nameInput is read only when run fires, so onCreateDialog must already have set it.
     */
    private final CreateFolderDialog host;

    ShowKeyboardRunnable(CreateFolderDialog host) {
        this.host = host;
    }

    /**
     * Toggles the soft keyboard for the name field.
     */
    @Override
    public final void run() {
        ((InputMethodManager) this.host.nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
