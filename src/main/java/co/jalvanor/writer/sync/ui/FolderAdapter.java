/*
 * Shows folder names in a RecyclerView, one TextView row each, with a shared folder icon drawn to
 * the left of the text. Row clicks go to one static listener together with the row's adapter
 * position. updateItems replaces the entire list and refreshes the view.
 */
package co.jalvanor.writer.sync.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import co.jalvanor.writer.sync.R;

import java.util.ArrayList;

public final class FolderAdapter extends RecyclerView.Adapter
{
    /**
     * One Drawable instance is shared by every row. Its bounds are set once in the constructor,
     * because setCompoundDrawables draws a drawable using its existing bounds.
     */
    final private Drawable folderIcon;
    ArrayList<String> items;
    private Context context;
    /**
     * Static, so it is shared by every adapter instance; RemoteFolderActivity sets it in onCreate
     * and clears it in onDestroy.
     */
    static OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public FolderAdapter(Context context) {
        this.context = context;
        // Context.getDrawable(int) exists only from Lollipop. Older versions go through Resources.
        this.folderIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                context.getDrawable(R.drawable.ic_folder_black_24dp) :
                context.getResources().getDrawable(R.drawable.ic_folder_black_24dp);
        this.folderIcon.setBounds(0, 0, folderIcon.getMinimumWidth(), folderIcon.getMinimumHeight());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(android.R.id.text1)
        public TextView mTextView;
        private Context context;

        public ViewHolder(Context context, View view) {
            super(view);

            ButterKnife.bind(this, view);

            this.context = context;

            // setup the click listener
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // After the listener has been cleared, clicks do nothing.
            if (FolderAdapter.clickListener != null) {
                FolderAdapter.clickListener.onItemClick(getAdapterPosition());
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder_list, parent, false);
        ViewHolder holder = new ViewHolder(parent.getContext(), v);
        holder.mTextView.setCompoundDrawables(folderIcon, null, null, null);
        holder.mTextView.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.list_item_padding));

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // items is null until the first updateItems call, and getItemCount returns 0 in that
        // state.
        if (items != null) {
            holder.mTextView.setText(items.get(position));
        }
    }

    @Override
    public final int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Copies the given strings into the adapter's own list, so later changes to the caller's list
     * do not show up. A null argument leaves an empty list, so getItemCount returns 0.
     */
    public final void updateItems(final ArrayList<String> strings) {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        if (strings != null) {
            items.addAll(strings);
        }

        // tell the observers that the data set changed
        notifyDataSetChanged();
    }


}
