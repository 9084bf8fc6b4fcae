/*
 * Renders one list row per claim in recovery. getView returns the base adapter's view whenever
 * that view is non-null. Otherwise it reuses or inflates a row with a ViewHolder kept in the
 * view's tag and fills it from the Claims item. The icon is chosen from loanDuration in the same
 * way as for bought claims: below 1, up to 3, or more. The repayment style code is turned into
 * display text by InvestRepayType.getString.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.Claims;
import com.evnono.model.InvestRepayType;
import com.evnono.ui.R;
import com.evnono.ui.common.ClaimsBaseAdapter;
import com.evnono.util.CustomUtils;

/**
 * 
 * 回收中的债权
 * 
 */
public class ClaimsRepayingAdapter extends ClaimsBaseAdapter{

	
	public ClaimsRepayingAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null view from ClaimsBaseAdapter wins and is returned unchanged.
		View baseView = super.getView(position, convertView, parent);
		if(null == baseView){
			ViewHolder viewHolder;
			Claims item = (Claims) getItem(position);
			
			// A recycled view is reused only when its tag holds this class's ViewHolder; any other
			// view is replaced by a fresh inflation.
			if(null != convertView && convertView.getTag() instanceof ViewHolder){
				viewHolder = (ViewHolder) convertView.getTag();
			}else{
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_claims_repaying, null);
				viewHolder = new ViewHolder();
				
				viewHolder.durationIcon = (ImageView) convertView.findViewById(R.id.duration_icon);
				// The borrow_name view shows item.name here.
				viewHolder.name = (TextView) convertView.findViewById(R.id.borrow_name);
				viewHolder.changeAccount = (TextView) convertView.findViewById(R.id.change_account);
				viewHolder.borrowApr = (TextView) convertView.findViewById(R.id.borrow_apr);
				viewHolder.recoverAccountYesAll = (TextView) convertView.findViewById(R.id.recover_account_yes_all);
				viewHolder.borrowStyle = (TextView) convertView.findViewById(R.id.borrow_style);
				viewHolder.waitTimes = (TextView) convertView.findViewById(R.id.wait_times);
				viewHolder.repayLastTime = (TextView) convertView.findViewById(R.id.repay_last_time);
				
				// Kept in the tag so recycled rows skip the findViewById lookups.
				convertView.setTag(viewHolder);
			}
			
			/*对图标类型进行选择*/
			if(item.loanDuration < 1)
				viewHolder.durationIcon.setImageResource(R.drawable.duration_icon_day);
			else if(item.loanDuration <= 3)
				viewHolder.durationIcon.setImageResource(R.drawable.duration_icon_1_3_month);
			else
				viewHolder.durationIcon.setImageResource(R.drawable.duration_icon_6_12_month);
			
			viewHolder.name.setText(item.name);
			// String.valueOf turns numbers into text, so setText shows the value itself and never
			// treats it as a resource id.
			viewHolder.changeAccount.setText(String.valueOf(item.changeAccount));
			viewHolder.borrowApr.setText(CustomUtils.decimal2Percent(item.borrowApr));
			viewHolder.recoverAccountYesAll.setText(String.valueOf(item.recoverAccountYesAll));
			// borrowStyle is a code; InvestRepayType maps it to the label shown.
			viewHolder.borrowStyle.setText(InvestRepayType.getString(item.borrowStyle));
			viewHolder.waitTimes.setText(String.valueOf(item.waitTimes));
			viewHolder.repayLastTime.setText(item.repayLastTime);
			return convertView;
		}else{
			return baseView;
		}
	}
	
	/**
	 * Static, so a holder keeps no adapter reference; one holder is bound per inflated row.
	 */
	public static class ViewHolder{
		ImageView durationIcon;
		TextView name;
		TextView changeAccount;
		TextView borrowApr;
		TextView recoverAccountYesAll;
		TextView borrowStyle;
		TextView waitTimes;
		TextView repayLastTime;
	}
}
