/*
 * Binds AiEditHost.token as a no-argument function; each invoke casts the receiver to AiEditHost
 * and returns token().
 */
package layout.aftereffects.ai

import kotlin.jvm.internal.FunctionReferenceImpl

private class AiEditHostSession1 constructor(receiver: Any) : FunctionReferenceImpl(0, receiver, AiEditHost::class.java, "token", "token()Ljava/lang/String;", 0), Function0<String?> {
    override fun invoke(): String? = (receiver as AiEditHost).token()
}
