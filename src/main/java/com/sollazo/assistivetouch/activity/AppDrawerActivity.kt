/*
 * Shows the app list as a full-screen drawer. It draws edge to edge, inflates a container layout
 * and places an AppListFragment in it. The fragment's second argument is true only when the saved
 * drawer style is 0.
 */
package com.sollazo.assistivetouch.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.list.AppListFragment
import app.util.AppPreferences
import com.sollazo.assistivetouch.R

class AppDrawerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turning off decor fitting lets the content extend under the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_app_drawer)

        val fragmentManager: FragmentManager = supportFragmentManager
        val transaction: FragmentTransaction = fragmentManager.beginTransaction()

        // Using replace rather than add means that a fragment restored after recreation is swapped
        // out, not stacked beneath a second copy.
        transaction.replace(
            R.id.fragment_container_view,
            AppListFragment.newInstance(true, AppPreferences.getInstance(this).appDrawerStyle == 0)
        )
        transaction.commit()
    }
}
