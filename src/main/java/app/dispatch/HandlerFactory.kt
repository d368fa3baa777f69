/*
 * Builds Handlers for a Looper, optionally asynchronous: from API 28 through Handler.createAsync,
 * on API 16 to 27 through the hidden constructor taking a Looper, a Callback and a Boolean, and
 * otherwise through the plain constructor. The first two are reached by reflection. The
 * initializer runs this once for the main looper, asking for an async handler.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object HandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val method =
                        Handler::class.java.getDeclaredMethod(
                            "createAsync",
                            Looper::class.java
                        )
                    return method.invoke(null, looper) as Handler
                }
                // A missing constructor yields a plain synchronous Handler. Other reflection
                // errors here, and any thrown by invoke or newInstance, reach the caller.
                val constructor: Constructor<Handler> = try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                } catch (ignored: NoSuchMethodException) {
                    // Hidden constructor absent. Fall back to non-async constructor.
                    return Handler(looper)
                }
                return constructor.newInstance(looper, null, true)
            }
        }
        return Handler(looper)
    }

    init {
        // Builds the main-thread dispatcher; a failure leaves it null.
        val main: MainHandlerDispatcher? = runCatching {
            HandlerContext(createHandler(Looper.getMainLooper(), true))
        }.getOrNull()
    }
}
