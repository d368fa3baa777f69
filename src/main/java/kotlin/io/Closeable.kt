package kotlin.io

import java.io.Closeable

object CloseableKt {
    /**
     * Closes [closeable]. A failure while closing is added to [cause] as a suppressed
     * exception, or thrown when there is no cause.
     */
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        // A null closeable is ignored.
        if (closeable != null) {
            if (cause == null) {
                closeable.close()
            } else {
                // The original cause stays the failure reported; a close failure is only attached
                // to it as suppressed.
                try {
                    closeable.close()
                } catch (c: Throwable) {
                    cause.addSuppressed(c)
                }
            }
        }
    }
}
