/*
 * Feeds a view pager exactly two pages, the panel theme page at position 0 and the touch icon page
 * at any other position, titled by position from the given array, which needs at least two
 * entries.
 */
package panel.theme

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SettingsPagerAdapter(fm: FragmentManager, private val titles: Array<String>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

    override fun getItem(position: Int): Fragment = FragmentFactory.createFragment(position)

    override fun getCount() = 2

    private object FragmentFactory {
        fun createFragment(position: Int) = if (position == 0) { PanelThemeFragment() } else { TouchIconFragment() }
    }

}
