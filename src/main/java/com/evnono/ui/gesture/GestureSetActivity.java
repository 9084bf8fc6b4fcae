/*
 * Records a new gesture by asking for it twice. The first draw is held in firstPattern, and a
 * second draw that matches it is saved to AccountInfo with RESULT_CODE_OK. RESULT_CODE_CANCEL is
 * set beforehand as the result for any other exit.
 */
package com.evnono.ui.gesture;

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
 * 设置手势密码
 * */
public class GestureSetActivity extends BaseActivity {
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_CANCEL = 2;
	
	private GestureLock gestureView;
	private TextView msgTextView;// 状态提示
	/**
	 * Null until the first draw and fixed after that, so a mismatched second draw only asks for
	 * the confirmation again instead of starting over.
	 */
	private String firstPattern = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_set);
		
		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setLeftButton(backBtnClickListener);
		
    	msgTextView = (TextView) findViewById(R.id.msg_textview);
    	gestureView = (GestureLock)findViewById(R.id.gesture_lock_view);
		gestureView.setOnGestureEventListener(new OnGestureEventListener() {
			
			@Override
			public void onGestureEvent(String pattern) {
				if(firstPattern == null){
					firstPattern = pattern;
					gestureView.reset();
					msgTextView.setText("请再次绘制手势密码");
				}else if(firstPattern.equals(pattern)){
					// Saved only after two identical draws, and any previously stored gesture is
					// overwritten.
					AccountInfo.getInstance().gesture = pattern;
					AccountInfo.getInstance().save();
					Toast.makeText(GestureSetActivity.this, "手势密码开启", Toast.LENGTH_SHORT).show();
					setResult(RESULT_CODE_OK);
					finish();
				}else{
					msgTextView.setTextColor(Color.RED);
					msgTextView.setText("与第一次绘制不一致，请重新绘制");
					gestureView.showError();
					gestureView.reset();
				}
			}
			
			@Override
			public void onBlockSelected(int position) {
				
			}
		});
		// Placed after the listener is attached, and only the confirmed-match branch replaces it
		// with RESULT_CODE_OK.
		setResult(RESULT_CODE_CANCEL);// 设置为默认是失败码
	}
}
