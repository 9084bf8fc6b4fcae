/*
 * Binds a list of claims to rows for InvestClaimsListActivity, each with amounts, rate, periods,
 * dates and a buy button. The list is set by reference through setData, and while it is unset the
 * adapter reports no rows. getView reuses row views through a ViewHolder kept in the row's tag, so
 * each bind must overwrite every field. The buy button calls back into the activity, so the
 * context passed in must be that activity.
 */
package com.evnono.ui.invest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.Claims;
import com.evnono.ui.R;
import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;
import com.evnono.util.TimeUtils;

import java.text.ParseException;
import java.util.List;

public class ClaimsListAdapter extends BaseAdapter {
    private List<Claims> data;
    Context context;

    public ClaimsListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. setData does not notify, so callers must call
        // notifyDataSetChanged after it.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        // Only the list itself is null-checked; a position past its end still throws from
        // List.get.
        return data != null ? data.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Claims item = (Claims) getItem(position);
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated. Recycled rows get the
        // holder back from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_claims_list, null);
            holder = new ViewHolder();

            holder.durationIcon = (ImageView) convertView.findViewById(R.id.duration_icon);
            holder.account = (TextView) convertView.findViewById(R.id.loan);
            holder.capitalWait = (TextView) convertView.findViewById(R.id.capital_wait);
            holder.interestWait = (TextView) convertView.findViewById(R.id.interest);
            holder.borrowPeriod = (TextView) convertView.findViewById(R.id.borrow_period);
            holder.waitPeroid = (TextView) convertView.findViewById(R.id.wait_period);
            holder.borrowApr = (TextView) convertView.findViewById(R.id.borrow_apr);
            holder.deadline = (TextView) convertView.findViewById(R.id.deadline);
            holder.investId = (TextView) convertView.findViewById(R.id.invest_id);
            holder.completeTime = (TextView) convertView.findViewById(R.id.invest_complete_time);
            holder.buyButton = (Button) convertView.findViewById(R.id.buy_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // loanDuration picks one of three icons: 0 gives the day icon, 1 to 3 the
        // one-to-three-month icon, and 6, or any other value above 3, the six-to-twelve-month
        // icon.
        if (item.loanDuration < 1) {
            holder.durationIcon.setImageResource(R.drawable.duration_icon_day);
        } else if (item.loanDuration <= 3) {
            holder.durationIcon.setImageResource(R.drawable.duration_icon_1_3_month);
        } else {
            holder.durationIcon.setImageResource(R.drawable.duration_icon_6_12_month);
        }

        holder.account.setText(MoneyUtil.formatWithTwoDecimal(item.account));
        holder.capitalWait.setText(MoneyUtil.formatWithTwoDecimal(item.recoverAccountCapitalWait));
        holder.interestWait.setText(MoneyUtil.formatWithTwoDecimal(item.recoverAccountInterestWait));
        holder.borrowPeriod.setText(String.valueOf(item.borrowPeriod));
        holder.waitPeroid.setText(String.valueOf(item.waitTimes));
        holder.borrowApr.setText(CustomUtils.decimal2Percent(item.borrowApr));
        // When a date can't be parsed the text is cleared, so a recycled row shows no other
        // item's date.
        try {
            holder.deadline.setText(TimeUtils.getYMD(item.repayLastTime));
        } catch (ParseException e) {
            holder.deadline.setText("");
        }
        holder.investId.setText(item.investId);
        try {
            holder.completeTime.setText(TimeUtils.getYMDHM(item.borrowSuccessTime));
        } catch (ParseException e) {
            holder.completeTime.setText("");
        }
        // A new listener is set on every bind, so a recycled row buys the claim it shows now, not
        // the one it first showed.
        holder.buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((InvestClaimsListActivity) context).popBuyClaimsDialog(item);
            }
        });
        return convertView;
    }

    public static class ViewHolder {
        ImageView durationIcon;
        TextView account;
        TextView capitalWait;
        TextView interestWait;
        TextView borrowPeriod;
        TextView waitPeroid;
        TextView borrowApr;
        TextView deadline;
        TextView investId;
        TextView completeTime;
        Button buyButton;
    }

    /**
     * Stores the reference without copying it or notifying the view.
     */
    public void setData(List<Claims> data) {
        this.data = data;
    }
}
