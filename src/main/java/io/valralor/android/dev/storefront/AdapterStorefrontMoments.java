/*
 * Pages storefront sections in a ViewPager, one FragSectionMoments per section. setItems replaces
 * the section list, builds a fresh fragment for each section with its title and categoryId as
 * arguments, and notifies the pager. getItem, getCount and getPageTitle read from those two lists
 * by position, so the lists must stay the same length and in the same order.
 */
package io.valralor.android.dev.storefront;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import io.valralor.android.dev.sectionMoments.FragSectionMoments;
import io.valralor.android.dev.storefront.EntitiesMoments.Section;

import java.util.ArrayList;
import java.util.List;

public class AdapterStorefrontMoments extends FragmentStatePagerAdapter {
	private static final String TAG = "AdapterStorefrontMoments";
	private ArrayList<Section> items = new ArrayList<Section>();
	private List<Fragment> fragments = new ArrayList<Fragment>();

	public AdapterStorefrontMoments(FragmentManager fm) {
		super(fm);
	}

	public void setItems(ArrayList<Section> sectionItems){
		// The caller's list is kept, not copied; changing it without calling setItems again would
		// put titles and fragments out of step.
		this.items = sectionItems;
		this.fragments.clear();
		FragSectionMoments fragment;
		Bundle args;
		for (Section item: this.items) {
			fragment = new FragSectionMoments();
			args = new Bundle();
			args.putString(FragSectionMoments.ARG_TITLE, item.title);
			args.putString(FragSectionMoments.ARG_ID, item.categoryId);
			fragment.setArguments(args);
			this.fragments.add(fragment);
		}
		notifyDataSetChanged();
	}

	/**
	 * Every setItems makes new pages, so the pager drops the pages it holds.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}

	public int getCount() {
		return (this.fragments == null) ? 0 : this.fragments.size();
	}

	public CharSequence getPageTitle(int position) {
		return this.items.get(position).title;
	}
}
