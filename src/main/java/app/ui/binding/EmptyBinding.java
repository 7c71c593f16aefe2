/*
 * Abstract ViewBinding with no members; concrete subclasses must supply getRoot.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;

public abstract class EmptyBinding implements ViewBinding {
}
