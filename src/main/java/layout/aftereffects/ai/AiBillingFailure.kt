/*
 * Exception whose code doubles as its message; status defaults to zero.
 */
package layout.aftereffects.ai

class AiBillingFailure(val code: String, val status: Int = 0) : Exception(code)
