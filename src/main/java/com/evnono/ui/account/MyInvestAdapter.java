/*
 * Lists Invest records still awaiting payment; every row text comes from Invest's fields and label
 * methods, so this class does no formatting itself, and row views are reused through a ViewHolder
 * tag.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnono.model.Invest;
import com.evnono.ui.R;

import java.util.List;

/**
 * Rows of investments awaiting repayment (未收款): loan, expected repayment, remaining principal,
 * interest, period and expected date. setData keeps the given list, so load-more appends show
 * after notifyDataSetChanged.
 */
public class MyInvestAdapter extends BaseAdapter {
    private List<Invest> data;
    Context context;

    public MyInvestAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // An unset list means an empty screen, not an error.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return data != null ? data.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, which is enough since hasStableIds is not overridden.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Invest item = (Invest) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // A new row is made only when no recycled view came in; inflating without a parent
            // skips the root's layout params.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_my_invest_list, null);
            holder = new ViewHolder();
            holder.loanPurpose = (TextView) convertView.findViewById(R.id.loan_purpose);
            holder.sum = (TextView) convertView.findViewById(R.id.sum);
            holder.principal = (TextView) convertView.findViewById(R.id.principal);
            holder.interest = (TextView) convertView.findViewById(R.id.interest);
            holder.round = (TextView) convertView.findViewById(R.id.round);
            holder.repayDate = (TextView) convertView.findViewById(R.id.repay_date);
            convertView.setTag(holder);
        } else {
            // The tag set at inflation time carries the six TextViews, so recycled rows skip the
            // lookups.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.loanPurpose.setText(item.loanPurpose);
        holder.sum.setText(item.getTotalArrivalAmountLabel());
        // Unlike the repaid list, this row also shows the principal still owed.
        holder.principal.setText(item.getPrincipalLabel());
        holder.interest.setText(item.getInterestLabel());
        holder.round.setText(item.getPhaseLabel());
        holder.repayDate.setText(item.arrivalDate);
        return convertView;
    }

    public void setData(List<Invest> data) {
        // Changes appear only after the caller calls notifyDataSetChanged.
        this.data = data;
    }

    public static class ViewHolder {
        /**
         * Holds the six TextViews of one row, bound by the ids in adapter_my_invest_list.
         */
        TextView loanPurpose;
        TextView sum;
        TextView principal;
        TextView interest;
        TextView round;
        TextView repayDate;
    }
}
