/*
 * Shows Fund records as list rows; the views of each row are looked up once and then refilled
 * whenever ListView hands the row back as convertView.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnono.model.Fund;
import com.evnono.ui.R;
import com.evnono.util.MoneyUtil;

import java.util.List;

/**
 * Fund record rows: type, amount, available balance after it, and date. setData keeps the given
 * list, so load-more appends show after notifyDataSetChanged.
 */
public class FundListAdapter extends BaseAdapter {
    private List<Fund> data;
    Context context;

    public FundListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Zero rows while no list has been set.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return data != null ? data.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, not Fund.id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Fund item = (Fund) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // With a null parent the row's root layout params are dropped and the row is not
            // attached here; ListView attaches it.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_fund_list, null);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.amount = (TextView) convertView.findViewById(R.id.amount);
            holder.availableAmount = (TextView) convertView.findViewById(R.id.available_amount);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            // A recycled row already holds its ViewHolder, so the lookups are skipped and only the
            // texts change.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.type.setText(item.type);
        holder.amount.setText("￥" + MoneyUtil.formatWithTwoDecimal(item.amount));
        // Both money columns go through the same two-decimal formatting with a ￥ prefix.
        holder.availableAmount.setText("￥" + MoneyUtil.formatWithTwoDecimal(item.availableAmount));
        holder.date.setText(item.recordDate);
        return convertView;
    }

    public void setData(List<Fund> data) {
        // Only swaps the reference; call notifyDataSetChanged afterwards so the list redraws.
        this.data = data;
    }

    public static class ViewHolder {
        TextView type;
        TextView amount;
        TextView availableAmount;
        TextView date;
    }
}
