/*
 * Supplies the two settings pages: position 0 gets a ThemePanelFragment and every other position
 * gets a TouchIconFragment, titled from the given array. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
 * keeps only the visible page resumed.
 */
package com.sollazo.assistivetouch.taskcustompanel.panel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public final class PanelPagerAdapter extends FragmentPagerAdapter {

    private static final class FragmentFactory {
        private static final FragmentFactory INSTANCE = new FragmentFactory();

        public final Fragment getFragment(int position) {
            // Returns a new fragment on each call. FragmentPagerAdapter asks for one only when no
            // fragment for that position already exists in the manager.
            return position != 0 ? new TouchIconFragment() : new ThemePanelFragment();
        }
    }

    private final String[] titles;

    public PanelPagerAdapter(FragmentManager fragmentManager, String[] titles) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // Hard-coded, so the titles array must hold at least two entries.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentFactory.INSTANCE.getFragment(position);
    }
}
