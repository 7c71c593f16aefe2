/*
 * Holds typed references to the views of the template publish info layout so screen code can reach
 * them without its own lookups. Callers either call inflate, which inflates the layout and hands
 * the new tree to bind, or call bind directly on a tree that is already inflated. bind looks up
 * each required view in a fixed order and builds an instance only when every one is found. The
 * first lookup that returns null ends the search and raises an exception naming that id. All
 * fields are final and set once in the constructor, so an instance is a fixed snapshot of one view
 * tree.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

import com.elrirel.R;

public final class TemplatePublishInfoBinding implements ViewBinding {
  /**
   * The root of the bound tree, returned by getRoot. bind casts it to ConstraintLayout, so the
   * layout's root element must be one.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Filled from R.id.back2, not from an id named after the field, so a layout change must keep
   * that id.
   */
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ConstraintLayout cataContainer;

  @NonNull
  public final RecyclerView catagoryList;

  @NonNull
  public final ConstraintLayout chargemodeContainer;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView commissionHelp;

  @NonNull
  public final ConstraintLayout descContainer;

  @NonNull
  public final EditText editText2;

  @NonNull
  public final EditText editText3;

  @NonNull
  public final EditText editText5;

  @NonNull
  public final EditText editText6;

  @NonNull
  public final EditText editText7;

  /**
   * Same object as rootView. bind fills both from one cast of the root, and no separate lookup
   * happens for it.
   */
  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final TextView free;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  @NonNull
  public final ImageView imageView27;

  @NonNull
  public final ImageView imageView28;

  @NonNull
  public final ImageView imageView29;

  @NonNull
  public final ImageView imageView40;

  @NonNull
  public final ImageView imageView66;

  @NonNull
  public final ImageView imageView67;

  @NonNull
  public final TextView next2;

  @NonNull
  public final TextView noFree;

  @NonNull
  public final ConstraintLayout priceContainer;

  /**
   * Looked up by R.id.tag_container, while tagContainerLinear below uses R.id.tagcontainer. The
   * two ids differ only by an underscore, so renaming either in the layout must be matched in
   * bind.
   */
  @NonNull
  public final ConstraintLayout tagContainer;

  @NonNull
  public final LinearLayout tagContainerLinear;

  @NonNull
  public final FrameLayout templateCompatibilityCard;

  /**
   * A nested binding rather than a view. bind finds the included view by
   * R.id.template_compatibility_version and passes it to TemplateVersionBinding.bind, so that
   * view's children are reached through this object.
   */
  @NonNull
  public final TemplateVersionBinding templateCompatibilityVersion;

  @NonNull
  public final TextView textView141;

  @NonNull
  public final TextView textView148;

  @NonNull
  public final TextView textView76;

  @NonNull
  public final TextView textView77;

  @NonNull
  public final TextView textView78;

  @NonNull
  public final TextView textView83;

  @NonNull
  public final TextView textView84;

  @NonNull
  public final TextView textView86;

  @NonNull
  public final TextView textView89;

  @NonNull
  public final TextView textView93;

  @NonNull
  public final ConstraintLayout titleContainer;

  @NonNull
  public final TextView vipFree;

  /**
   * Only stores each argument. The NonNull annotations are not checked at runtime, so finding each
   * view is left to bind. The argument order must match the call in bind, where many neighbouring
   * parameters share a type and a swap would still compile.
   */
  public TemplatePublishInfoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backButton,
      @NonNull ConstraintLayout cataContainer, @NonNull RecyclerView catagoryList,
      @NonNull ConstraintLayout chargemodeContainer, @NonNull CheckBox checkBox,
      @NonNull ImageView commissionHelp, @NonNull ConstraintLayout descContainer,
      @NonNull EditText editText2, @NonNull EditText editText3, @NonNull EditText editText5,
      @NonNull EditText editText6, @NonNull EditText editText7, @NonNull ConstraintLayout rootContainer,
      @NonNull TextView free, @NonNull HorizontalScrollView horizontalScrollView,
      @NonNull ImageView imageView27, @NonNull ImageView imageView28, @NonNull ImageView imageView29,
      @NonNull ImageView imageView40, @NonNull ImageView imageView66, @NonNull ImageView imageView67,
      @NonNull TextView next2, @NonNull TextView noFree, @NonNull ConstraintLayout priceContainer,
      @NonNull ConstraintLayout tagContainer, @NonNull LinearLayout tagContainerLinear,
      @NonNull FrameLayout templateCompatibilityCard,
      @NonNull TemplateVersionBinding templateCompatibilityVersion, @NonNull TextView textView141,
      @NonNull TextView textView148, @NonNull TextView textView76, @NonNull TextView textView77,
      @NonNull TextView textView78, @NonNull TextView textView83, @NonNull TextView textView84,
      @NonNull TextView textView86, @NonNull TextView textView89, @NonNull TextView textView93,
      @NonNull ConstraintLayout titleContainer, @NonNull TextView vipFree) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.cataContainer = cataContainer;
    this.catagoryList = catagoryList;
    this.chargemodeContainer = chargemodeContainer;
    this.checkBox = checkBox;
    this.commissionHelp = commissionHelp;
    this.descContainer = descContainer;
    this.editText2 = editText2;
    this.editText3 = editText3;
    this.editText5 = editText5;
    this.editText6 = editText6;
    this.editText7 = editText7;
    this.rootContainer = rootContainer;
    this.free = free;
    this.horizontalScrollView = horizontalScrollView;
    this.imageView27 = imageView27;
    this.imageView28 = imageView28;
    this.imageView29 = imageView29;
    this.imageView40 = imageView40;
    this.imageView66 = imageView66;
    this.imageView67 = imageView67;
    this.next2 = next2;
    this.noFree = noFree;
    this.priceContainer = priceContainer;
    this.tagContainer = tagContainer;
    this.tagContainerLinear = tagContainerLinear;
    this.templateCompatibilityCard = templateCompatibilityCard;
    this.templateCompatibilityVersion = templateCompatibilityVersion;
    this.textView141 = textView141;
    this.textView148 = textView148;
    this.textView76 = textView76;
    this.textView77 = textView77;
    this.textView78 = textView78;
    this.textView83 = textView83;
    this.textView84 = textView84;
    this.textView86 = textView86;
    this.textView89 = textView89;
    this.textView93 = textView93;
    this.titleContainer = titleContainer;
    this.vipFree = vipFree;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root view that bind received, without any lookup.
    return rootView;
  }

  @NonNull
  public static TemplatePublishInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false while still passing parent, so the
    // inflater can build layout parameters from that parent. Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.fragment_a_e_template_publish_info, parent, false);
    // The root is added as the parent's last child before any view is bound. If bind then throws
    // for a missing view, the tree has already been attached.
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegates all lookups to bind, so inflate fails in the same way bind does.
    return bind(root);
  }

  @NonNull
  public static TemplatePublishInfoBinding bind(@NonNull View rootView) {
    // Every lookup that finds no view leaves the block with its id set, for the error below.
    int id;
    // Labeled block. A break jumps past the constructor call straight to the error code after the
    // block. The block itself always ends in return, so control reaches that error code only
    // through a break.
    missingId: {
      // Lookups run in this fixed order, and only the first missing id is reported. For example,
      // if both back2 and free are absent, the message names back2 and free is never checked.
      id = R.id.back2;
      // A null result from the lookup counts as a missing view and ends the block with id still
      // set to this step's id.
      ImageView backButton = ViewFinder.findViewRecursive(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cata_container;
      ConstraintLayout cataContainer = ViewFinder.findViewRecursive(rootView, id);
      if (cataContainer == null) {
        break missingId;
      }

      id = R.id.catagory_list;
      RecyclerView catagoryList = ViewFinder.findViewRecursive(rootView, id);
      if (catagoryList == null) {
        break missingId;
      }

      id = R.id.chargemode_container;
      ConstraintLayout chargemodeContainer = ViewFinder.findViewRecursive(rootView, id);
      if (chargemodeContainer == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = ViewFinder.findViewRecursive(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.commission_help;
      ImageView commissionHelp = ViewFinder.findViewRecursive(rootView, id);
      if (commissionHelp == null) {
        break missingId;
      }

      id = R.id.desc_container;
      ConstraintLayout descContainer = ViewFinder.findViewRecursive(rootView, id);
      if (descContainer == null) {
        break missingId;
      }

      id = R.id.editText2;
      EditText editText2 = ViewFinder.findViewRecursive(rootView, id);
      if (editText2 == null) {
        break missingId;
      }

      id = R.id.editText3;
      EditText editText3 = ViewFinder.findViewRecursive(rootView, id);
      if (editText3 == null) {
        break missingId;
      }

      id = R.id.editText5;
      EditText editText5 = ViewFinder.findViewRecursive(rootView, id);
      if (editText5 == null) {
        break missingId;
      }

      id = R.id.editText6;
      EditText editText6 = ViewFinder.findViewRecursive(rootView, id);
      if (editText6 == null) {
        break missingId;
      }

      id = R.id.editText7;
      EditText editText7 = ViewFinder.findViewRecursive(rootView, id);
      if (editText7 == null) {
        break missingId;
      }

      // No lookup is needed here because the root itself serves as rootContainer. A root that is
      // not a ConstraintLayout throws ClassCastException at this cast, before the remaining
      // lookups run.
      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

      id = R.id.free;
      TextView free = ViewFinder.findViewRecursive(rootView, id);
      if (free == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView;
      HorizontalScrollView horizontalScrollView = ViewFinder.findViewRecursive(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      id = R.id.imageView27;
      ImageView imageView27 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView27 == null) {
        break missingId;
      }

      id = R.id.imageView28;
      ImageView imageView28 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView28 == null) {
        break missingId;
      }

      id = R.id.imageView29;
      ImageView imageView29 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView29 == null) {
        break missingId;
      }

      id = R.id.imageView40;
      ImageView imageView40 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView40 == null) {
        break missingId;
      }

      id = R.id.imageView66;
      ImageView imageView66 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView66 == null) {
        break missingId;
      }

      id = R.id.imageView67;
      ImageView imageView67 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView67 == null) {
        break missingId;
      }

      id = R.id.next2;
      TextView next2 = ViewFinder.findViewRecursive(rootView, id);
      if (next2 == null) {
        break missingId;
      }

      id = R.id.nofree;
      TextView noFree = ViewFinder.findViewRecursive(rootView, id);
      if (noFree == null) {
        break missingId;
      }

      id = R.id.price_container;
      ConstraintLayout priceContainer = ViewFinder.findViewRecursive(rootView, id);
      if (priceContainer == null) {
        break missingId;
      }

      id = R.id.tag_container;
      ConstraintLayout tagContainer = ViewFinder.findViewRecursive(rootView, id);
      if (tagContainer == null) {
        break missingId;
      }

      id = R.id.tagcontainer;
      LinearLayout tagContainerLinear = ViewFinder.findViewRecursive(rootView, id);
      if (tagContainerLinear == null) {
        break missingId;
      }

      id = R.id.template_compatibility_card;
      FrameLayout templateCompatibilityCard = ViewFinder.findViewRecursive(rootView, id);
      if (templateCompatibilityCard == null) {
        break missingId;
      }

      id = R.id.template_compatibility_version;
      // Kept as a plain View because only the nested binding below uses it.
      View templateCompatibilityVersion = ViewFinder.findViewRecursive(rootView, id);
      if (templateCompatibilityVersion == null) {
        break missingId;
      }
      // Runs before textView141 and the later lookups. Any exception thrown by the nested bind
      // therefore stops this binding before those ids are checked, and it propagates instead of
      // the missing-id error below.
      TemplateVersionBinding binding_templateCompatibilityVersion = TemplateVersionBinding.bind(templateCompatibilityVersion);

      id = R.id.textView141;
      TextView textView141 = ViewFinder.findViewRecursive(rootView, id);
      if (textView141 == null) {
        break missingId;
      }

      id = R.id.textView148;
      TextView textView148 = ViewFinder.findViewRecursive(rootView, id);
      if (textView148 == null) {
        break missingId;
      }

      id = R.id.textView76;
      TextView textView76 = ViewFinder.findViewRecursive(rootView, id);
      if (textView76 == null) {
        break missingId;
      }

      id = R.id.textView77;
      TextView textView77 = ViewFinder.findViewRecursive(rootView, id);
      if (textView77 == null) {
        break missingId;
      }

      id = R.id.textView78;
      TextView textView78 = ViewFinder.findViewRecursive(rootView, id);
      if (textView78 == null) {
        break missingId;
      }

      id = R.id.textView83;
      TextView textView83 = ViewFinder.findViewRecursive(rootView, id);
      if (textView83 == null) {
        break missingId;
      }

      id = R.id.textView84;
      TextView textView84 = ViewFinder.findViewRecursive(rootView, id);
      if (textView84 == null) {
        break missingId;
      }

      id = R.id.textView86;
      TextView textView86 = ViewFinder.findViewRecursive(rootView, id);
      if (textView86 == null) {
        break missingId;
      }

      id = R.id.textView89;
      TextView textView89 = ViewFinder.findViewRecursive(rootView, id);
      if (textView89 == null) {
        break missingId;
      }

      id = R.id.textView93;
      TextView textView93 = ViewFinder.findViewRecursive(rootView, id);
      if (textView93 == null) {
        break missingId;
      }

      id = R.id.title_container;
      ConstraintLayout titleContainer = ViewFinder.findViewRecursive(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.vip_free;
      TextView vipFree = ViewFinder.findViewRecursive(rootView, id);
      if (vipFree == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is cast again here, so rootView and
      // rootContainer hold the same object.
      return new TemplatePublishInfoBinding((ConstraintLayout) rootView, backButton, cataContainer,
          catagoryList, chargemodeContainer, checkBox, commissionHelp, descContainer, editText2,
          editText3, editText5, editText6, editText7, rootContainer, free, horizontalScrollView,
          imageView27, imageView28, imageView29, imageView40, imageView66, imageView67, next2,
          noFree, priceContainer, tagContainer, tagContainerLinear, templateCompatibilityCard,
          binding_templateCompatibilityVersion, textView141, textView148, textView76, textView77,
          textView78, textView83, textView84, textView86, textView89, textView93, titleContainer,
          vipFree);
    }
    // Converts the numeric id left by the failing step into its full resource name. For example,
    // when R.id.free was not found, the message ends in a name of the form package:id/free rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as an exception carrying that name, not as a null result, so callers
    // never receive a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
