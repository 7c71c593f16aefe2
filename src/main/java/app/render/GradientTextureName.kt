package app.render

/** 渐变贴图的名称 */
val textureName = "GradientTexture"
