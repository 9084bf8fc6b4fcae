/*
 * Hosts a two-page claims pager, with successfully bought claims at index 0 and claims in recovery
 * at index 1, and a matching slider. A single MultiOnPageChangeListener forwards page changes to
 * the adapter and the slider. The intent extra picks the first page. topNav is public because
 * ClaimsBoughtPager reads it to show and hide its loading spinner.
 */
package com.evnono.ui.account;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.ui.common.MultiOnPageChangeListener;
import com.evnono.ui.common.MyPagerAdapter;
import com.evnono.ui.common.ViewPagerContent;
import com.evnono.widget.TopNavigator;
import com.evnono.widget.ViewPagerSlider;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 债权购买
 * 
 */
public class ClaimsBuyActivity extends BaseActivity{

	/**
	 * Index of the bought page; the recovering page is index 1, by the order the pages are added.
	 */
	public static final int VIEWPAGER_BUY = 0;
	
	/**
	 * When this extra is absent, page 0 is shown.
	 */
	public static final String EXTRA_CURRENT_INDEX = "extra_current_index";
	
	public TopNavigator topNav;
	
	private ViewPager viewPager;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invest_debt_list);
		topNav = (TopNavigator)findViewById(R.id.top_nav);
		topNav.setTitle("债权购买");
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		MultiOnPageChangeListener multiOnPageChangeListener = new MultiOnPageChangeListener();
		viewPager.setOnPageChangeListener(multiOnPageChangeListener);
		
		List<ViewPagerContent> children = new ArrayList<ViewPagerContent>();
		// Add order sets page indexes and must match the labels added below.
		ClaimsBoughtPager claimsBoughtPager = new ClaimsBoughtPager(this);
		ClaimsRepayingPager claimsRepayingPager = new ClaimsRepayingPager(this);
		children.add(claimsBoughtPager);
		children.add(claimsRepayingPager);
		
		MyPagerAdapter myPagerAdapter = new MyPagerAdapter(children);
		
		viewPager.setAdapter(myPagerAdapter);
		/*Viewpager page切换监听*/
		multiOnPageChangeListener.addOnPageChangeListener(myPagerAdapter);
		
		ViewPagerSlider viewPagerSlider = (ViewPagerSlider)findViewById(R.id.slider);
		viewPagerSlider.setViewPager(viewPager);
		
		List<String> indicators = new ArrayList<String>();
		indicators.add("成功购买");
		indicators.add("回收中");
		viewPagerSlider.setItems(indicators);
		
		/*监听切换*/
		multiOnPageChangeListener.addOnPageChangeListener(viewPagerSlider);

		/*加载默认Pager*/
		int page = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0);
		// A ViewPager at page 0 does not report selecting page 0 again, so onPageSelected(0) is
		// called by hand below.
		viewPager.setCurrentItem(page);
		if(0 == page)
			multiOnPageChangeListener.onPageSelected(0);
	}
}
