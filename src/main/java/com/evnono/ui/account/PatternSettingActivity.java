/*
 * Settings screen for the gesture lock stored in the shared AccountInfo, with an on/off switch, a
 * lock delay picker and a change-gesture row. The switch and change rows launch the gesture
 * screens for a result with request codes 2, 3 and 4. onActivityResult sends each result to a
 * handler that updates the switch, or opens login with request code 1 when the gesture screen
 * reports a violation. The delay and change rows are visible only while the switch shows on, and a
 * chosen delay is saved at once.
 */
package com.evnono.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.ui.gesture.GestureChangeActivity;
import com.evnono.ui.gesture.GestureOffActivity;
import com.evnono.ui.gesture.GestureSetActivity;
import com.evnono.widget.TopNavigator;

public class PatternSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "PatternSettingActivity";

	/**
	 * Parallel to lockTime: the label at index i names the delay lockTime[i] in milliseconds. For
	 * example, index 3 is 5 * 60000 = 300000 ms. onCreate and the picker both rely on this shared
	 * order.
	 */
	String[] lockTimeStr = { "立即生效", "30秒", "1分钟", "5分钟", "10分钟" };
	long[] lockTime = { 0, 30000, 60000, 5 * 60000, 10 * 60000 };

	AccountInfo accountInfo;

	View lockTimeView;
	TextView lockTimeTextView;
	View changeView;
	ImageView gestureSwitch;

	TopNavigator topNav;

	public PatternSettingActivity() {
		// Reads and saves go through the AccountInfo instance, so a change made here is saved
		// through it.
		this.accountInfo = AccountInfo.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pattern_setting);

		topNav = (TopNavigator) this.findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);

		this.findViewById(R.id.switch_item).setOnClickListener(this);
		this.findViewById(R.id.lock_time_item).setOnClickListener(this);
		this.findViewById(R.id.change_item).setOnClickListener(this);
		lockTimeView = this.findViewById(R.id.lock_time_item);
		lockTimeTextView = (TextView) this.findViewById(R.id.lock_time);
		changeView = this.findViewById(R.id.change_item);
		gestureSwitch = (ImageView) this.findViewById(R.id.gesture_switch);

		// Only the on state is applied here; with no gesture the views keep their state from the
		// layout.
		if (accountInfo.gesture != null) {
			gestureOn();
		}

		assert (lockTime.length == lockTimeStr.length);
		long settingTime = accountInfo.lockTime;
		int i;
		// Finds the saved delay in lockTime; a saved 60000, for example, matches index 2 and shows
		// its label. A value matching none is reset to lockTime[0], which is 0, and saved, so
		// afterwards the stored value is one of the listed ones.
		for (i = 0; i < lockTime.length; i++) {
			if (lockTime[i] == settingTime)
				break;
		}
		if (i < lockTime.length)
			lockTimeTextView.setText(lockTimeStr[i]);
		else {
			lockTimeTextView.setText(lockTimeStr[0]);
			accountInfo.lockTime = lockTime[0];
			accountInfo.save();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.switch_item:
			// The switch image does not change here; it changes only when the launched screen
			// reports success in onActivityResult.
			if (accountInfo.gesture == null)
				this.transferForResult(GestureSetActivity.class, 2);
			else
				this.transferForResult(GestureOffActivity.class, 3);
			break;

		case R.id.lock_time_item:
			this.chooseLockTime();
			break;

		case R.id.change_item:
			this.transferForResult(GestureChangeActivity.class, 4);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2: // gesture set
			this.onGestureSetActivity(resultCode);
			break;

		case 3: // gesture off
			this.onGestureOffActivity(resultCode);
			break;

		case 4: // gesture change
			this.onGestureChangeActivity(resultCode);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void onGestureSetActivity(int resultCode) {
		switch (resultCode) {
		// Only RESULT_CODE_OK turns the switch on. Any other result leaves the screen as it was.
		case GestureSetActivity.RESULT_CODE_OK:
			this.gestureOn();
			break;
		}
	}

	private void onGestureOffActivity(int resultCode) {
		switch (resultCode) {
		case GestureOffActivity.RESULT_CODE_OK:
			this.gestureOff();
			break;

		// RESULT_CODE_VIOLATION sends the user to login. Its request code 1 falls through to the
		// base class.
		case GestureOffActivity.RESULT_CODE_VIOLATION:
			this.transferForResult(LoginActivity.class, 1);
			break;
		}
	}

	private void onGestureChangeActivity(int resultCode) {
		switch (resultCode) {
		// Only a violation is handled; after a successful change the switch stays on and nothing
		// needs updating.
		case GestureChangeActivity.RESULT_CODE_VIOLATION:
			this.transferForResult(LoginActivity.class, 1);
			break;
		}
	}

	private void gestureOn() {
		gestureSwitch.setImageResource(R.drawable.switch_btn_on);
		lockTimeView.setVisibility(View.VISIBLE);
		changeView.setVisibility(View.VISIBLE);
	};

	private void gestureOff() {
		gestureSwitch.setImageResource(R.drawable.switch_btn_off);
		lockTimeView.setVisibility(View.GONE);
		changeView.setVisibility(View.GONE);
	};

	private void chooseLockTime() {
		// The tapped index selects both the delay and its label from the same arrays. It is saved
		// before the label changes, and leaving the dialog without choosing keeps the old value.
		new AlertDialog.Builder(this).setTitle("生效时间")
				.setItems(lockTimeStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						accountInfo.lockTime = lockTime[which];
						accountInfo.save();
						lockTimeTextView.setText(lockTimeStr[which]);
						dialog.dismiss();
					}
				}).create().show();
	}

}
