/*
 * Feeds a Gallery one ImageView per URL in the list. getView reuses or creates the view, gives it
 * the chosen scale type and the gallery's own layout size, and hands it and its URL to
 * ImageViewUtil.setImageFromUrl. setData and setScaleType only store values and do not refresh
 * views already shown.
 */
package com.evnono.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evnono.util.ImageViewUtil;

import java.util.List;

/**
 * Images of a Gallery loaded from URLs, one per URL, each the size the gallery was given.
 */
public class MyGalleryAdapter extends BaseAdapter {

    private Context context;
    private Gallery gallery;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private List<String> data;

    public MyGalleryAdapter(Context context, Gallery gallery) {
        this.context = context;
        this.gallery = gallery;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // Before setData the gallery has no items, so getItem and getView are not reached with a
        // null list.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view can be cast because this adapter only ever returns ImageViews.
        ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
        imageView.setScaleType(scaleType);
        // Every item copies the gallery's own layout width and height, so each image fills the
        // same space as the gallery.
        imageView.setLayoutParams(new Gallery.LayoutParams(gallery.getLayoutParams().width,
                gallery.getLayoutParams().height));
        ImageViewUtil.setImageFromUrl(imageView, data.get(position));
        return imageView;
    }
}
