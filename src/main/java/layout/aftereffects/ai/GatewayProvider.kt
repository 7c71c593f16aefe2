/*
 * Chooses the AI client. Non-Google-Play builds share one lazily created AiCreditGateway, while
 * Google Play builds use overrideGateway or a resource URL.
 */
package layout.aftereffects.ai

import android.content.Context
import analytics.AppSetting
import com.elrirel.R

internal object GatewayProvider {
    @JvmField
    @Volatile
    var overrideGateway: AiClient? = null

    @JvmField
    @Volatile
    var gateway: AiClient? = null

    fun getGateway(context: Context): AiClient? {
        if (!AppSetting.isGooglePlay()) {
            return gateway ?: synchronized(this) {
                gateway ?: AiCreditGateway(context.applicationContext).also { gateway = it }
            }
        }
        // A blank resource yields null; otherwise a new HttpAiEditGateway is built on every call.
        return overrideGateway
            ?: context.getString(R.string.ai_editor_gateway_url)
                .takeIf(String::isNotBlank)
                ?.let(::HttpAiEditGateway)
    }
}
