/*
 * Wraps AiEditHost.captureContext as a bound no-argument function returning a nullable
 * AiEditContext, casting the stored receiver on each invoke.
 */
package layout.aftereffects.ai

import kotlin.jvm.internal.AdaptedFunctionReference

private class AiEditHostApplyCompoundOutcome1 constructor(receiver: Any) : AdaptedFunctionReference(0, receiver, AiEditHost::class.java, "captureContext", "captureContext(Ljava/lang/String;)Llayout/ae/ai/AiEditContext;", 0), Function0<AiEditContext?> {
    override fun invoke(): AiEditContext? = (receiver as AiEditHost).captureContext()
}
