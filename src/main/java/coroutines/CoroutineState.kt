/*
 * The three states a suspension point can be in.
 */
package coroutines

enum class CoroutineState {
    COROUTINE_SUSPENDED, UNDECIDED, RESUMED
}
