/*
 * Pager adapter for choosing an action: page 0 lists actions and page 1 lists applications.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.sollazo.assistivetouch.taskcustompanel.choose_action_app.actions.ActionsFragment;
import com.sollazo.assistivetouch.taskcustompanel.choose_action_app.apps.ApplicationFragment;

public final class ActionPagerAdapter extends FragmentStateAdapter {
    private final boolean singleAppPage;

    public ActionPagerAdapter(FragmentActivity fa, boolean singleAppPage) {
        super(fa);
        this.singleAppPage = singleAppPage;
    }

    @Override
    public Fragment createFragment(int position) {
        // Any nonzero position builds the application page with false; the actions page gets
        // singleAppPage.
        return position != 0 ? ApplicationFragment.Factory.newInstance(false) : ActionsFragment.Companion.newInstance(singleAppPage);
    }

    @Override
    public int getItemCount() {
        // In single-page mode only the actions page exists, so the application page is never
        // created.
        return singleAppPage ? 1 : 2;
    }
}
