package app.dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base of the main-thread dispatchers that also support delays.
 */
@OptIn(InternalCoroutinesApi::class)
sealed class MainHandlerDispatcher : MainCoroutineDispatcher(), Delay
