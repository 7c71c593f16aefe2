/*
 * Each call re-reads data and serializes that current value to JSON.
 */
package layout.aftereffects.ai

import app.util2.ObjectSerializer

internal class JsonSupplier2(
    private val data: () -> Any
) : Function0<String> {
    override fun invoke(): String = ObjectSerializer.toJson(data())
}
