/*
 * Binds a list of Invest records to rows that show a duration icon, amount, rate, duration text,
 * repayment method and a round progress bar. Rows are recycled through a ViewHolder stored as the
 * view tag, so each layout is inflated and searched once. The data list is supplied by setData and
 * kept by reference.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.Invest;
import com.evnono.ui.R;
import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;
import com.evnono.widget.RoundProgressBar;

import java.util.List;

public class MyInvestingClaimsAdapter extends BaseAdapter {

	/**
	 * Null until setData is called; getCount and getItem treat null as an empty list.
	 */
	private List<Invest> data;

	Context context;

	public MyInvestingClaimsAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Returning 0 while data is null means getView is never asked for a row before setData.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null while data is null.
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id of their own, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// holder the view.
		ViewHolder holder = null;

		// Safe to cast without a null check, because getView is only called for positions below
		// getCount.
		final Invest invest = (Invest) getItem(position);

		// A new row is inflated only when the list view has no recycled row to offer; its
		// ViewHolder is stored as the tag for later reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_my_investing_list, null);
			holder = new ViewHolder();

			holder.durationIcon = (ImageView) convertView.findViewById(R.id.duration_icon);

			holder.investmentAmount = (TextView) convertView
					.findViewById(R.id.investment_amount);

			holder.interest = (TextView) convertView.findViewById(R.id.interest);

			holder.time = (TextView) convertView.findViewById(R.id.time);

			holder.repayType = (TextView) convertView
					.findViewById(R.id.repayType);

			holder.progressBar = (RoundProgressBar) convertView
					.findViewById(R.id.progressBar);

			convertView.setTag(holder);

		} else {
			// A recycled row already carries its ViewHolder, so the view lookups are skipped.
			holder = (ViewHolder) convertView.getTag();
		}

		// Duration icons
		if (invest.loanDuration < 1)
			holder.durationIcon.setImageResource(R.drawable.duration_icon_day);
		else if (invest.loanDuration <= 3)
			holder.durationIcon.setImageResource(R.drawable.duration_icon_1_3_month);
		else
			holder.durationIcon.setImageResource(R.drawable.duration_icon_6_12_month);

		// The amount is shown with two decimal places.
		holder.investmentAmount.setText(MoneyUtil.formatWithTwoDecimal(invest.investmentAmount));

		// The return rate is converted to percent text by CustomUtils.
		holder.interest.setText(CustomUtils.decimal2Percent(invest.returnRate));

        // The duration text comes from the same loanDuration that chose the icon above.
        holder.time.setText(CustomUtils.parseMonth(invest.loanDuration));

		holder.repayType.setText(invest.repaymentMethod);

		// With a maximum of 100, progressRate is read as a percentage; if it has a fraction, the
		// int cast drops it, so 45.8 shows as 45.
		holder.progressBar.setMax(100);

		holder.progressBar.setProgress((int) invest.progressRate);

		return convertView;
	}

	/**
	 * Stores the caller's list itself, so changes the caller makes later appear after
	 * notifyDataSetChanged.
	 */
	public void setData(List<Invest> data) {
		this.data = data;
	}

	/**
	 * Caches the row's child views so a recycled row needs no findViewById calls.
	 */
	public static class ViewHolder {
		ImageView durationIcon;
		TextView investmentAmount;
		TextView interest;
		TextView time;
		TextView repayType;
		RoundProgressBar progressBar;
	}

}
