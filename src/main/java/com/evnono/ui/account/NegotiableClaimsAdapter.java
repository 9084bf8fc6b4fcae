/*
 * Renders the rows of claims that can be transferred, each with a transfer button that opens a
 * dialog in ClaimsAssignmentActivity. getView first defers to ClaimsBaseAdapter and only builds a
 * claim row when the base class returns no view. Claim rows are recycled through a ViewHolder
 * stored as the view tag, and every field and the click listener are rebound on each call, so
 * recycled rows show the current claim.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.Claims;
import com.evnono.ui.R;
import com.evnono.ui.common.ClaimsBaseAdapter;
import com.evnono.util.MoneyUtil;

public class NegotiableClaimsAdapter extends ClaimsBaseAdapter {

	public NegotiableClaimsAdapter(Context context) {
		super(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A non-null result from ClaimsBaseAdapter is returned unchanged; only when it returns
		// null is the row built here.
		View view = super.getView(position, convertView, parent);

		if (view != null) {
			return view;
		}

		// holder the view.
		ViewHolder holder;

		// getItem comes from ClaimsBaseAdapter; the result must be a Claims for this row.
		final Claims claims = (Claims) getItem(position);

		// A recycled row is reused only when its tag is this class's ViewHolder; a row tagged with
		// anything else is replaced by a fresh inflation.
		if (convertView != null
				&& convertView.getTag() instanceof ViewHolder) { // recycle the
																	// convert
																	// view.

			holder = (ViewHolder) convertView.getTag();

		} else {

			// The claim row layout is inflated without a parent, and its ViewHolder is attached
			// below.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_negotiable_claims,	null);

			holder = new ViewHolder();

			holder.durationIcon = (ImageView) convertView
					.findViewById(R.id.duration_icon);

			holder.borrowName = (TextView) convertView
					.findViewById(R.id.borrow_name);

			holder.transferButton = (Button) convertView
					.findViewById(R.id.transfer_btn);

			holder.account = (TextView) convertView.findViewById(R.id.account);

			holder.recoverAccountAll = (TextView) convertView
					.findViewById(R.id.recover_account_all);

			holder.recoverAccountYes = (TextView) convertView
					.findViewById(R.id.recover_account_yes);

			holder.recoverAccountWait = (TextView) convertView
					.findViewById(R.id.recover_account_wait);

			holder.norepayNumBorrowPeriod = (TextView) convertView
					.findViewById(R.id.norepay_num_borrow_period);

			holder.recoverAccountInterestWait = (TextView) convertView
					.findViewById(R.id.recover_account_interest_wait);

			// Storing the holder lets the instanceof check above recognise this row when it comes
			// back for reuse.
			convertView.setTag(holder);

		}

		// Duration icons
        if (claims.loanDuration < 1)
            holder.durationIcon.setImageResource(R.drawable.duration_icon_day);
        else if (claims.loanDuration <= 3)
            holder.durationIcon.setImageResource(R.drawable.duration_icon_1_3_month);
        else
            holder.durationIcon.setImageResource(R.drawable.duration_icon_6_12_month);

		// Every field is set on each call, because a recycled row still shows the previous claim's
		// values.
		holder.borrowName.setText(claims.borrowName);

		// The claim amount is shown with two decimal places; the recovered and pending totals
		// below are shown with String.valueOf, without that formatting.
		holder.account
				.setText(MoneyUtil.formatWithTwoDecimal(claims.account));

		holder.recoverAccountAll.setText(String
				.valueOf(claims.recoverAccountAll));

		holder.recoverAccountYes.setText(String
				.valueOf(claims.recoverAccountYes));

		holder.recoverAccountWait.setText(String
				.valueOf(claims.recoverAccountWait));

		holder.norepayNumBorrowPeriod
				.setText(claims.norepayNumBorrowPeriod);

		holder.recoverAccountInterestWait.setText(String
				.valueOf(claims.recoverAccountInterestWait));

		// A new listener is attached on each bind so the button always refers to the claim now in
		// this row. The context cast requires the adapter to be built with a
		// ClaimsAssignmentActivity; any other context throws ClassCastException when the button is
		// tapped.
		holder.transferButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ClaimsAssignmentActivity)context).popTransferClaimsDialog(claims);
			}
		});

		return convertView;
	}

	/**
	 * Holds a claim row's child views; the instanceof check in getView uses this type to tell
	 * claim rows apart from other recycled views.
	 */
	public static class ViewHolder {
		ImageView durationIcon;
		TextView borrowName;

		TextView account;

		TextView recoverAccountAll;
		TextView recoverAccountYes;
		TextView recoverAccountWait;

		TextView norepayNumBorrowPeriod;

		TextView recoverAccountInterestWait;

		Button transferButton;
	}

}
