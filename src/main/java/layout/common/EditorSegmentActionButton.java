/*
 * A clickable frame with no behavior beyond its parent's.
 */
package layout.common;

import layout.ClickableFrameLayout;

public class EditorSegmentActionButton extends ClickableFrameLayout {

    protected EditorSegmentActionButton() {
        super(null);
    }


}
