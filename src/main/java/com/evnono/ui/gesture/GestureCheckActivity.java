/*
 * Gates entry by asking the user to draw the gesture stored in AccountInfo, with the account
 * nickname shown above the lock. A match returns RESULT_CODE_OK, while five misses clear the
 * stored gesture, call removeProfile and return RESULT_CODE_VIOLATION after a dialog that cannot
 * be cancelled. The forget link gives the same violation result once the user confirms. The change
 * link starts GestureChangeActivity with request code 4, and only a violation from that screen is
 * passed on to this activity's caller. Back press goes to onExitApplication instead of returning
 * to the caller.
 */
package com.evnono.ui.gesture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.GestureLock;
import com.evnono.widget.GestureLock.OnGestureEventListener;

/**
 * 验证手势密码
 * */
public class GestureCheckActivity extends BaseActivity implements OnClickListener{
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_CANCEL = 2;
	public static final int RESULT_CODE_VIOLATION = 3;
	private static int TRY_TIMES_LIMIT = 5;// 尝试次数
	
	private GestureLock gestureView;
	private int remainTryTimes = TRY_TIMES_LIMIT;// 剩余尝试次数
	private TextView msgTextView; // 状态提示
	private TextView accountView;
	private AccountInfo accountInfo = AccountInfo.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_check);


		// With no stored gesture there is nothing to check, and since no result is set the caller
		// gets Activity's default RESULT_CANCELED, not RESULT_CODE_CANCEL.
		if(this.accountInfo.gesture == null){// 不存在手势密码
			this.finish();
		}else{
	    	msgTextView = (TextView) findViewById(R.id.msg_textview);
	    	gestureView = (GestureLock)findViewById(R.id.gesture_lock_view);
	    	accountView = (TextView) findViewById(R.id.account_textview);
	    	findViewById(R.id.forget_gesture).setOnClickListener(this);
	    	findViewById(R.id.change_gesture).setOnClickListener(this);
	    	
	    	accountView.setText(accountInfo.nickname);
	    	
			gestureView.setOnGestureEventListener(new OnGestureEventListener() {
				
				@Override
				public void onGestureEvent(String pattern) {
					if(accountInfo.gesture.equals(pattern)){
						setResult(RESULT_CODE_OK);
						finish();
					}else{
						// Each miss uses one of the five tries: the fourth miss shows 1 remaining,
						// and the fifth reaches 0 and ends the session.
						remainTryTimes--;
						if(remainTryTimes > 0){
							gestureView.showError();
							msgTextView.setText("密码错了，还可输入" + remainTryTimes + "次");
							msgTextView.setTextColor(Color.RED);
							gestureView.reset();
						}else{
			  				// Cleared and saved through the singleton before exceedTryTimes, so a
			  				// later launch of this activity finds no gesture and finishes at once.
			  				AccountInfo.getInstance().gesture = null;
			  				AccountInfo.getInstance().save();
			  				exceedTryTimes();
						}
					}
				}
				
				@Override
				public void onBlockSelected(int position) {
					
				}
			});
		}
	}
	
	private void exceedTryTimes(){
  		removeProfile();
  		// 通知上一级
		setResult(RESULT_CODE_VIOLATION);
  		// 提示
		new AlertDialog.Builder(GestureCheckActivity.this).setTitle("手势密码已失效").setMessage("失败次数过多，即将退出，请重新登录").setCancelable(false).setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}
	
	/**
	 * Back is sent to onExitApplication instead of the default back handling, so pressing back
	 * never sets RESULT_CODE_OK here.
	 */
	@Override
	public void onBackPressed() {
		this.onExitApplication();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.forget_gesture :
				this.forgetGesture();
				break;
			case R.id.change_gesture :
				this.changeGesture();
				break;
		}
	}

	private void forgetGesture() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Confirming discards the profile and reports a violation, the same outcome as running out
		// of tries, while cancelling only closes the dialog and leaves the check in place.
		builder.setMessage("忘记手势密码，需要重新登录").setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeProfile();
				setResult(RESULT_CODE_VIOLATION);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void changeGesture() {
		// Request code 4 is the value onActivityResult matches to route the change screen's
		// result.
		this.transferForResult(GestureChangeActivity.class, 4);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case 4:
				this.onGestureChangeActivity(resultCode);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	/**
	 * Only a violation is passed up and finishes this check too; OK or cancel from the change
	 * screen leaves this activity open, so the user still has to draw the gesture.
	 */
	private void onGestureChangeActivity(int resultCode){
		switch (resultCode){
  			case GestureChangeActivity.RESULT_CODE_VIOLATION:
  				setResult(RESULT_CODE_VIOLATION);
  				finish();
  				break;
  			default:
  				break;
		}
	}
}
