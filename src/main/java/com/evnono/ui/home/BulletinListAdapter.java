/*
 * Binds Bulletin records to list rows of title and date, with row views recycled through a
 * ViewHolder kept in the view tag.
 */
package com.evnono.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnono.model.Bulletin;
import com.evnono.ui.R;

import java.util.List;

/**
 * Bulletin rows: title and date. setData keeps the given list, so appends show after
 * notifyDataSetChanged.
 */
public class BulletinListAdapter extends BaseAdapter {
    private List<Bulletin> data;
    Context context;

    public BulletinListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return data != null ? data.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bulletin item = (Bulletin) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflated only when there is nothing to recycle; with a null parent the root's layout
            // params are ignored.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_bulletin_list, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both texts are set every time, so a reused row never shows the old bulletin.
        holder.title.setText(item.title);
        holder.date.setText(item.date);
        return convertView;
    }

    public void setData(List<Bulletin> data) {
        // The list is not copied, and notifyDataSetChanged is still the caller's job.
        this.data = data;
    }

    public static class ViewHolder {
        TextView title;
        TextView date;
    }
}
