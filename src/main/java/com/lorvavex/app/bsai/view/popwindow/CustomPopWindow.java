package com.lorvavex.app.bsai.view.popwindow;

/**
 * Popup window holder. Only declared as a field type (GalleryFragment2); it has no members.
 */
public class CustomPopWindow {
}
