package app.startup

import com.sollazo.assistivetouch.logging.TimberSetup

/**
 * Start-up of the libraries the app uses: plants the app's Timber tree.
 */
object LibraryInitializer {

    fun initialize() {
        TimberSetup.instance.init()
    }
}
