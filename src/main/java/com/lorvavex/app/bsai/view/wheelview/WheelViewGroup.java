/*
 * Builds three wheels of equal weight in one horizontal row. setWheelCount hides the unused ones
 * and showData fills a given wheel with strings.
 */
package com.lorvavex.app.bsai.view.wheelview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Up to three WheelViews side by side; setWheelCount shows the first n of them.
 */
public class WheelViewGroup extends LinearLayout {

    private WheelView firstwheelview;
    private WheelView secondwheelview;
    private WheelView thirdwheelview;

    public WheelViewGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        firstwheelview = addWheel(context);
        secondwheelview = addWheel(context);
        thirdwheelview = addWheel(context);
    }

    private WheelView addWheel(Context context) {
        WheelView wheelView = new WheelView(context);
        // Width 0 with weight 1 splits the row equally, and a GONE wheel gives up its share, so
        // two visible wheels get half each.
        addView(wheelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return wheelView;
    }

    public void setWheelCount(int count) {
        // A count of 0 or less hides all three; 3 or more shows all three.
        firstwheelview.setVisibility(count >= 1 ? View.VISIBLE : View.GONE);
        secondwheelview.setVisibility(count >= 2 ? View.VISIBLE : View.GONE);
        thirdwheelview.setVisibility(count >= 3 ? View.VISIBLE : View.GONE);
    }

    public WheelView getFirstwheelview() {
        return firstwheelview;
    }

    /**
     * Passes straight to the wheel, so any of the group's wheels, or another one, can be filled.
     */
    public void showData(WheelView wheelView, List<String> data) {
        wheelView.setItems(data);
    }
}
