/*
 * Serves a fixed list of fragments to a ViewPager and passes page selections to an optional extra
 * listener. The constructor attaches the adapter and a page-change callback to the pager, so
 * creating the adapter is enough to wire the pager up. The callback reads the listener field when
 * a page is selected, so the listener can be set after construction.
 */
package com.bellalio.game.sdk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * 类描述：ViewPager 的 Fragment 适配器，构造时设为 pager 的适配器和翻页监听。
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Held by reference; getItem and getCount read it on each call, so valid positions run from 0
	 * to size minus one.
	 */
	private List<Fragment> fragments;
	private OnExtraPageChangeListener onExtraPageChangeListener;

	public FragmentViewPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager,
			List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The field is null until setOnExtraPageChangeListener is called, so selections
				// made before then are not forwarded.
				if (onExtraPageChangeListener != null) {
					onExtraPageChangeListener.onExtraPageSelected(position);
				}
			}
		});
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public void setOnExtraPageChangeListener(OnExtraPageChangeListener onExtraPageChangeListener) {
		this.onExtraPageChangeListener = onExtraPageChangeListener;
	}

	/** 翻页时的通知 */
	public interface OnExtraPageChangeListener {
		void onExtraPageSelected(int position);
	}
}
