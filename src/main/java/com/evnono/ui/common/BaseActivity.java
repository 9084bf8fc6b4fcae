/*
 * Serves as the common base for the app's screens. Each instance registers in ActivityStack on
 * creation, and the double-press exit uses that stack to close them all. onStop and onResume form
 * a gesture lock: leaving for another app sets a shared flag and a timestamp, and the next resume
 * of a screen not in the exempt set opens GestureCheckActivity with request code 5 once the lock
 * time has passed. Results for request 1 (login) and 5 (gesture) return through onActivityResult,
 * and a failed gesture check leads to login. The class also supplies Handler-based toasts, server
 * error code handling, cached view lookups and the transfer helpers that start screens.
 */
package com.evnono.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.evnono.model.AccountInfo;
import com.evnono.ui.MainActivity;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.StartActivity;
import com.evnono.ui.account.LoginActivity;
import com.evnono.ui.account.TradePasswordActivity;
import com.evnono.ui.gesture.GestureChangeActivity;
import com.evnono.ui.gesture.GestureCheckActivity;
import com.evnono.ui.gesture.GestureOffActivity;
import com.evnono.util.ActivityStack;
import com.evnono.util.ImageViewUtil;
import com.evnono.util.SysUtils;
import com.evnono.widget.TopNavigator;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BaseActivity extends Activity {

	protected static final int APP_STATE_FRONT = 2;
	protected static final int APP_STATE_MID = 3;
	protected static final int APP_STATE_START = 1;
	protected static final int APP_STATE_BACK = 4;
	/**
	 * The field is static, so every screen shares one value, which starts at APP_STATE_START.
	 */
	protected static int appState = APP_STATE_START;
	
	/**
	 * Matched by exact class through getClass, so a subclass of one of these screens is still
	 * checked.
	 */
	private static final Set<Class> ignoreGestureActivities = new HashSet<Class>() {{
		add(StartActivity.class);
		add(GestureChangeActivity.class);
		add(GestureOffActivity.class);
		add(GestureCheckActivity.class);
	}};
	
	/**
	 * Messages for error(int, boolean); codes 1 and 2 also trigger navigation there.
	 */
	private static final Map<Integer, String> errorCode = new HashMap<Integer, String>() {{
		put(1, "登录过期，需重新登录 ");
		put(2, "请先设置交易密码");
		put(3, "请先激活邮箱");
		put(4, "很抱歉，天标不允许转让");
		put(5, "很抱歉，一月标要满标7天后才允许转让");
		put(6, "很抱歉，多月标要满标1个月后才允许转让");
		put(7, "操作失败，请跟管理员联系");
		put(8, "您的操作有误，请不要乱操作");
		put(9, "转让金额必须是数字");
		put(10, "转让金额不能小于0");
		put(11, "转让信息发布成功");
		put(12, "此信息已经转让，请等待管理员审核");
		put(13, "支付密码不正确");
		put(14, "转让金额不能大于待收金额");
		put(15, "债权转让撤销成功");
		put(16, "债权转让成功，请等待管理员审核");
		put(17, "债权转让撤销失败，请不要乱操作");
		put(18, "不能购买自己的债权");
		put(19, "你的可用金额不足");
		put(20, "债权购买失败");
		put(21, "债权购买成功");
		put(22, "获取所在地失败");
		put(23, "请选择您的称谓");
		put(24, "请填写姓名");
		put(25, "姓名填写不正确");
		put(26, "请填写手机号码");
		put(27, "手机号码填写不正确");
		put(28, "请选择职业类型");
		put(29, "请填写借款金额");
		put(30, "请填写借款金额范围10000-99999999");
		put(31, "插入数据有错误，请检查");
		put(32, "提交成功");
		put(33, "抱歉，债权转让申请失败");
	}};

	protected static final int DIALOG_WAIT = 900;

	protected View.OnClickListener backBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
		
	};
	
	protected TopNavigator topNav;

	private long mExitTime;

	private View noRecordsView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the subclass calls setContentView, so subclasses call
		// super.onCreate first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActivityStack.getInstance().add(this);
	}
	
    @Override
    protected void onStop() {
    	super.onStop();
		// Only arms the check when another app's package is in front; moving between this app's
		// own screens does not.
		if (!this.getPackageName().equals(SysUtils.getTopActivityPackageName(this))) {
			MyApplication.getInstance().shouldCheckGesture = true;
			AccountInfo.getInstance().backgroundTimestamp = System.currentTimeMillis();
		}
    }


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (!ignoreGestureActivities.contains(this.getClass())) {
			if (MyApplication.getInstance().shouldCheckGesture) {
				// The flag is cleared on the first eligible resume even when no gesture is set or
				// the time has not passed, so one trip to the background gives at most one check.
				// Example: lockTime 60000 and 90000 ms away gives deltaTime 90000 ≥ 60000, so the
				// check opens.
				MyApplication.getInstance().shouldCheckGesture = false;
				if (AccountInfo.getInstance().gesture != null) {
					long deltaTime = System.currentTimeMillis() - AccountInfo.getInstance().backgroundTimestamp;
					if (deltaTime >= AccountInfo.getInstance().lockTime) {
						transferForResult(GestureCheckActivity.class, 5);
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			onLoginActivityResult(resultCode);
			break;
		case 5:
			onGestureCheckActivity(resultCode);
			break;
		}
	}

	protected void onLoginActivityResult(int resultCode) {
		switch (resultCode) {
		// A cancelled login selects the home tab and returns to the existing MainActivity,
		// clearing the screens above it and finishing this one.
		case LoginActivity.RESULT_CODE_CANCEL:
				MyApplication.getInstance().mainActivity.check(R.id.btn_home);
				transfer(MainActivity.class, true, true);
			break;
		}
	}
	
	private void onGestureCheckActivity(int resultCode) {
		switch (resultCode) {
		// RESULT_CODE_VIOLATION from the gesture check sends the user to login, whose result
		// comes back as request 1.
		case GestureCheckActivity.RESULT_CODE_VIOLATION:
			transferForResult(LoginActivity.class, 1);
			break;
		}
		
	}
	
	protected void showMain() {
		View mainView = getMainView();
		showMain(mainView);
	}
	
	protected void showMain(View mainView) {
		// Either view may be null when the layout lacks that id, and a null one is left alone.
		View loadingView = getLoadingView();
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		if (mainView != null) {
			mainView.setVisibility(View.VISIBLE);
		}
	}

	private View loadingView;
	/**
	 * Looked up on first use and then cached for the activity's life.
	 */
	protected View getLoadingView() {
		if (loadingView == null) {
			loadingView = findViewById(R.id.loading);
		}
		return loadingView;
	}

	private View mainView;
	protected View getMainView() {
		if (mainView == null) {
			mainView = findViewById(R.id.main);
		}
		return mainView;
	}
	
	public View getNoRecordsView() {
		if (noRecordsView == null) {
			noRecordsView = findViewById(R.id.textview_no_record);
		}
		return noRecordsView;
	}
	
	
	/**
	 * Not cached, and it searches inside the given view, such as a page, rather than the
	 * activity's layout.
	 */
	public View getNoRecordsView(View view) {
		return view.findViewById(R.id.textview_no_record);
	}
	
	public void onExitApplication() {
		// mExitTime starts at 0, so the first press always shows the hint. A second press within
		// 3000 ms saves the image cache and closes every registered activity. A press after, say,
		// 3500 ms only shows the hint again and restarts the window.
		if (System.currentTimeMillis() - mExitTime > 3000) {
			Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		}else {
			ImageViewUtil.IMAGE_CACHE.saveDataToDb(this, "imagecache");
			
			ActivityStack.getInstance().killAll();
		}
	}
	
	/**
	 * A Handler built without a Looper binds to the thread that initialises this class. Toasts use
	 * the application context, so they do not depend on this activity.
	 */
	protected static Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String text = (String)msg.obj;
			Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Can be called from background threads, because the text is shown on the handler's thread
	 * rather than the caller's.
	 */
	public void toast(String message) {
		Message msg = new Message();
		msg.obj = message;
		toastHandler.sendMessage(msg);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_WAIT:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("请销候...");
			// Cancelable, so the back key dismisses the wait dialog.
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	public static void collapseSoftInputMethod(Context context, View v) {
		if (v != null) {
		    // A null view is ignored; otherwise the keyboard is hidden for that view's window.
		    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Clears the stored account, then opens login with request code 1 so that its result reaches
	 * onLoginActivityResult.
	 */
	public void tokenInvalid() {
		toast(getResources().getString(R.string.err_invalid_token));
		removeProfile();
		transferForResult(LoginActivity.class, 1);
	}
	
	protected void removeProfile() {
		AccountInfo.getInstance().clear();
	}


	/**
	 * 处理返回的错误编码
	 * @param code
	 */
	public void error(int code) {
		// Uses a smaller code set separate from errorCode: 1 is a server error, 2 an invalid
		// token, 100 no network, and anything else a generic message.
		switch (code) {
		case 1:
			toast("服务器内部错误");
			break;
		case 2:
			tokenInvalid();
			break;
		case 100:
			toast("网络不可用");
			break;
		default:
			toast("错误");
			break;
		}
	}
	
	
	
	public void error(int code, boolean uniform) {
		// The message is shown first, then any navigation follows. Example: code 2 shows the trade
		// password prompt and opens TradePasswordActivity, while code 99 only shows the
		// unknown-error text.
		if (errorCode.containsKey(code)) {
			toast(errorCode.get(code));
		} else {
			toast("未知错误");
		}
		switch (code) {
		case 1:
			tokenInvalid();
			break;
		case 2:
			transfer(TradePasswordActivity.class);
			break;
		}
	}
	
	public void transfer(Class<? extends Activity> clazz) {
		transfer(clazz, false);
	}
	
	public void transfer(Class<? extends Activity> clazz, Intent intent) {
		transfer(clazz, false, false, intent);
	}
	
	public void transfer(Class<? extends Activity> clazz, boolean finish) {
		transfer(clazz, finish, false);
	}
	
	public void transfer(Class<? extends Activity> clazz, boolean finish, boolean clear) {
		transfer(clazz, finish, clear, null);
	}
	
	public void transfer(Class<? extends Activity> clazz, boolean finish, boolean clear, Intent intent) {
		// A supplied intent keeps its own target; clazz is used only to build a new intent when
		// none is given.
		if (intent == null) {
			intent = new Intent(this, clazz);
		}
		if (clear) {
			// CLEAR_TOP with SINGLE_TOP returns to an existing instance of the target and drops
			// the screens above it, instead of creating another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		startActivity(intent);
		// Finishing after startActivity closes the calling screen once the target has been
		// started.
		if (finish) {
			finish();
		}
	}
	
	public void transferForResult(Class<? extends Activity> clazz, int requestCode) {
		Intent intent = new Intent(this, clazz);
		startActivityForResult(intent, requestCode);
	}
	
	protected boolean needGestureCheck() {
		// This is the same test onResume uses before it opens the gesture check.
		return AccountInfo.getInstance().gesture != null;
	}
}
