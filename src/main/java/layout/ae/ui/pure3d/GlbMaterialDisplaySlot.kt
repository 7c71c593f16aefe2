package layout.ae.ui.pure3d

import app.glb.GlbMaterialSlot

/**
 * 编辑侧材质 UI 模型
 *
 * [slot] 为材质槽位定义
 * [displayName] 为UI展示的材质名称
 * [enabled] 为当前材质槽位状态;true 表示开启,false 表示关闭;
 */
data class GlbMaterialDisplaySlot(
    val slot: GlbMaterialSlot,
    val displayName: String,
    val enabled: Boolean
)
