package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.list.AppListFragment
import com.sollazo.assistivetouch.taskcustompanel.choose_action_app.actions.ActionsFragment

/**
 * Page 0 lists the actions, page 1 the installed apps. Panel three (the actions folder) only gets
 * the actions page.
 */
class ChooseActionPagerAdapter(
    activity: FragmentActivity,
    private val fromPanelThree: Boolean,
    private val isDefaultStyle: Boolean
) : FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment =
        if (position != 0) AppListFragment.newInstance(launchApp = false, oneColumn = isDefaultStyle)
        else ActionsFragment.newInstance(fromPanelThree)

    override fun getItemCount() = if (fromPanelThree) 1 else 2
}
