package layout.ae.ui.pure3d

/**
 * 添加纹理或颜色名
 */
val addImageOrColorName: String = "AddImageOrColor"
