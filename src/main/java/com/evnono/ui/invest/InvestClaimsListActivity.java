/*
 * Hosts a two-page ViewPager: the invest list and the claims-transfer list, with a slider tab
 * strip kept in step with the pages. One MultiOnPageChangeListener passes each page change on to
 * both the adapter and the slider. The starting page comes from the launching Intent. A successful
 * login reloads only the claims page, and the buy dialog is built once and reused for every claims
 * item.
 */
package com.evnono.ui.invest;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.evnono.model.Claims;
import com.evnono.ui.R;
import com.evnono.ui.account.LoginActivity;
import com.evnono.ui.common.BaseActivity;
import com.evnono.ui.common.MultiOnPageChangeListener;
import com.evnono.ui.common.MyPagerAdapter;
import com.evnono.ui.common.ViewPagerContent;
import com.evnono.widget.TopNavigator;
import com.evnono.widget.ViewPagerSlider;

import java.util.ArrayList;
import java.util.List;

/**
 * 债权列表 、投资列表页
 */
public class InvestClaimsListActivity extends BaseActivity{
	public static final String EXTRA_CURRENT_INDEX = "extra_current_index";
	public TopNavigator topNav;
	private ViewPager viewPager;
	private ClaimsListPager claimsListPager;
	// 购买债权 dialog
	private BuyClaimsDialog buyClaimsDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invest_debt_list);

		topNav = (TopNavigator) findViewById(R.id.top_nav);
		topNav.setTitleDrawables(0, 0, R.drawable.arrow_top, 0);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
		// 当前页改变监听器
		MultiOnPageChangeListener listeners = new MultiOnPageChangeListener();
		viewPager.setOnPageChangeListener(listeners);

		List<ViewPagerContent> children = new ArrayList<ViewPagerContent>();
		children.add(new InvestListPager(this));
		claimsListPager = new ClaimsListPager(this);
		children.add(claimsListPager);

		MyPagerAdapter pagerAdapter = new MyPagerAdapter(children);
		viewPager.setAdapter(pagerAdapter);
		listeners.addOnPageChangeListener(pagerAdapter);

		ViewPagerSlider slider = (ViewPagerSlider)findViewById(R.id.slider);
		slider.setViewPager(viewPager);
		
		List<String> slideTexts = new ArrayList<String>();
		slideTexts.add("投资列表");
		slideTexts.add("债权转让");
		slider.setItems(slideTexts);
		listeners.addOnPageChangeListener(slider);

		// Moving the pager to the page it already shows reports no selection, so index 0 fires
		// onPageSelected by hand to let the listeners set up the first page. Any other index gets
		// its event from setCurrentItem.
		int current = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0);
		viewPager.setCurrentItem(current);
		if (current == 0) {
			listeners.onPageSelected(0);
		}
	}
	
	/**
	 * 显示选项卡
	 * @param index
	 */
	public void showTab(int index) {
		viewPager.setCurrentItem(index);
	}
	
	@Override
	public void onBackPressed() {
		// Back on a tab root uses the press-twice-to-exit rule.
		onExitApplication();
	}

	@Override
	protected void onLoginActivityResult(int resultCode) {
		// Only RESULT_CODE_OK reloads; every other result leaves the claims list as it was.
		switch (resultCode) {
		case LoginActivity.RESULT_CODE_OK: // 登录成功，重新加载债权列表
			claimsListPager.loadData();
			break;
		}
	}

	/**
	 * 显示 买入债权对话框
	 * @param claims
	 */
	public void popBuyClaimsDialog(Claims claims) {
		// The dialog is created on first use and kept for later calls; each call shows it and then
		// loads the given claims into it.
		if (buyClaimsDialog == null) {
			buyClaimsDialog = new BuyClaimsDialog(this);
		}
		buyClaimsDialog.show();
		buyClaimsDialog.showItem(claims);
	}
}
