/*
 * Builds one tab of a navigation bar as a vertical LinearLayout with an icon above a centred
 * label. The XML constructor reads the label text, the normal and checked text colours, and the
 * image resource ids from the TabItemself styleable before initView creates the children, so those
 * values apply at creation. The one-argument constructor skips that step and leaves every field at
 * its default. setCheck then switches the label colour and the icon between their normal and
 * checked values, and the other setters replace the label or icon directly.
 */
package com.lorvavex.app.bsai.view.tabitem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.lorvavex.app.bsai.R;

/**
 * TabItemview 导航条中的单个标签项：图标加文字
 */
public class TabItem extends LinearLayout {
    private ImageView icon;
    private Context mContext;
    private int noteTextColor;
    private int noteCheckTextColor;
    private int defaultTextColor = Color.BLACK;
    private String noteText;
    private TextView note;
    private int image;
    private int imageCheck;

    public TabItem(Context context) {
        super(context);
        initView(context);
    }

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes must be read before initView runs, because initView uses image and
        // noteText when it creates the children.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabItemself);
        noteTextColor = typedArray.getColor(R.styleable.TabItemself_textcolor, defaultTextColor);
        // Zero marks an unset checked colour, so an explicitly transparent value is treated the
        // same way and replaced in setCheck.
        noteCheckTextColor = typedArray.getColor(R.styleable.TabItemself_textcolorcheck, 0);
        // Zero means no resource, and initView then leaves the icon empty instead of decoding it.
        image = typedArray.getResourceId(R.styleable.TabItemself_image, 0);
        imageCheck = typedArray.getResourceId(R.styleable.TabItemself_imagecheck, 0);
        noteText = typedArray.getString(R.styleable.TabItemself_textcontent);
        typedArray.recycle();
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Both children share this one wrap-content params object.
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        icon = new ImageView(mContext);
        if (image != 0) icon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), image));
        addView(icon, layoutParams);
        note = new TextView(mContext);
        note.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (noteText != null) {
            note.setText(noteText);
        }
        addView(note, layoutParams);
    }

    public void setNoteResId(int resId) {
        note.setText(resId);
    }

    public void setNoteText(String noteText) {
        note.setText(noteText);
    }

    public void setIconResid(int resid) {
        icon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), resid));
    }

    public void setIconImage(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }

    public void setCheck(boolean check) {
        // The purple_200 colour is filled in on the first call and stored in the field, so later
        // calls skip the lookup.
        if (noteCheckTextColor == 0) noteCheckTextColor = mContext.getColor(R.color.purple_200);
        note.setTextColor(check ? noteCheckTextColor : noteTextColor);
        // Each call decodes a new bitmap from resources rather than reusing the one already shown.
        icon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), check ? imageCheck : image));
        postInvalidate();
    }
}
