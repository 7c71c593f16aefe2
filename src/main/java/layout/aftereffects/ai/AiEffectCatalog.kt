/*
 * Maps a fixed list of effect ids to GPUImage filter constructors and turns each one into a
 * checked AECommonResource. loadResource looks up an id, builds a new filter and converts it with
 * toAEItem. It then rejects the result with MotionRejected unless its ids, version, frame counts,
 * passes, material assets and property defaults all pass. listSummaries runs loadResource over
 * every entry in list order and keeps only those that load. The catalog holds no mutable state,
 * and each load builds a new filter object.
 */
package layout.aftereffects.ai

import android.content.Context

import app.ui.language.LanguageUtils
import layout.ae.filters.toAEItem

import java.io.IOException

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBalanceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDilationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLaplacianFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNonMaximumSuppressionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetection
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSolarizeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageZoomBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

import layout.ae.ai.motion.MotionRejected
import layout.ae.filters.AEColorFilterProperty
import layout.ae.filters.AEContinousIntFilterProperty
import layout.ae.filters.AEContiousInt2ArrayFilterProperty
import layout.ae.filters.AEContiousInt3ArrayFilterProperty
import layout.ae.goods.data.AECommonResource

import app.render2.AppInfo

/**
 * AI 效果语义目录。对外只暴露可读名字，内部仍复用 Android 工程已有 GPUImage 实现。
 */
object AiEffectCatalog {
    /**
     * Pairs a lowercase catalog id with a constructor reference, so a filter is only instantiated
     * when loadResource asks for it.
     */
    data class Entry(
        val id: String,
        val create: () -> GPUImageFilter
    )

    /**
     * The order here is the order listSummaries returns. Each id must equal the resId that
     * toAEItem produces for the same filter, or loadResource rejects it.
     */
    private val entries = listOf(
        Entry("bilateralfilter", ::GPUImageBilateralFilter),
        Entry("boxblurfilter", ::GPUImageBoxBlurFilter),
        Entry("brightnessfilter", ::GPUImageBrightnessFilter),
        Entry("swirlfilter", ::GPUImageSwirlFilter),
        Entry("bulgedistortionfilter", ::GPUImageBulgeDistortionFilter),
        Entry("colorbalancefilter", ::GPUImageColorBalanceFilter),
        Entry("colorinvertfilter", ::GPUImageColorInvertFilter),
        Entry("contrastfilter", ::GPUImageContrastFilter),
        Entry("crosshatchfilter", ::GPUImageCrosshatchFilter),
        Entry("dilationfilter", ::GPUImageDilationFilter),
        Entry("directionalsobeledgedetectionfilter", ::GPUImageDirectionalSobelEdgeDetectionFilter),
        Entry("laplacianfilter", ::GPUImageLaplacianFilter),
        Entry("nonmaximumsuppressionfilter", ::GPUImageNonMaximumSuppressionFilter),
        Entry("sobeledgedetection", ::GPUImageSobelEdgeDetection),
        Entry("embossfilter", ::GPUImageEmbossFilter),
        Entry("exposurefilter", ::GPUImageExposureFilter),
        Entry("falsecolorfilter", ::GPUImageFalseColorFilter),
        Entry("gammafilter", ::GPUImageGammaFilter),
        Entry("gaussianblurfilter", ::GPUImageGaussianBlurFilter),
        Entry("glassspherefilter", ::GPUImageGlassSphereFilter),
        Entry("grayscalefilter", ::GPUImageGrayscaleFilter),
        Entry("halftonefilter", ::GPUImageHalftoneFilter),
        Entry("hazefilter", ::GPUImageHazeFilter),
        Entry("highlightshadowfilter", ::GPUImageHighlightShadowFilter),
        Entry("huefilter", ::GPUImageHueFilter),
        Entry("kuwaharafilter", ::GPUImageKuwaharaFilter),
        Entry("levelsfilter", ::GPUImageLevelsFilter),
        Entry("luminancethresholdfilter", ::GPUImageLuminanceThresholdFilter),
        Entry("monochromefilter", ::GPUImageMonochromeFilter),
        Entry("pixelationfilter", ::GPUImagePixelationFilter),
        Entry("posterizefilter", ::GPUImagePosterizeFilter),
        Entry("rgbfilter", ::GPUImageRGBFilter),
        Entry("saturationfilter", ::GPUImageSaturationFilter),
        Entry("sepiafilter", ::GPUImageSepiaFilter),
        Entry("sharpenfilter", ::GPUImageSharpenFilter),
        Entry("sketchfilter", ::GPUImageSketchFilter),
        Entry("smoothtoonfilter", ::GPUImageSmoothToonFilter),
        Entry("toonfilter", ::GPUImageToonFilter),
        Entry("sobelthresholdfilter", ::GPUImageSobelThresholdFilter),
        Entry("solarizefilter", ::GPUImageSolarizeFilter),
        Entry("vibrancefilter", ::GPUImageVibranceFilter),
        Entry("vignettefilter", ::GPUImageVignetteFilter),
        Entry("whitebalancefilter", ::GPUImageWhiteBalanceFilter),
        Entry("zoomblurfilter", ::GPUImageZoomBlurFilter)
    )

