/*
 * Names the text animation kinds, with None first, as a plain enum that has no fields or behaviour
 * of its own.
 */
package layout.maker.workitems;

public enum eTextAnimations {
    None,
    eShowTextLiterally,
    DropFromSky,
    ScaleCharByChar,
    ScaleWholeText,
    Jolt,
    ShowFromBottom,
    TranslateLeftAndRight,
    CharWave,
    BullitScreenFromLeftToRight,
    RotationSingleChar,
    LinearColorGradientRotation,
    LinearColorGradientTranslate
}
