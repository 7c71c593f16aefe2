/*
 * Turns a TextView into two tappable links, terms first and privacy second, joined by a plain
 * separator. Tapping either span opens ServiceAgreementDialog in the given fragment container. The
 * dialog gets the matching URL from AppSetting, which is read at tap time and not when the links
 * are bound.
 */
package phoneauth

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import analytics.AppSetting
import app.apprentice.ServiceAgreementDialog
import com.elrirel.R

object AgreementLinks {
    @JvmStatic
    fun bindTermsLinks(text: TextView, manager: FragmentManager, containerId: Int) {
        val terms = text.context.getString(R.string.phone_terms)
        val privacy = text.context.getString(R.string.phone_privacy)
        val builder = SpannableStringBuilder("$terms  |  $privacy")
        addClickableSpan(builder, manager, containerId, 0, terms.length, false)
        // The separator "  |  " is five characters long, so the privacy span begins right after
        // it. With a 5-character terms string, the terms span covers indices 0 to 5 and the
        // privacy span runs from 10 to the end.
        addClickableSpan(builder, manager, containerId, terms.length + 5, builder.length, true)
        text.text = builder
        // Without LinkMovementMethod, taps on ClickableSpan never reach onClick.
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun addClickableSpan(
        builder: SpannableStringBuilder,
        fragmentManager: FragmentManager,
        containerId: Int,
        start: Int,
        end: Int,
        privacy: Boolean
    ) {
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                ServiceAgreementDialog.showServiceAgreement(
                    fragmentManager,
                    containerId,
                    if (privacy) AppSetting.getInstance().privacyUrl else AppSetting.getInstance().termsUrl
                )
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
