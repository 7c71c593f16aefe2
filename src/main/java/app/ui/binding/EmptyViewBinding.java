/*
 * Declares a binding type with no members that implements the app.view2 ViewBinding interface, not
 * the androidx one used by the other bindings.
 */
package app.ui.binding;

import app.view2.ViewBinding;

public final class EmptyViewBinding implements ViewBinding {
}
