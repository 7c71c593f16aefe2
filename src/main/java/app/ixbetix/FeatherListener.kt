package app.ixbetix

/** Interface for feather effect callbacks. */
interface FeatherListener {

    /**
     * Called with the feather effect settings.
     *
     * @param featherSize The size of the feather effect
     * @param radius The radius value
     * @param useGaussian Whether Gaussian blur is used
     */
    fun onFeatherApplied(featherSize: Int, radius: Int, useGaussian: Boolean)
}
