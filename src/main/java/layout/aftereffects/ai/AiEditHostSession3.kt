/*
 * Binds AiEditHost.mainThread as a no-argument function; each invoke casts the receiver to
 * AiEditHost and calls it.
 */
package layout.aftereffects.ai

import kotlin.jvm.internal.FunctionReferenceImpl

private class AiEditHostSession3 constructor(receiver: Any) : FunctionReferenceImpl(0, receiver, AiEditHost::class.java, "mainThread", "mainThread()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as AiEditHost).mainThread()
    }
}
