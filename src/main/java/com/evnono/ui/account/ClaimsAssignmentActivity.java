/*
 * Hosts a three-page claims pager (negotiable, negotiating, negotiated) under a top navigator and
 * a slider indicator. It also lets the pages open the transfer and cancel dialogs and refresh the
 * first two lists. onCreate builds the pages and routes page changes through one
 * MultiOnPageChangeListener to both the adapter and the slider. It then opens the page named by
 * the intent extra. Both dialogs are built on first use and reused after that.
 */
package com.evnono.ui.account;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.evnono.model.Claims;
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
 * 债权转让
 * 
 */
public class ClaimsAssignmentActivity extends BaseActivity{

	/**
	 * Page indexes follow the order in which onCreate adds the pages to the adapter. Index 2 is
	 * the negotiated page.
	 */
	public static final int VIEWPAGER_NEGOTIABLE = 0;
	public static final int VIEWPAGER_NEGOTIATING = 1;
	
	/**
	 * Intent extra read in onCreate to choose the first page; when it is absent, page 0 is used.
	 */
	public static final String EXTRA_CURRENT_INDEX = "extra_current_index";
	
	public TopNavigator topNav;
	
	private ViewPager viewPager;
	
	/**
	 * Held as fields so refreshNegotiable and refreshNegotiating can reach the pages; they are
	 * null until onCreate runs.
	 */
	NegotiableClaimsPager negotiableClaimsPager;
	NegotiatingClaimsPager negotiatingClaimsPager;
	NegotiatedClaimsPager negotiatedClaimsPager;
	
	/*弹层*/
	TransferClaimsDialog transferClaimsDialog;
	/**
	 * Null until the matching pop method first runs; later calls reuse the same instance.
	 */
	TransferCancelDialog transferCancelDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invest_debt_list);
		topNav = (TopNavigator)findViewById(R.id.top_nav);
		topNav.setTitle("债权转让");
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		MultiOnPageChangeListener multiOnPageChangeListener = new MultiOnPageChangeListener();
		// A ViewPager keeps only one listener set this way, so the multi-listener fans each event
		// out to the adapter and the slider added below.
		viewPager.setOnPageChangeListener(multiOnPageChangeListener);
		
		List<ViewPagerContent> children = new ArrayList<ViewPagerContent>();
		negotiableClaimsPager = new NegotiableClaimsPager(this);
		negotiatingClaimsPager = new NegotiatingClaimsPager(this);
		negotiatedClaimsPager = new NegotiatedClaimsPager(this);
		children.add(negotiableClaimsPager);
		children.add(negotiatingClaimsPager);
		children.add(negotiatedClaimsPager);
		// List order fixes each page's index and must match the indicator labels added below.
		MyPagerAdapter myPagerAdapter = new MyPagerAdapter(children);
		
		viewPager.setAdapter(myPagerAdapter);
		/*Viewpager page切换监听*/
		multiOnPageChangeListener.addOnPageChangeListener(myPagerAdapter);
		
		ViewPagerSlider viewPagerSlider = (ViewPagerSlider)findViewById(R.id.slider);
		viewPagerSlider.setViewPager(viewPager);
		
		List<String> indicators = new ArrayList<String>();
		indicators.add("可转让");
		indicators.add("正在转让");
		indicators.add("成功转让");
		viewPagerSlider.setItems(indicators);
		
		/*监听切换*/
		multiOnPageChangeListener.addOnPageChangeListener(viewPagerSlider);
		
		/*加载默认Pager*/
		int page = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0);
		// Selecting page 0 on a fresh ViewPager already at 0 does not report a selection, so the
		// listeners are told by hand below.
		viewPager.setCurrentItem(page);
		if(0 == page)
			multiOnPageChangeListener.onPageSelected(0);
	}
	
	
	/**
	 * The ViewPager clamps out-of-range positions to its first or last page.
	 */
	public void setCurrentViewPager(int position){
		viewPager.setCurrentItem(position);
	}
	
	/**
	 * 
	 * 弹出债权转让框
	 * 
	 * @param claims
	 */
	public void popTransferClaimsDialog(Claims claims) {
		/*弹出欲转让债权弹框*/
		if(null == transferClaimsDialog)
			transferClaimsDialog = new TransferClaimsDialog(this);
		// Each call passes the new claim to the same dialog instance.
		transferClaimsDialog.show();
		transferClaimsDialog.showItem(claims);
	}
	
	/**
	 * 
	 * 弹出取消转让框
	 * 
	 * @param claims
	 */
	public void popTransferCancelDialog(Claims claims) {
		/*弹出取消债权转让弹框*/
		if(null == transferCancelDialog)
			transferCancelDialog = new TransferCancelDialog(this);
		transferCancelDialog.show();
		transferCancelDialog.showItem(claims);
	}
	
	
	/**
	 * Must not run before onCreate, because the page fields are still null then.
	 */
	public void refreshNegotiable(){
		/*刷新可转让的Pager*/
		negotiableClaimsPager.onRefresh();
	}
	
	public void refreshNegotiating(){
		/*刷新正在转让的Pager*/
		negotiatingClaimsPager.onRefresh();
	}
}
