/*
 * Adds a suppressed exception to a Throwable by calling addSuppressed through reflection, found
 * once when the holder object first loads; subclasses can override this to call it directly.
 */
package exceptions

import java.lang.reflect.Method

internal open class ThrowableHelper {
  // Looks up Throwable.addSuppressed reflectively, once.
  private object SuppressedMethodHolder {
    @JvmField
    val addSuppressedMethod: Method?
    init {
      val throwableMethods = Throwable::class.java.methods
      var found: Method? = null
      for (m in throwableMethods) {
        // The name check comes first, so single() only runs on methods named addSuppressed.
        if (m.name == "addSuppressed" && m.parameterTypes.single() == Throwable::class.java) {
          found = m
          break
        }
      }
      this.addSuppressedMethod = found
      for (m in throwableMethods) {
        if (m.name == "getSuppressed") {
          break
        }
      }
    }
  }

  open fun addSuppressed(cause: Throwable, exception: Throwable) {
    // When no matching method was found, this call does nothing.
    SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
  }

  fun defaultRandom(): kotlin.random.Random = kotlin.random.FallbackThreadLocalRandom()
}