    /**
     * Built once from entries for lookup by id. associateBy keeps the last entry if an id were
     * ever duplicated.
     */
    private val entriesById = entries.associateBy { it.id }

    /**
     * Returns id and display-name pairs for the effects that currently pass every loadResource
     * check, so an effect whose asset or defaults fail simply drops out of the list.
     */
    fun listSummaries(context: Context): List<AiEffectCatalogSummary> {
        return entries.mapNotNull { entry ->
            try {
                // Runs the full validation per entry, which includes opening each pass's asset, so
                // listing costs one asset open per pass of every effect.
                val item = loadResource(context, entry.id)
                AiEffectCatalogSummary(
                    id = entry.id,
                    name = item.getAEFilter()!!.getShowName(LanguageUtils.getCurrentLanguage())
                        .takeIf { it.isNotBlank() } ?: entry.id
                )
            } catch (e: Exception) {
                // Any exception drops the entry, whether it is a MotionRejected from loadResource
                // or a null filter hit by the !! above.
                null
            }
        }
    }

    /**
     * Returns the resource only after every check passes; any failure throws instead of returning
     * a partial item.
     */
    fun loadResource(context: Context, effectId: String): AECommonResource {
        // Only ids in the fixed list are accepted; any other string, including an empty one, fails
        // here with its own reason code.
        val entry = entriesById[effectId] ?: throw MotionRejected("effect_unknown_catalog")
        // A new filter is built per call, so callers do not share one instance.
        val item = entry.create().toAEItem()
        val filter = item.getAEFilter() ?: throw MotionRejected("effect_unavailable")
        // The item and its filter must both carry the requested id. The filter's minVer must not
        // exceed the running versionCode, so minVer 120 against versionCode 118 is rejected. Both
        // frame counts must be zero. The pass count must be 1 to 16, so 17 is rejected.
        if (item.resId != effectId || filter.resId != effectId ||
            filter.minVer > AppInfo.versionCode ||
            filter.preFrameCount != 0 || filter.nextFrameCount != 0 ||
            filter.passes.isEmpty() || filter.passes.size > 16
        ) throw MotionRejected("effect_unavailable")
        // Every pass is checked, and the first bad one rejects the whole effect.
        filter.passes.forEach { pass ->
            if (!pass.material.matches(Regex("assets://materials/[a-z0-9_]+\\.eff"))) {
                throw MotionRejected("effect_unavailable")
            }
            // A pass that declares any sampler uniform is not accepted.
            if (pass.uniforms.any { it.isSampler() }) {
                throw MotionRejected("effect_unavailable")
            }
            // The material asset must exist and must not be empty.
            try {
                // Stripping the scheme leaves the path relative to the APK assets root, for
                // example materials/blur_2.eff.
                context.assets.open(pass.material.removePrefix("assets://")).use {
                    // Reading a single byte is enough to tell an empty asset apart, because read
                    // returns -1 only at end of stream; use closes the stream either way.
                    if (it.read() == -1) throw MotionRejected("effect_unavailable")
                }
            } catch (e: IOException) {
                throw MotionRejected("effect_unavailable")
            }
        }
        // Every property's defaults are checked against a type-specific shape, and a property type
        // not listed below rejects the effect.
        filter.allProperties.forEach { property ->
            val defaultValues = property.getDefaultValues()
            // A color property needs one default and a color of #RRGGBB or #RRGGBBAA, so #FF8800
            // and #FF880080 pass but #F80 fails. The int kinds need exactly 1, 2 or 3 defaults,
            // each within 0 to 100, so [10, 100] passes for the two-value kind and 150 fails.
            val valid = when (property) {
                is AEColorFilterProperty ->
                    defaultValues.size == 1 &&
                        property.defaultColor.matches(Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))
                is AEContinousIntFilterProperty -> defaultValues.size == 1 && defaultValues.all { it in 0..100 }
                is AEContiousInt2ArrayFilterProperty -> defaultValues.size == 2 && defaultValues.all { it in 0..100 }
                is AEContiousInt3ArrayFilterProperty -> defaultValues.size == 3 && defaultValues.all { it in 0..100 }
                else -> false
            }
            // One invalid property rejects the whole effect.
            if (!valid) throw MotionRejected("effect_unavailable")
        }
        // Returns the item from toAEItem itself, with nothing changed by the checks above.
        return item
    }
}
