/*
 * Renders one list row per bought claim. getView first lets ClaimsBaseAdapter supply a view and
 * returns it unchanged when it does. Otherwise it reuses or inflates a row, caching a ViewHolder
 * in the view's tag, and fills the row from the Claims item. The duration icon depends on
 * loanDuration: 0 gives the day icon, 2 or 3 gives the 1–3 month icon, and 4 or more gives the
 * 6–12 month icon.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.Claims;
import com.evnono.ui.R;
import com.evnono.ui.common.ClaimsBaseAdapter;
import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;
import com.evnono.util.TimeUtils;

/**
 * 
 * 成功购买的债权
 * 
 */
public class ClaimsBoughtAdapter extends ClaimsBaseAdapter{

	
	/**
	 * The context is kept by the base adapter and used below to inflate rows.
	 */
	public ClaimsBoughtAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null result from the base adapter takes priority and is returned as is.
		View baseView = super.getView(position, convertView, parent);
		if(null == baseView){
			ViewHolder viewHolder;
			Claims item = (Claims) getItem(position);
			
			// A recycled view is reused only if its tag is this ViewHolder; any other view, such
			// as one the base adapter built, is replaced by a fresh inflation.
			if(null != convertView && convertView.getTag() instanceof ViewHolder){
				viewHolder = (ViewHolder) convertView.getTag();
			}else{
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_claims_buy, null);
				viewHolder = new ViewHolder();
				
				viewHolder.durationIcon = (ImageView) convertView.findViewById(R.id.duration_icon);
				viewHolder.borrowName = (TextView) convertView.findViewById(R.id.borrow_name);
				viewHolder.recoverAccountAll = (TextView) convertView.findViewById(R.id.recover_account_all);
				viewHolder.account = (TextView) convertView.findViewById(R.id.account);
				viewHolder.username = (TextView) convertView.findViewById(R.id.username);
				viewHolder.borrowApr = (TextView) convertView.findViewById(R.id.borrow_apr);
				viewHolder.norepayNumBorrowPeriod = (TextView) convertView.findViewById(R.id.norepay_num_borrow_period);
				viewHolder.repayLastTime = (TextView) convertView.findViewById(R.id.repay_last_time);
				viewHolder.buyTime = (TextView) convertView.findViewById(R.id.buy_time);
				
				// Storing the holder in the tag lets later recycles skip the findViewById lookups.
				convertView.setTag(viewHolder);
			}
			
			/*对图标类型进行选择*/
			if(item.loanDuration < 1)
				viewHolder.durationIcon.setImageResource(R.drawable.duration_icon_day);
			else if(item.loanDuration <= 3)
				viewHolder.durationIcon.setImageResource(R.drawable.duration_icon_1_3_month);
			else
				viewHolder.durationIcon.setImageResource(R.drawable.duration_icon_6_12_month);
			
			viewHolder.borrowName.setText(item.borrowName);
			// String.valueOf shows the value as plain text, while account below goes through
			// two-decimal money formatting.
			viewHolder.recoverAccountAll.setText(String.valueOf(item.recoverAccountAll));
			viewHolder.account.setText(MoneyUtil.formatWithTwoDecimal(item.account));
			viewHolder.username.setText(item.username);
			// The rate is turned into percent text by CustomUtils.decimal2Percent.
			viewHolder.borrowApr.setText(CustomUtils.decimal2Percent(item.borrowApr));
			viewHolder.norepayNumBorrowPeriod.setText(item.norepayNumBorrowPeriod);
			viewHolder.repayLastTime.setText(item.repayLastTime);
			
			// An exception from formatting buyTime is caught so the row still renders. buyTime's
			// text is then cleared.
			try{
				viewHolder.buyTime.setText(TimeUtils.getYMDHM(item.buyTime));
			}catch(Exception e){
				viewHolder.buyTime.setText("");
			}
			
			return convertView;
		}else{
			return baseView;
		}
	}
	
	/**
	 * Static, so a holder keeps no reference to the adapter; its fields are bound once per
	 * inflated row.
	 */
	public static class ViewHolder{
		ImageView durationIcon;
		TextView borrowName;
		TextView recoverAccountAll;
		TextView account;
		TextView username;
		TextView borrowApr;
		TextView norepayNumBorrowPeriod;
		TextView repayLastTime;
		TextView buyTime;
	}
}
