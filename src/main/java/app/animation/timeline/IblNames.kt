package app.animation.timeline

/**
 * 默认IBL名称。
 */
val defaultIblName: String =
    "default_env_ibl"
