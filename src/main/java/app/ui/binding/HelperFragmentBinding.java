/*
 * Binds the fragment_helper2 layout. inflate creates it, and bind requires a back image view, a
 * title text view and a web view under the root. The root ConstraintLayout is exposed twice, as
 * rootView and as container, so both fields point to one object. A child that cannot be found
 * raises a NullPointerException carrying the resource name of its ID.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.common.SafeImageView;

public final class HelperFragmentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView backButton;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView title;

  @NonNull
  public final WebView webView;

  public HelperFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull SafeImageView backButton, @NonNull ConstraintLayout container,
      @NonNull TextView title, @NonNull WebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.container = container;
    this.title = title;
    this.webView = webView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HelperFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately with addView, so the view passed to bind is the inflated root
    // and not the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_helper2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HelperFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.back_bt3;
      SafeImageView backButton = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // The container is taken from the root itself, so it needs no lookup and can never be
      // reported missing. The cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.textView121;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new HelperFragmentBinding(container, backButton, container, title, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
