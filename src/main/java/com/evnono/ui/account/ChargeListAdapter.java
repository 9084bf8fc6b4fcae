/*
 * Turns a list of Charge records into rows for a ListView, reusing row views through a ViewHolder
 * stored as the view's tag, so findViewById runs once per row view.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnono.model.Charge;
import com.evnono.ui.R;
import com.evnono.util.MoneyUtil;

import java.util.List;

/**
 * Charge record rows: type, amount and time. setData keeps the given list, so load-more appends
 * show after notifyDataSetChanged.
 */
public class ChargeListAdapter extends BaseAdapter {
    private List<Charge> data;
    Context context;

    public ChargeListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Until setData is called, or after it gets null, the list shows no rows.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return data != null ? data.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids move when rows are inserted above.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Charge item = (Charge) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so layout params on the row's root are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_charge_list, null);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.money = (TextView) convertView.findViewById(R.id.charge_money);
            holder.time = (TextView) convertView.findViewById(R.id.charge_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.type.setText(item.type);
        // The amount gets a ￥ prefix before the formatted number; type and date are shown as
        // stored.
        holder.money.setText("￥" + MoneyUtil.formatWithTwoDecimal(item.rechargeAmount));
        holder.time.setText(item.rechargeDate);
        return convertView;
    }

    public void setData(List<Charge> data) {
        // Does not call notifyDataSetChanged; the caller must, after this and after changing the
        // list.
        this.data = data;
    }

    public static class ViewHolder {
        TextView type;
        TextView money;
        TextView time;
    }
}
