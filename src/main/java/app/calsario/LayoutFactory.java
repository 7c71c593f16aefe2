/*
 * Builds the property-editing layouts through one shared instance; each call creates a new layout,
 * and the color layout gets its alpha seek bar turned on or off by the caller's flag.
 */
package app.calsario;

import android.content.Context;

import layout.ae.ui.animationassistlayout.EditColorLayout;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditThreePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;

public class LayoutFactory {
    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    public static LayoutFactory instance=new LayoutFactory();
    public static LayoutFactory getInstance() {
        return instance;
    }
    public EditOnePropertiesLayout createOnePropertiesLayout(Context context)
    {
        return new EditOnePropertiesLayout(context);
    }
    public EditTwoPropertiesLayout createTwoPropertiesLayout(Context context)
    {
        return new EditTwoPropertiesLayout(context);
    }
    public EditThreePropertiesLayout createThreePropertiesLayout(Context context)
    {
        return new EditThreePropertiesLayout(context);
    }
    public EditColorLayout createColorLayout(Context context,boolean hasAlphaSeekBar)
    {
        EditColorLayout editColorLayout=new EditColorLayout(context);
        editColorLayout.setHasAlphaSeekbar(hasAlphaSeekBar);
        return editColorLayout;
    }
}
