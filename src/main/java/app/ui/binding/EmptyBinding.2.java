/*
 * Declares a memberless final binding type implementing the Binding interface.
 */
package app.ui.binding;

import views.Binding;

public final class EmptyBinding implements Binding {}
