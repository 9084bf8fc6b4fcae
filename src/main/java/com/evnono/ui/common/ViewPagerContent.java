package com.evnono.ui.common;

import android.view.View;

/**
 * 类说明：使用viewPager 内部的每个page对应得类
 */

public abstract class ViewPagerContent {

	/**
	 * isCreated is never set here; subclasses flip it in onCreate. The context is a BaseActivity
	 * so pages can use its toast, error and transfer helpers.
	 */
	protected View view;

	/**
	 * @Fields isCreated : 该page是否已经创建过了
	 */
	protected boolean isCreated = false;

	/**
	 * @Fields context : 该page所属的Activity
	 */
	protected BaseActivity context;

	/**
	 * 页面显示
	 */
	public abstract void onShow();

	/**
	 * 页面隐藏
	 */
	public abstract void onHidden();

	/**
	 * 页面创建
	 */
	public abstract void onCreate();

	public ViewPagerContent(BaseActivity context) {
		this.context = context;
	}

	/**
	 * @return isCreated the isCreated to get
	 */
	public boolean isCreated() {
		return isCreated;
	}

	/**
	 * @Name: getView
	 * @Description: 得到page对应的view
	 * @Return: View page对应得view
	 */
	public abstract View getView();
}
