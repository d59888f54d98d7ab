package co.jalvanor.writer.sync;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Click listener for the open-writer button. The Butter Knife debouncing base drops rapid repeat
 * clicks and then calls doClick, which casts the view to Button and forwards it to openWriterPlus.
 */
final class OpenWriterPlusListener extends DebouncingOnClickListener {
  final MainActivity$$ViewBinder binder;
  final MainActivity activity;
  final ButterKnife.Finder finder;

  OpenWriterPlusListener(MainActivity$$ViewBinder binder, MainActivity activity, ButterKnife.Finder finder) {
    this.binder = binder;
    this.activity = activity;
    this.finder = finder;
  }

  @Override
  public final void doClick(View view) {
    // castParam's name and index arguments only label the error raised if the view is not a
    // Button.
    activity.openWriterPlus(
      finder.<Button>castParam(view, "doClick", 0, "openWriterPlus", 0));
  }
}
