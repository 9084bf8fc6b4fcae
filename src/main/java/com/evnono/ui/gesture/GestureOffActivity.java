/*
 * Turns off the gesture lock once the user draws the stored gesture, which is copied from
 * AccountInfo into prePattern at creation. A match clears and saves the gesture and returns
 * RESULT_CODE_OK. Five misses also clear it, then call removeProfile and show a dialog whose
 * button finishes with RESULT_CODE_VIOLATION. RESULT_CODE_CANCEL is set as the default for any
 * other exit.
 */
package com.evnono.ui.gesture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.evnono.model.AccountInfo;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.GestureLock;
import com.evnono.widget.GestureLock.OnGestureEventListener;
import com.evnono.widget.TopNavigator;

/**
 * 关闭手势密码
 * */
public class GestureOffActivity extends BaseActivity {
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_CANCEL = 2;
	public static final int RESULT_CODE_VIOLATION = 3;
	private static int TRY_TIMES_LIMIT = 5;// 尝试次数
	
	private int remainTryTimes = TRY_TIMES_LIMIT;// 剩余尝试次数
	
	private GestureLock gestureView;
	private TextView msgTextView; // 状态文字
	/**
	 * Holds the stored gesture read in onCreate, not a drawn one, and every draw is compared
	 * against this copy.
	 */
	private String prePattern = null; // 之前设置的密码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_set);

		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		topNav.setTitle("关闭手势密码");
		

		prePattern = AccountInfo.getInstance().gesture;
		if(prePattern == null){
			setResult(RESULT_CODE_OK);
			finish();
		}
		
    	msgTextView = (TextView) findViewById(R.id.msg_textview);
    	msgTextView.setText("请输入手势密码");
    	gestureView = (GestureLock)findViewById(R.id.gesture_lock_view);
		gestureView.setOnGestureEventListener(new OnGestureEventListener() {
			
			@Override
			public void onGestureEvent(String pattern) {
				if(prePattern.equals(pattern)){
					AccountInfo.getInstance().gesture = null;
					AccountInfo.getInstance().save();
					setResult(RESULT_CODE_OK);
					finish();
				}else{
					// Counts down from 5: the second miss shows 3 remaining, and the fifth takes
					// the branch that clears the gesture.
					remainTryTimes--;
					if(remainTryTimes > 0){
						gestureView.showError();
						msgTextView.setText("密码错了，还可输入" + remainTryTimes + "次");
						msgTextView.setTextColor(Color.RED);
						gestureView.reset();
					}else{
		  				// On this path the gesture is cleared just as on success, but the
		  				// violation result and the re-login dialog follow.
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
		setResult(RESULT_CODE_CANCEL);// 设置为默认是失败码
	}
	
	private void exceedTryTimes(){
  		removeProfile();
  		// 通知上一级
		setResult(RESULT_CODE_VIOLATION);
  		// 提示
		new AlertDialog.Builder(GestureOffActivity.this).setTitle("手势密码已失效").setMessage("失败次数过多，即将退出，请重新登录").setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}
}
