/*
 * Phone binding state with a masked phone, unbind permission and providers, which is unbound with
 * a null phone by default.
 */
package layout.user.phone

data class PhoneStatus(
    val bound: Boolean = false,
    val maskedPhone: String? = null,
    val canUnbind: Boolean = false,
    val providers: List<String> = emptyList(),
)
