/*
 * Builds the text telling users which app version a template needs, and opens the resource edit
 * screen used to publish a template or an uploaded resource. Version text comes from
 * TemplateVersions when it returns a value. Otherwise it comes from a fixed mapping and finally
 * from WorkSpaceState. The two show functions build a ResourceEditFragment with different pricing
 * options and category sources, then add it over the given container on the back stack.
 */
package app.publish

import android.content.Context
import androidx.fragment.app.FragmentActivity
import analytics.AppSetting
import app.async.HideListener
import app.callback.ActionCallback
import app.catalog.ResourceUploadTask
import app.goods.GoodsManageLocator
import app.login.ActionDispatcher
import com.elrirel.R
import com.elrirel.data.CatagoryItem
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.template.AETemplateItem
import layout.ae.persist.WorkSpaceState

/**
 * Top-level tag string shared with callers through getPublishInfoTag.
 */
val publishInfoTag = "publishInfo"

object PublishInfoUtils {
fun getPublishInfoTag() = publishInfoTag

/**
 * 根据模板版本号获取最小兼容app版本显示文本
 * 优先使用 TemplateVersions 的结果，否则使用硬编码映射
 */
fun getMinAppVersionText(context: Context, templateVersion: Int): String {
    // 优先使用 TemplateVersions 的结果
    TemplateVersions.getVersionName(context, templateVersion)?.let {
        return it
    }
    // fallback 到硬编码
    val isGp = AppSetting.isGooglePlay()
    // Branches are tried top to bottom, and some depend on the Google Play flag: 76 or 77 on
    // Google Play, or 80 off it, fall through to WorkSpaceState, while 69, 70, 81 and 82 resolve
    // the same way on both channels.
    return when {
        templateVersion in 69..70 -> context.getString(R.string.template_history_newer_than_390)
        templateVersion == 76 && !isGp -> "3.9.7"
        templateVersion == 77 && !isGp -> "3.9.8"
        templateVersion == 80 && isGp -> context.getString(R.string.template_perspective_compatible_build)
        templateVersion == 81 -> context.getString(R.string.template_history_glb_compatible_build)
        templateVersion == 82 -> context.getString(R.string.template_history_text_3d_perspective_compatible_build)
        else -> WorkSpaceState.getMinSuppportAppVersionForTemplateVersion(templateVersion, isGp)
    }
}

/**
 * 构建模板最小兼容版本提示文本
 */
fun buildMinVersionMessage(context: Context, templateVersion: Int): String {
    // The text from getMinAppVersionText fills the placeholder of the
    // template_minimum_compatible_version string.
    return context.getString(
        R.string.template_minimum_compatible_version,
        getMinAppVersionText(context, templateVersion)
    )
}

/**
 * 模块级函数：显示发布信息Fragment的通用方法
 * @param fragmentContainerId Fragment容器的ID
 * @param activity 当前FragmentActivity对象
 * @param vipDiscountRate VIP折扣率
 * @param item 要发布的模板项
 * @param onCancel 取消回调
 * @param onFinish 完成回调
 * @return ResourceEditFragment对象
 */


fun showPublishInfo(
    fragmentContainerId: Int,
    activity: FragmentActivity,
    vipDiscountRate: Float,
    item: AETemplateItem,
    onCancel: HideListener,
    onFinish: HideListener
): ResourceEditFragment<AETemplateItem>? {
    // The timestamp suffix gives each opening its own tag, so repeated openings add separate
    // fragments and back stack entries instead of colliding.
    val tag = "AETemplatePublishInfoFragment" + System.currentTimeMillis()
    // On the template path the minimum price is fixed at 100, free pricing is off and VIP-free is
    // on; categories are loaded from the goods manager's maker template list whenever the fragment
    // dispatches a request.
    val publishInfoFragment = ResourceEditFragment(
        fragmentContainerId, item,
        vipDiscountRate, 100, false, true, onCancel, onFinish, object : ActionDispatcher<List<CatagoryItem>> {
            override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
                GoodsManageLocator.getGoodsManage().loadMakerTemplateCatas(action);
            }
        },
        true, true
    )
    // Using add rather than replace keeps the current screen underneath, and addToBackStack lets
    // Back remove the fragment; commit only schedules the transaction, so the returned fragment is
    // not yet attached when this returns.
    activity.supportFragmentManager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .add(fragmentContainerId, publishInfoFragment, tag)
        .addToBackStack(tag).commit()

    return publishInfoFragment

}

/**
 * 模块级函数：显示发布信息Fragment（带数据获取回调）的通用方法
 * @param fragmentContainerId Fragment容器的ID
 * @param activity 当前FragmentActivity对象
 * @param vipDiscountRate VIP折扣率
 * @param pid AECommonResource对象
 * @param onCancel 取消回调
 * @param onFetchDataAsync 获取数据的回调
 * @param onFinish 完成发布的回调
 * @param minPrice 最小价格
 * @param canFree 启用免费
 * @param canVipFree 启用VIP免费
 * @return ResourceEditFragment<AECommonResource>对象
 */

fun showPublishInfoWithFetch(
    fragmentContainerId: Int,
    activity: FragmentActivity,
    vipDiscountRate: Float,
    pid: ResourceUploadTask<AECommonResource>,
    onCancel: HideListener, onFetchDataAsync: ActionDispatcher<List<CatagoryItem>>,
    onFinish: HideListener,
    minPrice: Int = 0, canFree: Boolean = true, canVipFree: Boolean = true
): ResourceEditFragment<AECommonResource>? {
    // Uses the same timestamped tag scheme as showPublishInfo.
    val tag = "AETemplatePublishInfoFragment" + System.currentTimeMillis()
    // Unlike showPublishInfo, the caller supplies the minimum price, both free options and the
    // category source, and the edited object is the upload task's item.
    val publishInfoFragment = ResourceEditFragment(
        fragmentContainerId, pid.item,
        vipDiscountRate, minPrice, canFree, canVipFree,
        onCancel, onFinish, onFetchDataAsync,
        false
    )
    activity.supportFragmentManager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .add(fragmentContainerId, publishInfoFragment, tag)
        .addToBackStack(tag).commit()
    return publishInfoFragment

}
}
