/*
 * Contract for an object that accepts an image-source listener, which may be null.
 */
package layout.common.activity

interface ChooseImageRequester {
    fun setImageSourceListener(listener: ChooseImageFrom.ImageSourceListener?)
}
