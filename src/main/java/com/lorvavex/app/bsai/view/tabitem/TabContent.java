/*
 * Holds the label text and an int image value for one bottom tab, set and read through plain
 * accessors.
 */
package com.lorvavex.app.bsai.view.tabitem;

/**
 * Text and icon of a bottom tab.
 */
public class TabContent {

    private String text;
    private int imageSrcid;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getImageSrcid() {
        return imageSrcid;
    }

    public void setImageSrcid(int imageSrcid) {
        this.imageSrcid = imageSrcid;
    }
}
