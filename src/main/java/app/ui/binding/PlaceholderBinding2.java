/*
 * Empty LayoutBinding implementation with no views, fields or factory methods.
 */
package app.ui.binding;

import viewsupport.LayoutBinding;

public final class PlaceholderBinding2 implements LayoutBinding {
}
