/*
 * Implements ViewBinding without holding any view. getRoot always throws, so code that receives
 * this binding must never ask it for a root.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class PlaceholderBinding3 implements ViewBinding {

  public PlaceholderBinding3() {}

  @Override
  @NonNull
  public View getRoot() {
    throw new RuntimeException("No root element for placeholder views");
  }
}
