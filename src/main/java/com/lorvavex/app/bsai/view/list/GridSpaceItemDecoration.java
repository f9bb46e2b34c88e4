package com.lorvavex.app.bsai.view.list;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of a grid: rowSpacing below each row, columnSpacing between columns (none on the outer
 * edges). The column comes from the layout manager's SpanSizeLookup, so full-width rows (date
 * titles) do not shift the columns after them.
 */
public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int rowSpacing;
    private int columnSpacing;

    public GridSpaceItemDecoration(int spanCount, int rowSpacing, int columnSpacing) {
        this.spanCount = spanCount;
        this.rowSpacing = rowSpacing;
        this.columnSpacing = columnSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view being removed has no adapter position, and it gets no offsets.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanSize = 1;
        // This is the fallback for managers other than GridLayoutManager, where every item spans
        // one column.
        int column = position % spanCount;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) manager).getSpanSizeLookup();
            spanSize = lookup.getSpanSize(position);
            // The span index accounts for earlier full-width items, unlike position % spanCount.
            column = lookup.getSpanIndex(position, spanCount);
        }
        outRect.bottom = rowSpacing;
        // Full-width items get no side spacing, only the bottom one.
        if (spanSize >= spanCount) {
            outRect.left = 0;
            outRect.right = 0;
            return;
        }
        // Example: spanCount 3 and columnSpacing 30 give left/right of 0/20, 10/10 and 20/0. Every
        // gap is 30, and every item loses 20, so columns keep equal widths.
        outRect.left = column * columnSpacing / spanCount;
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount;
    }
}
