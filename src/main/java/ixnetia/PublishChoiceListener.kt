/*
 * Routes the publish dialog's answer for an exported particle resource: confirm calls
 * replaceResource, and cancel reopens the local resource picker.
 */
package ixnetia

import app.picker.DialogHelper
import layout.ae.goods.data.AECommonResource

class PublishChoiceListener(
    private val plugin: ParticleLayerPlugin,
    private val resource: AECommonResource
) : DialogHelper.ConfirmCallback {
    override fun onConfirm() {
        plugin.replaceResource(resource)
    }

    override fun onCancel() {
        plugin.applyLocalResource(resource)
    }
}
