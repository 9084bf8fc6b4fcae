/*
 * Shows a result screen whose text comes from the EXTRA_KEY_MSG intent extra, keeping the layout's
 * own text when that extra is absent; its back button uses the shared backBtnClickListener.
 */
package com.evnono.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evnono.ui.common.BaseActivity;

public class SuccessActivity extends BaseActivity {
	public final static String EXTRA_KEY_MSG = "extra_msg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_success);
		TextView msgTextView = (TextView) findViewById(R.id.msg);
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_KEY_MSG)) {
			msgTextView.setText(intent.getStringExtra(EXTRA_KEY_MSG));
		}
		
		findViewById(R.id.btn_back).setOnClickListener(backBtnClickListener);
	}

}
