/*
 * Connects a fixed list of ViewPagerContent pages to a ViewPager and drives their lifecycle from
 * page selection; the adapter must also be added as the pager's page change listener for that to
 * happen.
 */
package com.evnono.ui.common;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of a ViewPager, each a ViewPagerContent. Selecting a page hides the one shown before,
 * creates the new one on its first showing (or after it was marked not created) and shows it.
 */
public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private List<ViewPagerContent> children;
    private ViewPagerContent current;

    public MyPagerAdapter(List<ViewPagerContent> children) {
        this.children = children;
    }

    @Override
    public int getCount() {
        return children.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object instantiateItem returns is the page view itself, so the key check is
        // identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = children.get(position).getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onPageSelected(int position) {
        ViewPagerContent child = children.get(position);
        // Going from page 0 to page 1: page 0 gets onHidden, page 1 gets onCreate if not yet
        // created, then onShow, and becomes current; selecting the current page again only repeats
        // onShow.
        if (current != null && current != child) {
            current.onHidden();
        }
        if (!child.isCreated()) {
            child.onCreate();
        }
        child.onShow();
        current = child;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
