/*
 * Pager adapter backed by a list of page fragments that are built up front, one per addPage call,
 * each holding its 0-based index as the pageNumber argument. getItem returns the prebuilt fragment
 * and getCount returns the list size. Because no change notification is sent, all pages are added
 * before the adapter is attached, as ActReader does.
 */
package io.valralor.android.dev.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

class AdapterReaderPages extends FragmentStatePagerAdapter {

    // logging tag
    private static final String TAG = "AdapReaderPages";

    private final List<Fragment> fragments = new ArrayList<>();

    public AdapterReaderPages(FragmentManager fm) {
        super(fm);
    }

    public void addPage(int pageNumber) {
        Fragment myFragment = new FragReaderPage();
        Bundle args = new Bundle();
        args.putInt("pageNumber", pageNumber);
        myFragment.setArguments(args);
        fragments.add(myFragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
