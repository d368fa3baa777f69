/*
 * Sets each tab's text from a title array by tab position.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

final class TabTitleBinder implements TabLayoutMediator.TabConfigurationStrategy {
    final String[] titles;

    TabTitleBinder(final String[] titles) {
        this.titles = titles;
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        // Position indexes the array directly, so a shorter array throws for the later tabs.
        tab.setText(titles[position]);
    }
}
