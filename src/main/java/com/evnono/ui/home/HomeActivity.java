/*
 * Builds the home screen: an advertisement gallery with page dots, total turnover and revenue
 * figures, and buttons that switch tabs or open BiddingActivity. onCreate first renders any home
 * JSON saved by JsonFileCacheUtil, then starts DataAsyncTask. A good response is written to that
 * cache and passed to processData, which fills the gallery and the two figures and calls showMain.
 * Pull-to-refresh starts the same task again. While a request runs, the progress bar takes the
 * place of the account icon.
 */
package com.evnono.ui.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.evnono.service.DataService;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.util.JsonFileCacheUtil;
import com.evnono.util.MoneyUtil;
import com.evnono.util.SysUtils;
import com.evnono.widget.MyGalleryAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "HomeActivity";
	private ProgressBar progressBar;
	private ImageView accountImageView;
	private TextView allBargainAmountTextView, allEarnTextView,
			allBargainUnitTextView, allEarnUnitTextView;

	private static final int PAGE_FOCUSED_IMAGE_ID = R.drawable.page_indicator_focused;
	private static final int PAGE_UNFOCUSED_IMAGE_ID = R.drawable.page_indicator_unfocused;

	// advertisement
	private List<ImageView> imageIndicatorImageViews;

	private LinearLayout imageIndicatorLinearLayout;

	/**
	 * The gallery height is this fraction of the screen width, so a screen 1080 pixels wide gives
	 * a 1080 by 540 gallery.
	 */
	private static final float GALLERY_RATE = 0.5F;
	private Gallery gallery;
	private MyGalleryAdapter galleryAdapter;
	private int galleryWidth, galleryHeight;

	/**
	 * Index of the dot currently shown as focused; updateImageIndicatorImageViews unfocuses it
	 * before it moves the focus.
	 */
	private int curAdvImageIndex;

	PullToRefreshScrollView mPullRefreshScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		accountImageView = (ImageView) findViewById(R.id.imageview_account);
		accountImageView.setOnClickListener(this);

		initGallerySize();

		allBargainAmountTextView = (TextView) findViewById(R.id.all_bargain);
		allBargainUnitTextView = (TextView) findViewById(R.id.all_bargain_unit);
		allEarnTextView = (TextView) findViewById(R.id.all_earn);
		allEarnUnitTextView = (TextView) findViewById(R.id.all_earn_unit);

		findViewById(R.id.bidding).setOnClickListener(this);

		findViewById(R.id.invest_btn).setOnClickListener(this);
		findViewById(R.id.to_invest_list).setOnClickListener(this);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.main);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						new DataAsyncTask().execute();
					}
				});

		// Cached data is shown at once, so the screen has content before the network answer
		// arrives; the fresh fetch then overwrites it.
		JSONObject cachedData = JsonFileCacheUtil.get(this, DataService.HOME);
		if (cachedData != null) {
			processData(cachedData);
		}
		new DataAsyncTask().execute();
	}

	private void initGallerySize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		galleryWidth = dm.widthPixels;
		galleryHeight = (int) (GALLERY_RATE * dm.widthPixels);

		// Gallery
		gallery = (Gallery) findViewById(R.id.gallery);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(galleryWidth,
				galleryHeight);
		gallery.setLayoutParams(params);

		galleryAdapter = new MyGalleryAdapter(this, gallery);
		galleryAdapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
		gallery.setAdapter(galleryAdapter);

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// With a single image the dot row is hidden, so only galleries with several images
				// update it.
				if (galleryAdapter.getCount() > 1) {
					updateImageIndicatorImageViews(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		imageIndicatorLinearLayout = (LinearLayout) findViewById(R.id.ll_page_indicator);
	}

	private void setGalleryImageUrls(List<String> urls) {
		galleryAdapter.setData(urls);
		galleryAdapter.notifyDataSetChanged();

		// The index is reset before initPageIndicator builds fresh dots that are all unfocused, so
		// the update below focuses dot 0 of the new list.
		curAdvImageIndex = 0;
		if (urls.size() > 1) {
			imageIndicatorLinearLayout.setVisibility(View.VISIBLE);
			initPageIndicator(urls.size());
			updateImageIndicatorImageViews(curAdvImageIndex);
		} else {
			imageIndicatorLinearLayout.setVisibility(View.GONE);
		}
	}

	private void updateImageIndicatorImageViews(int index) {
		// Out-of-range positions, and calls made before any dots exist, are ignored instead of
		// throwing.
		if (imageIndicatorImageViews == null || index < 0
				|| index >= imageIndicatorImageViews.size()) {
			return;
		}
		imageIndicatorImageViews.get(curAdvImageIndex).setImageResource(
				PAGE_UNFOCUSED_IMAGE_ID);
		imageIndicatorImageViews.get(index).setImageResource(
				PAGE_FOCUSED_IMAGE_ID);
		curAdvImageIndex = index;
	}

	/**
	 * The dots are rebuilt from scratch each time, so a new ad count never leaves extra dots
	 * behind.
	 */
	private void initPageIndicator(int count) {
		imageIndicatorLinearLayout.removeAllViews();
		imageIndicatorImageViews = new ArrayList<ImageView>();
		for (int i = 0; i < count; i++) {
			ImageView iv = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// 5 dp is converted to pixels so the dot spacing looks the same across screen
			// densities.
			int margin = SysUtils.dip2px(this, 5f);
			params.setMargins(margin, 0, margin, 0);
			iv.setLayoutParams(params);
			iv.setAdjustViewBounds(true);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(PAGE_UNFOCUSED_IMAGE_ID);
			imageIndicatorImageViews.add(iv);
			imageIndicatorLinearLayout.addView(iv);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageview_account:
			// The account and invest buttons switch the main activity's tab instead of starting a
			// new activity.
			MyApplication.getInstance().mainActivity
					.check(R.id.btn_account);
			break;

		case R.id.bidding:
			transfer(BiddingActivity.class);
			break;

		case R.id.invest_btn:
		case R.id.to_invest_list:
			MyApplication.getInstance().mainActivity
					.check(R.id.btn_investment);
			break;
		default:
			break;
		}

	}

	private class DataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			return DataService.getData(DataService.HOME, null);
		}

		protected void onPostExecute(JSONObject res) {
			try {
				if (res == null) {
					error(1);
				} else if (res.getBoolean("has_error")) {
					error(res.getInt("error_code"));
				} else {
					// The response is cached before it is shown. A failed write only shows a
					// toast, and the data still displays.
					if (!JsonFileCacheUtil.put(HomeActivity.this,
							DataService.HOME, res)) {
						toast("缓存失败");
					}
					processData(res);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// Both the loading state and the pull-to-refresh header are reset on every outcome,
			// including the first load, which no pull started.
			hideLoading();
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(res);
		}

		protected void onCancelled() {
			hideLoading();
			mPullRefreshScrollView.onRefreshComplete();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			showLoading();
			super.onPreExecute();
		}
	}

	private void processData(JSONObject data) {
		try {
			// If any advertisement lacks image_url, the whole gallery update is skipped. The
			// totals below are still filled, since each section has its own try.
			JSONArray ads = data.getJSONArray("advertisements");
			List<String> imgUrls = new ArrayList<String>();
			for (int i = 0; i < ads.length(); i++) {
				imgUrls.add(ads.getJSONObject(i).getString("image_url"));
			}
			setGalleryImageUrls(imgUrls);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			double value = data.getDouble("total_turnover");
			// formatForResult splits the amount into a number and a unit; they go into separate
			// views, with the number shown to two decimals.
			MoneyUtil.FormatResult result = MoneyUtil.formatForResult(value);
			allBargainAmountTextView.setText(MoneyUtil
					.formatWithTwoDecimal(result.number));
			allBargainUnitTextView.setText(result.unit);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			double value = data.getDouble("total_revenue");
			MoneyUtil.FormatResult result = MoneyUtil.formatForResult(value);
			allEarnTextView.setText(MoneyUtil
					.formatWithTwoDecimal(result.number));
			allEarnUnitTextView.setText(result.unit);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showMain();
	}

	/**
	 * The progress bar takes the account icon's place while loading, and hideLoading swaps them
	 * back.
	 */
	private void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
		accountImageView.setVisibility(View.GONE);
	}

	private void hideLoading() {
		progressBar.setVisibility(View.GONE);
		accountImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Back on this screen exits the app through onExitApplication instead of just finishing this
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		onExitApplication();
	}

}
