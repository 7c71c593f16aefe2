/*
 * Equal exactly when the texture, sampler, transform list and both flags all match.
 */
package app.render

data class PureTextureInputSignature(
    val texture: Any,
    val sampler: Any,
    val transform: List<Float>,
    val rawTexture: Boolean,
    val needGammaToLinear: Boolean
)
