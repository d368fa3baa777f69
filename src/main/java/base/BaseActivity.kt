package base

import androidx.appcompat.app.AppCompatActivity

/**
 * Common base of the app's tabbed screens. Each subclass sets its own toolbar and handles its own
 * menu items.
 */
open class BaseActivity : AppCompatActivity()
