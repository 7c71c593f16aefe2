package phoneauth

import app.config.MakerHub
import com.elrirel.R

/**
 * The texts of the phone screen for a mode ("login", "bind" or "unbind") and step (entering the
 * number, or the code once one was sent).
 */
class PhoneScreenState private constructor(private val mode: String, private val codeStep: Boolean) {

    fun title(): String = text(
        when (mode) {
            "bind" -> R.string.phone_bind
            "unbind" -> R.string.phone_unbind
            else -> R.string.phone_login
        }
    )

    fun subtitle(): String = text(
        when {
            codeStep -> R.string.phone_code_hint
            mode == "unbind" -> R.string.phone_unbind_hint
            else -> R.string.phone_number_hint
        }
    )

    fun verifyLabel(): String = text(
        when (mode) {
            "bind" -> R.string.phone_bind
            "unbind" -> R.string.phone_unbind
            else -> R.string.phone_login
        }
    )

    fun sendLabelRes(): Int = if (codeStep) R.string.phone_resend_code else R.string.phone_send_code

    private fun text(id: Int): String = MakerHub.getApplication().getString(id)

    companion object {
        @JvmStatic
        fun create(mode: String, codeStep: Boolean): PhoneScreenState = PhoneScreenState(mode, codeStep)
    }
}
