package com.sollazo.assistivetouch

import android.content.SharedPreferences
import app.util.AppPreferences
import org.robolectric.RuntimeEnvironment

/**
 * AppPreferences is a process-wide singleton, so it outlives a test's application: its stored
 * values are cleared here so each test starts from the defaults.
 */
fun clearSettings(): AppPreferences {
    val settings = AppPreferences.getInstance(RuntimeEnvironment.getApplication())
    val field = AppPreferences::class.java.getDeclaredField("preferences")
    field.isAccessible = true
    (field.get(settings) as SharedPreferences).edit().clear().commit()
    return settings
}
