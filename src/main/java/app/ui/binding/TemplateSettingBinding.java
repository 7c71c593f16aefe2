/*
 * Binds the fragment_a_e_template_setting layout to typed final fields, all under a
 * ConstraintLayout root. The fields cover a back control, aspect-ratio and duration option rows,
 * import and create-new rows, a RecyclerView, two guidelines, two plain divider views and many
 * labels. inflate builds the tree and calls bind. bind resolves every child by ID one after
 * another and passes them all to the constructor in a single call. If any lookup returns null,
 * bind stops at once and throws a NullPointerException naming that ID, so a binding exists only
 * when every field is non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

/**
 * Implementing ViewBinding lets code that only knows the interface reach the root through getRoot.
 */
public final class TemplateSettingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Same object as rootView: bind assigns it by casting the root, not by looking up a child.
   */
  @NonNull
  public final ConstraintLayout container;

  /**
   * Bound from R.id.back. A view of a different type under that ID fails the implicit cast in bind
   * with ClassCastException instead of reaching this field.
   */
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final LinearLayout createNewLayout;

  /**
   * Bound from default_dimensions. bind only finds this list and sets no adapter or layout manager
   * on it.
   */
  @NonNull
  public final RecyclerView defaultDimensions;

  @NonNull
  public final LinearLayout duration15Layout;

  @NonNull
  public final LinearLayout duration60Layout;

  /**
   * guideline7 and guideline8 are ConstraintLayout guidelines. They are layout helpers that
   * position other views and draw nothing themselves.
   */
  @NonNull
  public final Guideline guideline7;

  @NonNull
  public final Guideline guideline8;

  @NonNull
  public final LinearLayout importExistsLayout;

  @NonNull
  public final TextView importReminderText;

  @NonNull
  public final TextView nextText;

  /**
   * ratio11 through ratio916Layout map one to one to the IDs ratio_1_1 through ratio_9_16; only
   * ratio11 lacks the Layout suffix.
   */
  @NonNull
  public final LinearLayout ratio11;

  @NonNull
  public final LinearLayout ratio169Layout;

  @NonNull
  public final LinearLayout ratio23Layout;

  @NonNull
  public final LinearLayout ratio32Layout;

  @NonNull
  public final LinearLayout ratio34Layout;

  @NonNull
  public final LinearLayout ratio43Layout;

  @NonNull
  public final LinearLayout ratio45Layout;

  @NonNull
  public final LinearLayout ratio916Layout;

  @NonNull
  public final TextView ruleText;

  @NonNull
  public final TextView textView49;

  @NonNull
  public final TextView textView64;

  @NonNull
  public final TextView textView66;

  @NonNull
  public final TextView textView661;

  @NonNull
  public final TextView textView67;

  @NonNull
  public final TextView textView671;

  @NonNull
  public final TextView textView68;

  @NonNull
  public final TextView textView69;

  @NonNull
  public final TextView textView71;

  @NonNull
  public final TextView textView73;

  @NonNull
  public final TextView textView731;

  @NonNull
  public final TextView textView732;

  @NonNull
  public final TextView textView733;

  @NonNull
  public final TextView textView734;

  @NonNull
  public final TextView textView74;

  @NonNull
  public final TextView textView75;

  /**
   * Bound from view2, and dividerBottom from view3. Both are typed as plain View, so a view of any
   * type under those IDs is accepted.
   */
  @NonNull
  public final View dividerTop;

  @NonNull
  public final View dividerBottom;

  /**
   * Parameter order is not field order: container is seventh, after duration60Layout, and bind
   * passes all 39 arguments by position. Many neighbouring parameters share a type, so swapping
   * two LinearLayouts or TextViews still compiles but binds the wrong view. Adding or moving a
   * view means editing this list and the call in bind together.
   */
  public TemplateSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backButton,
      @NonNull LinearLayout createNewLayout, @NonNull RecyclerView defaultDimensions,
      @NonNull LinearLayout duration15Layout, @NonNull LinearLayout duration60Layout,
      @NonNull ConstraintLayout container,
      @NonNull Guideline guideline7, @NonNull Guideline guideline8,
      @NonNull LinearLayout importExistsLayout, @NonNull TextView importReminderText,
      @NonNull TextView nextText, @NonNull LinearLayout ratio11,
      @NonNull LinearLayout ratio169Layout, @NonNull LinearLayout ratio23Layout,
      @NonNull LinearLayout ratio32Layout, @NonNull LinearLayout ratio34Layout,
      @NonNull LinearLayout ratio43Layout, @NonNull LinearLayout ratio45Layout,
      @NonNull LinearLayout ratio916Layout, @NonNull TextView ruleText,
      @NonNull TextView textView49, @NonNull TextView textView64, @NonNull TextView textView66,
      @NonNull TextView textView661, @NonNull TextView textView67,
      @NonNull TextView textView671, @NonNull TextView textView68,
      @NonNull TextView textView69, @NonNull TextView textView71, @NonNull TextView textView73,
      @NonNull TextView textView731, @NonNull TextView textView732,
      @NonNull TextView textView733, @NonNull TextView textView734, @NonNull TextView textView74,
      @NonNull TextView textView75, @NonNull View dividerTop, @NonNull View dividerBottom) {
    this.rootView = rootView;
    this.container = container;
    this.backButton = backButton;
    this.createNewLayout = createNewLayout;
    this.defaultDimensions = defaultDimensions;
    this.duration15Layout = duration15Layout;
    this.duration60Layout = duration60Layout;
    this.guideline7 = guideline7;
    this.guideline8 = guideline8;
    this.importExistsLayout = importExistsLayout;
    this.importReminderText = importReminderText;
    this.nextText = nextText;
    this.ratio11 = ratio11;
    this.ratio169Layout = ratio169Layout;
    this.ratio23Layout = ratio23Layout;
    this.ratio32Layout = ratio32Layout;
    this.ratio34Layout = ratio34Layout;
    this.ratio43Layout = ratio43Layout;
    this.ratio45Layout = ratio45Layout;
    this.ratio916Layout = ratio916Layout;
    this.ruleText = ruleText;
    this.textView49 = textView49;
    this.textView64 = textView64;
    this.textView66 = textView66;
    this.textView661 = textView661;
    this.textView67 = textView67;
    this.textView671 = textView671;
    this.textView68 = textView68;
    this.textView69 = textView69;
    this.textView71 = textView71;
    this.textView73 = textView73;
    this.textView731 = textView731;
    this.textView732 = textView732;
    this.textView733 = textView733;
    this.textView734 = textView734;
    this.textView74 = textView74;
    this.textView75 = textView75;
    this.dividerTop = dividerTop;
    this.dividerBottom = dividerBottom;
  }

  /**
   * Returns the same object that container holds.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TemplateSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout resource name differs from the class name, and inflate uses
    // fragment_a_e_template_setting. Inflating with attach false returns the root unattached; a
    // given parent only supplies its layout parameters.
    View root = inflater.inflate(R.layout.fragment_a_e_template_setting, parent, false);
    // parent must be non-null on this path; with attachToParent true and a null parent, addView
    // throws before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TemplateSettingBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID of the lookup in progress, so after a break it names the missing
    // view. Lookups stop at the first absence. For example, if ratio_3_2 is missing, ratio_3_4 and
    // everything after it are never searched, and the message names ratio_3_2.
    missingId: {
      id = R.id.back;
      // findChildViewById searches the root's children and their descendants, not the root itself.
      // An ID carried only by the root would come back null here.
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.create_new;
      LinearLayout createNewLayout = ViewBindings.findChildViewById(rootView, id);
      if (createNewLayout == null) {
        break missingId;
      }

      id = R.id.default_dimensions;
      RecyclerView defaultDimensions = ViewBindings.findChildViewById(rootView, id);
      if (defaultDimensions == null) {
        break missingId;
      }

      id = R.id.duration_15;
      LinearLayout duration15Layout = ViewBindings.findChildViewById(rootView, id);
      if (duration15Layout == null) {
        break missingId;
      }

      id = R.id.duration_60;
      LinearLayout duration60Layout = ViewBindings.findChildViewById(rootView, id);
      if (duration60Layout == null) {
        break missingId;
      }

      // The root cast sits between the duration and guideline lookups. A missing view among the
      // first five children is reported before a wrong root type is. A root of another type throws
      // ClassCastException only once those five were found.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.guideline7;
      Guideline guideline7 = ViewBindings.findChildViewById(rootView, id);
      if (guideline7 == null) {
        break missingId;
      }

      id = R.id.guideline8;
      Guideline guideline8 = ViewBindings.findChildViewById(rootView, id);
      if (guideline8 == null) {
        break missingId;
      }

      id = R.id.import_exists;
      LinearLayout importExistsLayout = ViewBindings.findChildViewById(rootView, id);
      if (importExistsLayout == null) {
        break missingId;
      }

      id = R.id.import_reminder;
      TextView importReminderText = ViewBindings.findChildViewById(rootView, id);
      if (importReminderText == null) {
        break missingId;
      }

      id = R.id.next;
      TextView nextText = ViewBindings.findChildViewById(rootView, id);
      if (nextText == null) {
        break missingId;
      }

      id = R.id.ratio_1_1;
      LinearLayout ratio11 = ViewBindings.findChildViewById(rootView, id);
      if (ratio11 == null) {
        break missingId;
      }

      id = R.id.ratio_16_9;
      LinearLayout ratio169Layout = ViewBindings.findChildViewById(rootView, id);
      if (ratio169Layout == null) {
        break missingId;
      }

      id = R.id.ratio_2_3;
      LinearLayout ratio23Layout = ViewBindings.findChildViewById(rootView, id);
      if (ratio23Layout == null) {
        break missingId;
      }

      id = R.id.ratio_3_2;
      LinearLayout ratio32Layout = ViewBindings.findChildViewById(rootView, id);
      if (ratio32Layout == null) {
        break missingId;
      }

      id = R.id.ratio_3_4;
      LinearLayout ratio34Layout = ViewBindings.findChildViewById(rootView, id);
      if (ratio34Layout == null) {
        break missingId;
      }

      id = R.id.ratio_4_3;
      LinearLayout ratio43Layout = ViewBindings.findChildViewById(rootView, id);
      if (ratio43Layout == null) {
        break missingId;
      }

      id = R.id.ratio_4_5;
      LinearLayout ratio45Layout = ViewBindings.findChildViewById(rootView, id);
      if (ratio45Layout == null) {
        break missingId;
      }

      id = R.id.ratio_9_16;
      LinearLayout ratio916Layout = ViewBindings.findChildViewById(rootView, id);
      if (ratio916Layout == null) {
        break missingId;
      }

      id = R.id.rule;
      TextView ruleText = ViewBindings.findChildViewById(rootView, id);
      if (ruleText == null) {
        break missingId;
      }

      // The label lookups run in the same order as the constructor parameters. Reordering them
      // would change which missing ID is reported first, but not the binding built when all are
      // present.
      id = R.id.textView49;
      TextView textView49 = ViewBindings.findChildViewById(rootView, id);
      if (textView49 == null) {
        break missingId;
      }

      id = R.id.textView64;
      TextView textView64 = ViewBindings.findChildViewById(rootView, id);
      if (textView64 == null) {
        break missingId;
      }

      id = R.id.textView66;
      TextView textView66 = ViewBindings.findChildViewById(rootView, id);
      if (textView66 == null) {
        break missingId;
      }

      id = R.id.textView661;
      TextView textView661 = ViewBindings.findChildViewById(rootView, id);
      if (textView661 == null) {
        break missingId;
      }

      id = R.id.textView67;
      TextView textView67 = ViewBindings.findChildViewById(rootView, id);
      if (textView67 == null) {
        break missingId;
      }

      id = R.id.textView671;
      TextView textView671 = ViewBindings.findChildViewById(rootView, id);
      if (textView671 == null) {
        break missingId;
      }

      id = R.id.textView68;
      TextView textView68 = ViewBindings.findChildViewById(rootView, id);
      if (textView68 == null) {
        break missingId;
      }

      id = R.id.textView69;
      TextView textView69 = ViewBindings.findChildViewById(rootView, id);
      if (textView69 == null) {
        break missingId;
      }

      id = R.id.textView71;
      TextView textView71 = ViewBindings.findChildViewById(rootView, id);
      if (textView71 == null) {
        break missingId;
      }

      id = R.id.textView73;
      TextView textView73 = ViewBindings.findChildViewById(rootView, id);
      if (textView73 == null) {
        break missingId;
      }

      id = R.id.textView731;
      TextView textView731 = ViewBindings.findChildViewById(rootView, id);
      if (textView731 == null) {
        break missingId;
      }

      id = R.id.textView732;
      TextView textView732 = ViewBindings.findChildViewById(rootView, id);
      if (textView732 == null) {
        break missingId;
      }

      id = R.id.textView733;
      TextView textView733 = ViewBindings.findChildViewById(rootView, id);
      if (textView733 == null) {
        break missingId;
      }

      id = R.id.textView734;
      TextView textView734 = ViewBindings.findChildViewById(rootView, id);
      if (textView734 == null) {
        break missingId;
      }

      id = R.id.textView74;
      TextView textView74 = ViewBindings.findChildViewById(rootView, id);
      if (textView74 == null) {
        break missingId;
      }

      id = R.id.textView75;
      TextView textView75 = ViewBindings.findChildViewById(rootView, id);
      if (textView75 == null) {
        break missingId;
      }

      // view2 and view3 are found as plain View, so these checks prove only that the IDs exist
      // beneath the root, not what kind of view they are.
      id = R.id.view2;
      View dividerTop = ViewBindings.findChildViewById(rootView, id);
      if (dividerTop == null) {
        break missingId;
      }

      id = R.id.view3;
      View dividerBottom = ViewBindings.findChildViewById(rootView, id);
      if (dividerBottom == null) {
        break missingId;
      }

      // Reached only when all 37 child lookups succeeded. rootView is cast again for the first
      // argument, and container holds the earlier cast of the same object, so both fields refer to
      // one view.
      return new TemplateSettingBinding((ConstraintLayout) rootView, backButton,
          createNewLayout, defaultDimensions, duration15Layout, duration60Layout, container,
          guideline7, guideline8, importExistsLayout, importReminderText, nextText, ratio11,
          ratio169Layout, ratio23Layout, ratio32Layout, ratio34Layout, ratio43Layout,
          ratio45Layout, ratio916Layout, ruleText, textView49, textView64, textView66, textView661,
          textView67, textView671, textView68, textView69, textView71, textView73, textView731,
          textView732, textView733, textView734, textView74, textView75, dividerTop, dividerBottom);
    }
    // getResourceName turns the saved integer ID into its full resource name for the message. If
    // rootView's resources do not know that ID, it throws Resources.NotFoundException instead, and
    // the NullPointerException is never built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
