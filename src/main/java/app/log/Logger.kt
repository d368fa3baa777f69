package app.log

import timber.log.Timber

/**
 * The app's log calls, handed on to Timber (its tree is planted at start-up by LibraryInitializer).
 */
object Logger {

    fun d(t: Throwable?, message: String) = Timber.d(t, message)

    fun d(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun e(t: Throwable?, message: String) = Timber.e(t, message)

    fun e(message: String) = Timber.e(message)
}
