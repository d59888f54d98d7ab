/*
 * Butter Knife binder for MainActivity. bind looks up the required open-writer button and attaches
 * a debouncing listener that forwards clicks to openWriterPlus; unbind has nothing to clear
 * because no view fields are kept.
 */
package co.jalvanor.writer.sync;

import android.view.View;

import butterknife.ButterKnife;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T>
{

    @Override
    public void bind(ButterKnife.Finder finder, T activity, Object source)
    {
        View view = finder.findRequiredView(source, R.id.button_open_writer, "method 'openWriterPlus'");
        view.setOnClickListener(new OpenWriterPlusListener(this, activity, finder));
    }

    @Override
    public void unbind(T activity)
    {
    }

}
