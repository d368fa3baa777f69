package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.media.VideoFragment
import app.videosettings.VideoRecorderSettingsFragment

/**
 * Page 0 lists the recorded videos, page 1 holds the recorder settings (R.array.tab_screen_recorder
 * names them in this order).
 */
class ScreenRecorderPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment =
        if (position == 0) VideoFragment() else VideoRecorderSettingsFragment()

    override fun getItemCount() = 2
}
