/*
 * Base activity that records itself as the context and paints the status and navigation bars
 * white.
 */
package com.lorvavex.app.bsai;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BasicActivity extends AppCompatActivity {

  /**
   * Null until onCreate runs, so subclasses must call super.onCreate before using it.
   */
  protected Context mContext;

  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;
    Window window = getWindow();
    // The translucent status flag is cleared and bar backgrounds are drawn by the window;
    // otherwise the colours set below would not show.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(mContext.getColor(R.color.white));
    window.setNavigationBarColor(mContext.getColor(R.color.white));
  }
}
