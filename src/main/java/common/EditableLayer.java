package common;

import java.util.List;

/**
 * Hears the fonts that FontManager loads from a folder, or that loading failed.
 */
public interface EditableLayer {
    void onFontsLoaded(List list);

    void onLoadFailed();
}
