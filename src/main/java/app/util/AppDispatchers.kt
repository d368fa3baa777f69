/*
 * Names the main and IO coroutine dispatchers in one shared place.
 */
package app.util

import kotlinx.coroutines.Dispatchers

object AppDispatchers {
    val main = Dispatchers.Main
    val io = Dispatchers.IO
}
