/*
 * Carries how an editor session starts, as a serializable bundle: an Int mode taken from the
 * companion constants plus optional payloads such as a work item, a template item, an effect
 * resource and a template parameter. The companion getters and defaultMode return those same
 * constants. The is* properties compare mode against them, so callers can test a mode without
 * handling the numbers. isTemplate holds for the new, import and update template modes together.
 */
package layout.ae.ui

import java.io.Serializable
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.template.AETemplateItem
import layout.ae.goods.template.AETemplateParameter
import layout.aftereffects.ui.works.WorkItem2

//项目打开方式，新建，打开，导入模板...
class AEStartupData() : Serializable {
    companion object {
        /**
         * 新建主视频工程
         */
        val newProjectMode: Int
            get() = NEW_PROJECT

        /**
         * 新建动画模板
         */
        val newTemplateMode: Int
            get() = NEW_TEMPLATE

        /**
         * 打开工程视频
         */
        val openProjectMode: Int
            get() = OPEN_PROJECT

        /**
         * 导入模板
         */
        val importTemplateMode: Int
            get() = IMPORT_TEMPLATE

        /**
         * 更新模板
         */
        val updateTemplateMode: Int
            get() = UPDATE_TEMPLATE

        /**
         * 新建视频效果
         */
        val createEffectMode: Int
            get() = CREATE_EFFECT

        /**
         * 上传模型
         */
        val uploadModelMode: Int
            get() = UPLOAD_MODEL

        @JvmField
        val NEW_PROJECT = 0
        @JvmField
        val OPEN_PROJECT = 2
        @JvmField
        val NEW_TEMPLATE = 3
        @JvmField
        val IMPORT_TEMPLATE = 4
        @JvmField
        val UPDATE_TEMPLATE = 5
        @JvmField
        val CREATE_EFFECT = 6
        @JvmField
        val UPLOAD_MODEL = 7

        /**
         * Mode of a work that already has a folder, such as a template copied into the works: it
         * is opened from its saved state.
         */
        @JvmStatic
        fun defaultMode(): Int = OPEN_PROJECT
    }

    var updateItem: AETemplateItem? = null

    //true: create animation for effect  false:other
    var isForEffectAnimation: Boolean = false

    /**
     * Starts as NEW_PROJECT, so a freshly built instance reports isNewProject until a caller sets
     * another mode.
     */
    var mode: Int = NEW_PROJECT

    var workItem: WorkItem2? = null
    var effectRes: AECommonResource? = null
    var templateParameter: AETemplateParameter? = null

    //true: recover project
    var isRecover = false

    /**
     * 是否是新建
     */
    val isNewProject: Boolean
        get() = mode == NEW_PROJECT

    /**
     * 是否是打开
     */
    val isOpenProject: Boolean
        get() = mode == OPEN_PROJECT

    /**
     * 是否在创造一个新模板
     */
    val isNewTemplate: Boolean
        get() = mode == NEW_TEMPLATE

    /**
     * 是否在创造一个新效果
     */
    val isCreateEffect: Boolean
        get() = CREATE_EFFECT == mode

    /**
     * 是否是导入模板
     */
    val isImportTemplate: Boolean
        get() = IMPORT_TEMPLATE == mode

    /**
     * 是否是更新模板
     */
    val isUpdateTemplate: Boolean
        get() = UPDATE_TEMPLATE == mode

    /**
     * 是否是模板类型
     */
    val isTemplate: Boolean
        get() = isNewTemplate || isImportTemplate || isUpdateTemplate

    val isUploadModel: Boolean
        get() = mode == UPLOAD_MODEL
}
