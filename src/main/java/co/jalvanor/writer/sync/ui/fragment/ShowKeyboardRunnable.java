package co.jalvanor.writer.sync.ui.fragment;

import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable {
    private final CreateFolderDialog host;

    ShowKeyboardRunnable(CreateFolderDialog host) {
        this.host = host;
    }

    /**
     * Toggles the soft keyboard for the name field. Hide flag 2 is HIDE_NOT_ALWAYS.
     */
    @Override
    public final void run() {
        ((InputMethodManager) this.host.nameInput.getContext().getSystemService("input_method")).toggleSoftInput(0, 2);
    }
}
