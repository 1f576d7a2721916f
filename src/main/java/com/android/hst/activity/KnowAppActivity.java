package com.android.hst.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.yishua.R;

/**
 * 了解易刷: a page about the app, opened from the login screen; the back button closes it.
 */
public class KnowAppActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.know_app_layout);
        Button backBtn = (Button) findViewById(R.id.back_btn_id);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn_id) {
            finish();
        }
    }
}
