/*
 * Coroutine exception handler that acts only on API 26 and 27. There it forwards an uncaught
 * coroutine exception, with the current thread, to the pre-handler returned by
 * Thread.getUncaughtExceptionPreHandler, which it reaches through reflection.
 */
package core.async

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AndroidUncaughtExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Holding this means no lookup yet. After the first lookup it holds the Method or null, so a
     * failed lookup is cached and never retried.
     */
    @Volatile
    private var _preHandler: Any? = this
    fun findPreHandler(): Method? {
        _preHandler.let {
            if (it !== this) {
                return it as Method?
            }
        }
        return try {
            val method = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
            if (Modifier.isPublic(method.modifiers) && Modifier.isStatic(method.modifiers)) method else null
        } catch (t: Throwable) {
            null
        }.also { _preHandler = it }
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val api26_27 = Build.VERSION.SDK_INT in 26..27
        if (!api26_27) return
        val handler = findPreHandler()?.invoke(null) as? Thread.UncaughtExceptionHandler ?: return
        handler.uncaughtException(Thread.currentThread(), exception)
    }
}
