package app.ui.binding;

import app.view2.a_2;

/**
 * Has no views and no members; it only carries the a_2 type.
 */
public final class PlaceholderBinding implements a_2 {
}
