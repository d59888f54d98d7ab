/*
 * Passes fab clicks to the activity's onClick. ButterKnife's DebouncingOnClickListener ignores
 * clicks that arrive immediately after one it has just handled.
 */
package co.jalvanor.writer.sync.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class RemoteFolderClickListener extends DebouncingOnClickListener {
    final RemoteFolderActivity$$ViewBinder binder;
    final RemoteFolderActivity activity;

    RemoteFolderClickListener(RemoteFolderActivity$$ViewBinder binder, RemoteFolderActivity activity) {
    this.binder = binder;
    this.activity = activity;
  }

    @Override
    public final void doClick(View v) {
        this.activity.onClick(v);
    }
}
