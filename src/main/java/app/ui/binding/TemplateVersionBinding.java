/*
 * Binds an already inflated LinearLayout that shows a version text and a history image button.
 * Callers inflate the view themselves and pass its root to bind. bind looks up both children by ID
 * and throws a NullPointerException naming the first one that is absent.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elrirel.R;

public final class TemplateVersionBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final ImageButton historyButton;

  public TemplateVersionBinding(@NonNull LinearLayout rootView, @NonNull TextView versionText,
      @NonNull ImageButton historyButton) {
    this.rootView = rootView;
    this.versionText = versionText;
    this.historyButton = historyButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TemplateVersionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The version text is found under the ID minimum_compatible_version. id is kept current so
      // that the error names the lookup that failed.
      id = R.id.minimum_compatible_version;
      TextView versionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.template_version_history;
      ImageButton historyButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (historyButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both lookups succeed.
      return new TemplateVersionBinding((LinearLayout) rootView, versionText, historyButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
