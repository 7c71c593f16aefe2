/*
 * Lists three texture kinds as plain constants with no extra data.
 */
package layout.ae.filament

enum class TextureType {
    COLOR,

    NORMAL,

    DATA
}
