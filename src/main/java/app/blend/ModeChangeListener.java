package app.blend;

import layout.maker.gifedit.services.ImageEditState;

/** Told when the user picks another blend mode in a blend picker. */
public interface ModeChangeListener {
    void onModeChanged(ImageEditState state);
}
