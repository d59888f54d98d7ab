/*
 * Draws a thin line after each child of a RecyclerView and reserves room for it. The divider
 * drawable comes from the theme's list-divider attribute. onDraw paints it in the space that
 * getItemOffsets reserves beside each item. Both methods branch on the same orientation field, so
 * the drawn line and the reserved gap always run along the same edge.
 */
package co.jalvanor.writer.sync.ui.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider line under each child when orientation is vertical, or beside each child
 * otherwise, and reserves space for it through the offsets method.
 */
public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Index 0 in the styled-attribute lookup refers to this single entry.
     */
    private static final int[] ATTRS = {android.R.attr.listDivider};
    /**
     * Read from the theme once, in the constructor, and reused for every child on every draw.
     */
    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Context context) {
        TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        this.divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // Orientation is fixed at vertical, so with this constructor only the horizontal-line
        // branch runs.
        this.orientation = LinearLayoutManager.VERTICAL;
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView recyclerView) {
        // Both loops share this counter, and only one of them runs per call.
        int i = 0;
        int start;
        View childAt;
        RecyclerView.LayoutParams layoutParams;
        int bottom;
        int intrinsicHeight;
        int right;
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            // The line spans the padded width. For example, paddingLeft 16, width 1080 and
            // paddingRight 16 give x from 16 to 1064.
            start = recyclerView.getPaddingLeft();
            int width = recyclerView.getWidth() - recyclerView.getPaddingRight();
            int childCount = recyclerView.getChildCount();
            while (i < childCount) {
                childAt = recyclerView.getChildAt(i);
                layoutParams = (RecyclerView.LayoutParams) childAt.getLayoutParams();
                // The line starts below the child's bottom margin. For example, bottom 200 plus
                // margin 8 gives top 208, and a divider of intrinsic height 2 gives bottom 210.
                bottom = childAt.getBottom() + layoutParams.bottomMargin;
                intrinsicHeight = this.divider.getIntrinsicHeight() + bottom;
                this.divider.setBounds(start, bottom, width, intrinsicHeight);
                this.divider.draw(canvas);
                i++;
            }
            return;
        }
        // In this branch each line is vertical. It runs from the top padding to the height minus
        // the bottom padding, starting at the child's right edge plus its right margin.
        start = recyclerView.getPaddingTop();
        bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        int childCount = recyclerView.getChildCount();
        while (i < childCount) {
            childAt = recyclerView.getChildAt(i);
            layoutParams = (RecyclerView.LayoutParams) childAt.getLayoutParams();
            int left = childAt.getRight() + layoutParams.rightMargin;
            right = this.divider.getIntrinsicHeight() + left;
            this.divider.setBounds(left, start, right, bottom);
            this.divider.draw(canvas);
            i++;
        }
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            // Adds the divider's intrinsic height below every item, which is the gap onDraw paints
            // into.
            rect.set(0, 0, 0, this.divider.getIntrinsicHeight());
        } else {
            rect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
        }
    }
}
