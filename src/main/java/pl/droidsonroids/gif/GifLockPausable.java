package pl.droidsonroids.gif;

/**
 * An animation registered with {@link GifDrawable#registerAnimation(Object)}: while a GIF lock is held
 * ({@link GifDrawable#takeGifLock()}), the animations that are not in use are told to let go.
 */
public interface GifLockPausable {
    /** Whether the animation is in use (shown) and should keep going. */
    boolean a();

    /** Lets go of the animation's work while a GIF lock is held. */
    void b();

    /** Shown or hidden in the layer that holds it: the animation plays only while shown. */
    void setVisibleInLayer(boolean visible);
}
