/*
 * Subclass that calls Throwable.addSuppressed directly instead of through reflection.
 */
package exceptions.jdk

import exceptions.ThrowableHelper

internal open class JdkThrowableHelper : ThrowableHelper() {
  override fun addSuppressed(cause: Throwable, exception: Throwable) {
    cause.addSuppressed(exception)
  }
}
