/*
 * Adapts AiEditHost.valid to Function0; invoke casts the receiver, so a receiver of another type
 * throws ClassCastException.
 */
package layout.aftereffects.ai

import kotlin.jvm.internal.FunctionReferenceImpl

private class AiEditHostStructural2 constructor(receiver: Any) : FunctionReferenceImpl(0, receiver, AiEditHost::class.java, "valid", "valid()Z", 0), Function0<Boolean> {
    override fun invoke(): Boolean = (receiver as AiEditHost).valid()
}
