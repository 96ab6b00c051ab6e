/*
 * Supplies a ViewPager with pages kept in two parallel lists, which addViewAndTitle appends to
 * together so that index i of views and index i of titles describe the same page. Each page's key
 * object is its own view, so isViewFromObject compares by identity and destroyItem can cast the
 * key back to a View.
 */
package com.melvotix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager, each a view with a title, in the order they are added.
 */
public class GuidePageAdapter extends PagerAdapter {
	private final List<View> views = new ArrayList<View>();
	private final List<String> titles = new ArrayList<String>();

	public GuidePageAdapter(Context context) {
	}

	public void addViewAndTitle(View view, String title) {
		views.add(view);
		titles.add(title);
		// A ViewPager already showing this adapter expects this call whenever getCount changes.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
