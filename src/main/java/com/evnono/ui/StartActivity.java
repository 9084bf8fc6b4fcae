/*
 * Shows a splash screen while a timer task loads the image cache off the UI thread, then waits
 * until at least START_PERIOD ms have passed since onCreate. After that it either opens the
 * gesture check with request code 5, when needGestureCheck says so, or goes straight to
 * MainActivity. The splash finishes itself once MainActivity is started.
 */
package com.evnono.ui;

import android.content.Intent;
import android.os.Bundle;

import com.evnono.ui.common.BaseActivity;
import com.evnono.ui.gesture.GestureCheckActivity;
import com.evnono.util.ImageViewUtil;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends BaseActivity {
	private long startTime;
	private static final int START_PERIOD = 2000;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		startTime = System.currentTimeMillis();
		timer = new Timer();
		// A delay of 0 runs the task at once on the timer's own thread rather than the UI thread.
		timer.schedule(task, 0);
	}

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			ImageViewUtil.IMAGE_CACHE.initData(StartActivity.this,
					"imagecache");
			long currentTime = System.currentTimeMillis();
			if (currentTime - startTime < START_PERIOD) {
				// period + startTime equals START_PERIOD minus the elapsed time. If startTime is
				// 10000 and the cache load ends at 10600, period is 2000 - 10600 and the sleep is
				// 1400 ms, so the splash lasts about 2000 ms.
				long period = START_PERIOD - currentTime;
				try {
					Thread.sleep(period + startTime);
				} catch (InterruptedException e) {
				}
			}

			if (needGestureCheck()) {
				Intent intent = new Intent(StartActivity.this,
						GestureCheckActivity.class);
				startActivityForResult(intent, 5);
			} else {
				toMainActivity();
			}
			// The one task is done, so the timer's thread ends with it.
			timer.cancel();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5:
			onGestureCheckActivity(resultCode);
			break;
		}
	}

	private void onGestureCheckActivity(int resultCode) {

		// Only RESULT_CODE_OK and RESULT_CODE_VIOLATION move on to MainActivity. Any other result
		// leaves the splash open.
		switch (resultCode) {
		case GestureCheckActivity.RESULT_CODE_OK:
			toMainActivity();
			break;
		case GestureCheckActivity.RESULT_CODE_VIOLATION:
			toMainActivity();
			break;

		}
	}

	private void toMainActivity() {
		Intent mainIntent = new Intent(StartActivity.this, MainActivity.class);
		startActivity(mainIntent);
		StartActivity.this.finish();
	}

}
