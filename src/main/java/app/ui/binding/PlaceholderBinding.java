package app.ui.binding;

import androidx.viewbinding.ViewBinding;

/**
 * Has no views and no members; it only carries the a_2 type.
 */
public final class PlaceholderBinding implements ViewBinding {
}
