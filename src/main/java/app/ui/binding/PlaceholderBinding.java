package app.ui.binding;

import viewsupport.LayoutBinding;

/**
 * Has no views and no members; it only carries the binding marker type.
 */
public final class PlaceholderBinding implements LayoutBinding {
}
