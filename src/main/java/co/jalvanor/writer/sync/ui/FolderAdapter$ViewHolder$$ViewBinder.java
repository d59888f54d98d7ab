/*
 * Copies the view with id android.R.id.text1 into the holder's mTextView field, failing with the
 * given field description if the layout lacks it. unbind clears that field.
 */
package co.jalvanor.writer.sync.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FolderAdapter$ViewHolder$$ViewBinder<T extends FolderAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.text1, "field 'mTextView'");
    target.mTextView = finder.castView(view, android.R.id.text1, "field 'mTextView'");
  }

  @Override
  public void unbind(T target) {
    target.mTextView = null;
  }
}
