/*
 * Shows a list of strings as a vertical column of WheelItem rows that can be scrolled.
 */
package com.lorvavex.app.bsai.view.wheelview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/**
 * A scrolling column of WheelItem rows.
 */
public class WheelView extends ScrollView {

    private LinearLayout container;

    public WheelView(Context context) {
        super(context);
        // A ScrollView accepts only one direct child, so the rows go into this vertical
        // LinearLayout, which matches the scroll view's width and wraps its content height.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setItems(List<String> items) {
        // Removes the old rows first, so each call replaces the list, and an empty list leaves the
        // column empty.
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            WheelItem item = new WheelItem(getContext());
            item.setText(items.get(i));
            container.addView(item);
        }
    }
}
