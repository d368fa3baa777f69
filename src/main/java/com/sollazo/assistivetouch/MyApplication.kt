/*
 * Serves as the Application entry point and supplies WorkManager's configuration. In onCreate it
 * first publishes itself through a static reference, then applies the saved night-mode preference
 * to AppCompat, and finally runs library initialization. The WorkManager configuration only lowers
 * the minimum logging level to INFO in debug builds.
 */
package com.sollazo.assistivetouch

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import app.startup.LibraryInitializer
import app.util.AppPreferences

class MyApplication: Application(), Configuration.Provider {

    companion object {
        /**
         * This is assigned in onCreate, so reading it before the application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var myApplication: MyApplication
    }

    private val settings: AppPreferences by lazy {
        AppPreferences.getInstance(this)
    }

    override fun getWorkManagerConfiguration() =
        Configuration.Builder()
            .apply { if (BuildConfig.DEBUG) setMinimumLoggingLevel(Log.INFO) }
            .build()

    fun applyNightMode() {
        // A stored value of 0 forces the light theme and 1 forces the dark theme. Any other value
        // follows the system setting.
        when (settings.nightMode) {
            0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    override fun onCreate() {
        super.onCreate()

        myApplication = this

        applyNightMode()

        LibraryInitializer.initialize()
    }
}
