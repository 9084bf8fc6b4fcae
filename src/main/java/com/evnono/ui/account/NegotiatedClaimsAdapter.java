/*
 * Builds list rows for claims through a view holder, filling in each claim's name, amounts, rate,
 * period, buyer and buy date. Rows supplied by the base adapter are returned unchanged. Otherwise
 * a recycled row is reused when its tag is this adapter's ViewHolder, and a new row is inflated
 * with a holder attached when it is not.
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

public class NegotiatedClaimsAdapter extends ClaimsBaseAdapter {

    public NegotiatedClaimsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null view from ClaimsBaseAdapter is returned as it is; a claim row is built here
        // only when that result is null.
        View v = super.getView(position, convertView, parent);
        if (v == null) {
            final Claims item = (Claims) getItem(position);

            ViewHolder holder;
            // A recycled view whose tag is not a ViewHolder cannot be rebound, so a fresh row is
            // inflated instead.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (NegotiatedClaimsAdapter.ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_negotiated_claims, null);
                holder = new ViewHolder();

                holder.durationIcon = (ImageView) convertView.findViewById(R.id.duration_icon);
                holder.borrowName = (TextView) convertView.findViewById(R.id.borrow_name);
                holder.recoverAccountAll = (TextView) convertView.findViewById(R.id.recover_account_all);
                holder.account = (TextView) convertView.findViewById(R.id.account);
                holder.borrowApr = (TextView) convertView.findViewById(R.id.borrow_apr);
                holder.norepayNumBorrowPeriod = (TextView) convertView.findViewById(R.id.norepay_num_borrow_period);
                holder.buyUsername = (TextView) convertView.findViewById(R.id.buy_username);
                holder.buyTime = (TextView) convertView.findViewById(R.id.buy_time);

                // Storing the holder in the tag lets later binds of this row skip the findViewById
                // lookups.
                convertView.setTag(holder);
            }
            // Picks the icon from loanDuration. Below 1 gives the day icon, 1 to 3 gives the
            // one-to-three-month icon, and anything larger, such as 6 or 12, gives the
            // six-to-twelve-month icon.
            if (item.loanDuration < 1) {
                holder.durationIcon.setImageResource(R.drawable.duration_icon_day);
            } else if (item.loanDuration <= 3) {
                holder.durationIcon.setImageResource(R.drawable.duration_icon_1_3_month);
            } else {    // 6, 12
                holder.durationIcon.setImageResource(R.drawable.duration_icon_6_12_month);
            }

            holder.borrowName.setText(item.borrowName);

            // recoverAccountAll is shown as its plain string value, while account is formatted by
            // MoneyUtil to two decimals.
            holder.recoverAccountAll.setText(String.valueOf(item.recoverAccountAll));
            holder.account.setText(MoneyUtil.formatWithTwoDecimal(item.account));
            holder.borrowApr.setText(CustomUtils.decimal2Percent(item.borrowApr));
            holder.norepayNumBorrowPeriod.setText(item.norepayNumBorrowPeriod);
            holder.buyUsername.setText(item.buyUserName);
            // If the buy time cannot be formatted, the field is cleared, so a recycled row shows
            // no other claim's time.
            try {
                holder.buyTime.setText(TimeUtils.getYMD(item.buyTime));
            } catch (Exception e) {
                holder.buyTime.setText("");
            }

            v = convertView;
        }
        return v;
    }

    /**
     * Holds a row's views, looked up once when the row is inflated.
     */
    public static class ViewHolder {
        ImageView durationIcon;
        TextView borrowName;
        TextView recoverAccountAll;
        TextView account;
        TextView borrowApr;
        TextView norepayNumBorrowPeriod;
        TextView buyUsername;
        TextView buyTime;
    }
}
