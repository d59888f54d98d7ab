/*
 * Copies four views, looked up by id, into the activity's fields; each lookup fails with its
 * description if the id is missing. The fab is not stored in a field; its clicks go through a
 * RemoteFolderClickListener to the activity's onClick. unbind clears the four fields but does not
 * detach the fab listener.
 */
package co.jalvanor.writer.sync.ui;

import android.view.View;

import butterknife.ButterKnife;

import co.jalvanor.writer.sync.R;

public class RemoteFolderActivity$$ViewBinder<T extends RemoteFolderActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mList'");
    target.mList = finder.castView(view, R.id.list, "field 'mList'");
    view = finder.findRequiredView(source, R.id.text, "field 'mFolderPathView'");
    target.mFolderPathView = finder.castView(view, R.id.text, "field 'mFolderPathView'");
    view = finder.findRequiredView(source, android.R.id.empty, "field 'mEmptyView'");
    target.mEmptyView = finder.castView(view, android.R.id.empty, "field 'mEmptyView'");
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.progress, "field 'mProgress'");
    view = finder.findRequiredView(source, R.id.fab, "method 'onClick'");
    view.setOnClickListener(
      new RemoteFolderClickListener(this, target)
    );
  }

  @Override
  public void unbind(T target) {
    target.mList = null;
    target.mFolderPathView = null;
    target.mEmptyView = null;
    target.mProgress = null;
  }
}
