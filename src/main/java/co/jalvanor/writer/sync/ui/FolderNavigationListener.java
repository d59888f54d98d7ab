/*
 * Handles a click on a folder row: ".." moves to the parent path, and any other name descends into
 * that folder. Both cases then reload the listing for the new path.
 */
package co.jalvanor.writer.sync.ui;

import android.text.TextUtils;

import java.io.File;

final class FolderNavigationListener implements FolderAdapter.OnItemClickListener {
    final RemoteFolderActivity activity;

    FolderNavigationListener(RemoteFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(int position) {
        String selectedFolderName = this.activity.folderAdapter.items.get(position);
        if (TextUtils.equals(selectedFolderName, "..")) {
            File currentDir = new File(this.activity.currentPath);
            // The parent comes from the path string, not from pathStack. For example, "/docs/a"
            // gives "/docs".
            String parentPath = currentDir.getParent();
            // Guarded so that a ".." click with an empty stack does not throw EmptyStackException.
            if (!this.activity.pathStack.isEmpty()) {
                this.activity.pathStack.pop();
            }
            this.activity.currentPath = parentPath;
        } else {
            this.activity.pathStack.push(this.activity.currentPath);
            // The separator is added only when it is missing: "/" plus "a" gives "/a", and "/docs"
            // plus "a" gives "/docs/a".
            if (!this.activity.currentPath.endsWith("/")) {
                this.activity.currentPath = activity.currentPath + "/";
            }

            this.activity.currentPath = activity.currentPath + selectedFolderName;
        }
        this.activity.loadFolder(activity.currentPath);
    }
}
