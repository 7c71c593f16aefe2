/*
 * Wraps AiEditHost.close as a bound no-argument function; each invoke casts the stored receiver
 * and calls close.
 */
package layout.aftereffects.ai

import kotlin.jvm.internal.FunctionReferenceImpl

private class AiEditHostApplyCompoundOutcome5 constructor(receiver: Any) : FunctionReferenceImpl(0, receiver, AiEditHost::class.java, "close", "close()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as AiEditHost).close()
    }
}
