/*
 * Builds one row of a wheel list as a FrameLayout wrapping a 45dp-high horizontal LinearLayout,
 * with an optional image to the left of a single line of black text. All three constructors store
 * the context and call init, which creates the children. setText and setImage then update those
 * children.
 */
package com.lorvavex.app.bsai.view.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavex.app.bsai.view.wheelview.util.WheelUtils;

public class WheelItem extends FrameLayout {
    private ImageView mImage;
    private TextView mText;
    private Context mContext;

    public WheelItem(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public WheelItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public WheelItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        LinearLayout layout = new LinearLayout(getContext());
        // The 45dp height is converted to pixels, so the row keeps the same physical height on any
        // screen density.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, WheelUtils.dip2px(getContext(), 45.0F));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // This padding and the image's right margin are raw pixels, not dp.
        layout.setPadding(20, 20, 20, 20);
        addView(layout, layoutParams);

        // image
        mImage = new ImageView(getContext());
        // Tags 100 and 101 let the image and text children be found with findViewWithTag.
        mImage.setTag(100);
        // GONE takes no space, so the text starts at the left padding until setImage is called.
        mImage.setVisibility(GONE);
        LayoutParams layoutParamsImage = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsImage.rightMargin = 20;
        layout.addView(mImage, layoutParamsImage);

        // text
        mText = new TextView(getContext());
        mText.setTag(101);
        // A single line with an end ellipsis truncates long labels instead of wrapping them past
        // the fixed row height.
        mText.setEllipsize(TextUtils.TruncateAt.END);
        mText.setSingleLine();
        mText.setIncludeFontPadding(false);
        mText.setGravity(Gravity.LEFT);

        mText.setTextColor(Color.BLACK);
        LayoutParams layoutParamsText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layout.addView(mText, layoutParamsText);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setImage(int res) {
        // Nothing in this class hides the image again, so later calls only swap the picture.
        mImage.setVisibility(VISIBLE);
        mImage.setImageResource(res);
    }
}
