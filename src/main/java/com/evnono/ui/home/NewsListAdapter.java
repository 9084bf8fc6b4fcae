/*
 * Binds News items to list rows. getView inflates adapter_news_list only when no recycled row is
 * given, keeps the row's four child views in a ViewHolder tag and fills them from the item at that
 * position. The image is fetched asynchronously through ImageViewUtil, so a row shows its text at
 * once and its picture later.
 */
package com.evnono.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.News;
import com.evnono.ui.R;
import com.evnono.util.ImageViewUtil;

import java.util.List;

/**
 * News rows: image, title, summary and date. setData keeps the given list, so appends show after
 * notifyDataSetChanged.
 */
public class NewsListAdapter extends BaseAdapter {
    /**
     * Held by reference, as setData assigns it. It is null until setData is called, and getCount
     * then reports 0 rows.
     */
    private List<News> data;
    Context context;

    public NewsListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return data != null ? data.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id shifts when rows are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        News item = (News) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_news_list, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.summary = (TextView) convertView.findViewById(R.id.summary);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Clears the picture left from the item this recycled row showed before, so the row stays
        // blank until its own image arrives.
        holder.image.setImageDrawable(null);
        ImageViewUtil.setImageFromUrl(holder.image, item.getImageUrl());
        holder.title.setText(item.getTitle());
        holder.summary.setText(item.getSummary());
        holder.date.setText(item.getDate());
        return convertView;
    }

    public void setData(List<News> data) {
        this.data = data;
    }

    /**
     * Stored on each row view with setTag, so the findViewById lookups run only when a row is
     * first inflated.
     */
    public static class ViewHolder {
        ImageView image;
        TextView title;
        TextView summary;
        TextView date;
    }
}
