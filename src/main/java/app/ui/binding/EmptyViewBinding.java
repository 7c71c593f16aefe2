package app.ui.binding;

import viewsupport.LayoutBinding;

/**
 * Marker binding with no views and no bind or inflate methods.
 */
public final class EmptyViewBinding implements LayoutBinding {
}
