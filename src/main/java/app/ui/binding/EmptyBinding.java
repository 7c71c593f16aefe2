package app.ui.binding;

import androidx.viewbinding.ViewBinding;

/**
 * Declares no views and no fields.
 */
public final class EmptyBinding implements ViewBinding {
}
