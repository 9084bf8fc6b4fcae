/*
 * Lets one ViewPager drive several page change listeners by forwarding each callback to every
 * added listener in the order they were added. Adding the same listener twice makes it run twice,
 * and there is no way to remove a listener.
 */
package com.evnono.ui.common;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class MultiOnPageChangeListener implements ViewPager.OnPageChangeListener {
	List<ViewPager.OnPageChangeListener> listeners = new ArrayList<ViewPager.OnPageChangeListener>();

	public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		for (ViewPager.OnPageChangeListener l : listeners) {
			l.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		for (ViewPager.OnPageChangeListener l : listeners) {
			l.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		for (ViewPager.OnPageChangeListener l : listeners) {
			l.onPageSelected(position);
		}
	}
}
