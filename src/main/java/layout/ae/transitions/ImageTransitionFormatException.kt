/*
 * Wraps a cause in an IllegalStateException with a fixed bilingual app-update message.
 */
package layout.ae.transitions

class ImageTransitionFormatException(cause: Throwable) : IllegalStateException(
    "图片转场数据不受支持，请升级应用后重试。 Image transition requires an app update.",
    cause
)
