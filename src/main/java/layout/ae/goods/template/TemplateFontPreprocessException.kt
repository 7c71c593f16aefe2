/*
 * Module-internal IllegalStateException subtype carrying only a message, so callers can catch it
 * on its own.
 */
package layout.ae.goods.template

internal class TemplateFontPreprocessException(message: String) : IllegalStateException(message)
