/*
 * Wraps a value source as a function that serializes each result to JSON.
 */
package layout.aftereffects.ai

import app.util2.ObjectSerializer

class JsonSupplier(private val source: () -> Any?): () -> String {
    override fun invoke(): String = ObjectSerializer.toJson(source())
}
