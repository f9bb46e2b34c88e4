package com.lorvavex.app.bsai.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of the state tabs. A state adapter, so a new adapter with new fragments on the same
 * FragmentManager (after a team change) shows the new fragments, not the old ones.
 */
public class PhotolibsAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public PhotolibsAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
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
