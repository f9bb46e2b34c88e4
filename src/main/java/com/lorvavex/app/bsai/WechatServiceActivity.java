/*
 * Shows the activity_wechat_service layout, with no behaviour beyond setting the content view.
 */
package com.lorvavex.app.bsai;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WechatServiceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_service);

    }
}
