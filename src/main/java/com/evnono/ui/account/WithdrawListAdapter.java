/*
 * Shows WithdrawRecord entries as rows; bank, account, amount and date come through the record's
 * getters, the status straight from its field, and row views are recycled through a ViewHolder
 * tag.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnono.model.WithdrawRecord;
import com.evnono.ui.R;

import java.util.List;

/**
 * Withdrawal rows: bank, account, amount, status and date. setData keeps the given list, so load-
 * more appends show after notifyDataSetChanged.
 */
public class WithdrawListAdapter extends BaseAdapter {
    private List<WithdrawRecord> data;
    Context context;

    public WithdrawListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Empty until setData supplies a list.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return data != null ? data.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they say nothing about the record itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WithdrawRecord item = (WithdrawRecord) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // Only for a fresh row; inflating with a null parent leaves the root's layout params
            // unused.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_withdraw_list, null);
            holder = new ViewHolder();
            holder.bank = (TextView) convertView.findViewById(R.id.bank);
            holder.account = (TextView) convertView.findViewById(R.id.account);
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.cashStatus = (TextView) convertView.findViewById(R.id.cash_status);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            // Recycled rows reuse the TextViews found when they were first inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        // Every text is set on every call, since a recycled row still shows the previous record.
        holder.bank.setText(item.getBank());
        holder.account.setText(item.getAccount());
        holder.number.setText(item.getNumber());
        holder.cashStatus.setText(item.cashStatus);
        holder.date.setText(item.getDate());
        return convertView;
    }

    public void setData(List<WithdrawRecord> data) {
        // The caller must follow with notifyDataSetChanged for the rows to change.
        this.data = data;
    }

    public static class ViewHolder {
        TextView bank;
        TextView account;
        TextView number;
        TextView cashStatus;
        TextView date;
    }
}
