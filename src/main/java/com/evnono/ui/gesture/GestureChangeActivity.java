/*
 * Lets the user replace the stored gesture in three steps tracked by step: draw the current
 * gesture from AccountInfo, draw a new one, then draw the new one again to confirm. Each drawn
 * pattern arrives through the GestureLock listener, which branches on step and resets the view
 * between draws. Five wrong draws of the old gesture clear it from AccountInfo, call removeProfile
 * and report RESULT_CODE_VIOLATION behind a dialog that cannot be cancelled. A matching
 * confirmation saves the new pattern and returns RESULT_CODE_OK, and any other exit returns
 * RESULT_CODE_CANCEL.
 */
package com.evnono.ui.gesture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.evnono.model.AccountInfo;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.GestureLock;
import com.evnono.widget.GestureLock.OnGestureEventListener;
import com.evnono.widget.TopNavigator;

/**
 * 修改手势密码
 * */
public class GestureChangeActivity extends BaseActivity {
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_CANCEL = 2;
	public static final int RESULT_CODE_VIOLATION = 3;
	/**
	 * Each new activity copies this into remainTryTimes, so the count starts again at 5 for every
	 * new instance.
	 */
	private static int TRY_TIMES_LIMIT = 5;// 尝试次数
	
	private int remainTryTimes = TRY_TIMES_LIMIT;// 剩余尝试次数
	private AccountInfo accountInfo = AccountInfo.getInstance();
	private GestureLock gestureView;
	private TextView msgTextView; // 状态文字
	/**
	 * Holds the first draw of the new gesture from step 1, not the stored one, and step 2 compares
	 * the second draw against it.
	 */
	private String prePattern = null; // 之前设置的密码
	private int step = 0;// 当前步骤（0：验证原密码，1：输入新密码，2：确认新密码）
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_set);

		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		topNav.setTitle("修改手势密码");
		
		// With no stored gesture there is nothing to verify, so the activity closes with
		// RESULT_CODE_CANCEL and no views are wired.
		if(this.accountInfo.gesture == null){// 不存在手势密码
			this.setResult(RESULT_CODE_CANCEL);
			this.finish();
		}else{
	    	msgTextView = (TextView) findViewById(R.id.msg_textview);
	    	msgTextView.setText("请输入原先手势密码");
	    	gestureView = (GestureLock)findViewById(R.id.gesture_lock_view);
			gestureView.setOnGestureEventListener(new OnGestureEventListener() {
				
				@Override
				public void onGestureEvent(String pattern) {
					if(step == 0){
						if(accountInfo.gesture.equals(pattern)){
							step = 1;
							msgTextView.setText("请输入新手势密码");
							msgTextView.setTextColor(getResources().getColor(R.color.theme_color));
							gestureView.reset();
						}else{
							// With a limit of 5, the first miss leaves 4 and the message reads
							// 还可输入4次; the fifth miss reaches 0 and takes the else branch instead.
							remainTryTimes--;
							if(remainTryTimes > 0){
								gestureView.showError();
								msgTextView.setText("密码错了，还可输入" + remainTryTimes + "次");
								msgTextView.setTextColor(Color.RED);
								gestureView.reset();
							}else{
				  				// The stored gesture is cleared and saved before exceedTryTimes
				  				// runs, so it is already gone while the dialog is showing.
				  				accountInfo.gesture = null;
				  				accountInfo.save();
				  				exceedTryTimes();
							}
						}
					}else if(step == 1){
						prePattern = pattern;
						msgTextView.setText("请再输入一次新手势密码");
						msgTextView.setTextColor(getResources().getColor(R.color.theme_color));
						gestureView.reset();
						step = 2;
					}else if(step == 2){
						// A mismatch stays in step 2 and keeps prePattern, so the user redraws
						// only the confirmation, not the first new pattern.
						if(prePattern.equals(pattern)){
							accountInfo.gesture = pattern;
							accountInfo.save();
							Toast.makeText(GestureChangeActivity.this, "手势密码修改成功", Toast.LENGTH_SHORT).show();
							setResult(RESULT_CODE_OK);
							finish();
						}else{
							msgTextView.setTextColor(Color.RED);
							msgTextView.setText("与第一次绘制不一致，请重新绘制");
							gestureView.showError();
							gestureView.reset();
						}
					}
					
				}
				
				@Override
				public void onBlockSelected(int position) {
					
				}
			});
			// Set after the listener is attached so that any exit other than success or the
			// violation path reports cancel to the caller.
			setResult(RESULT_CODE_CANCEL);// 设置为默认是失败码
		}
	}
	
	@Override
	public void onBackPressed() {
		Toast.makeText(this, "手势密码未修改", Toast.LENGTH_SHORT).show();
		super.onBackPressed();
	}
	
	/**
	 * Because the dialog is not cancelable, its button is the only way out, and it finishes with
	 * the violation result already set.
	 */
	private void exceedTryTimes(){
  		removeProfile();
  		// 通知上一级
		setResult(RESULT_CODE_VIOLATION);
  		// 提示
		new AlertDialog.Builder(GestureChangeActivity.this).setTitle("手势密码已失效").setMessage("失败次数过多，即将退出，请重新登录").setCancelable(false).setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}
}
