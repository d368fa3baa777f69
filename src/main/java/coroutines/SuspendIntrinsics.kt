/*
 * Exposes COROUTINE_SUSPENDED as a static sentinel value for Java callers.
 */
package coroutines

internal class SuspendIntrinsics : SuspendIntrinsicsBase() {
    companion object {
        @JvmStatic
        val COROUTINE_SUSPENDED: Any
            get() = CoroutineState.COROUTINE_SUSPENDED
    }
}
