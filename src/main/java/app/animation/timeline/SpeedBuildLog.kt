package app.animation.timeline

/**
 * 构建速度分段日志Tag。
 */
val tag: String =
    "speedbuild"
