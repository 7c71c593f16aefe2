/*
 * Lays activities and dialogs out edge to edge and pads their content view by the system bar
 * insets itself. Setup makes the bars transparent, stops the decor from fitting insets, and
 * installs a SystemBarScrimDrawable as both the content view's background and its
 * R.id.system_bar_insets_controller tag. That tag marks a view as set up and is how applyInsets,
 * setExemptView and getExemptViewImeInset reach the shared state. applyInsets stores the latest
 * insets and keyboard decision on the drawable, whose pre-draw pass samples edge colors to paint
 * the padding bands and choose light or dark bar icons.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.core.view.WindowCompat;

import com.elrirel.R;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;

import java.util.HashSet;
import java.util.Set;

public final class WindowInsetsHelper {

  /**
   * Makes the activity draw edge-to-edge and installs the insets controller on its content view.
   */
  public static void setupActivityEdgeToEdge(final Activity activity) {
    // Nothing is set up when the activity has no content view.
    ViewGroup contentView = activity.findViewById(android.R.id.content);
    if (contentView == null) {
      return;
    }
    // The tag check means repeat calls only re-request insets.
    if (contentView.getTag(R.id.system_bar_insets_controller) == null) {
      Window window = activity.getWindow();

      makeWindowTransparent(window);
      // With decor fitting off, the window passes insets through, and applyInsets turns them into
      // padding.
      WindowCompat.setDecorFitsSystemWindows(window, false);

      applyShortEdges(window);

      // Replace the adjust mode with SOFT_INPUT_ADJUST_RESIZE.
      window.setSoftInputMode((window.getAttributes().softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      // A translucent theme makes the drawable's fallback background transparent instead of the
      // app background color.
      TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
      boolean translucent = a.getBoolean(0, false);
      a.recycle();

      installInsetsController(window, contentView, translucent, true);
    }
    // Force the content view to request insets if it has not already done so.
    ViewCompat.requestApplyInsets(contentView);
  }




  /**
   * Composites the colors drawn at point (x, y), in this view's coordinates, starting from
   * defaultColor. Only ColorDrawable backgrounds count, with their alpha scaled by the view's
   * alpha. Each visible, non-transparent child that contains the point is then visited in child
   * order, so later children layer on top. Example: a point at (50, 20) in an unscrolled parent
   * lands at (10, 10) in a child placed at (40, 10).
   */
  public static int findBackgroundColorAt(View view, float x, float y, int defaultColor) {
    Drawable background = view.getBackground();
    if (background instanceof ColorDrawable) {
      int backgroundColor = ((ColorDrawable) background).getColor();
      int effectiveBackgroundColor =
          ColorUtils.setAlphaComponent(backgroundColor, Math.round(Color.alpha(backgroundColor) * view.getAlpha()));
      defaultColor = ColorUtils.compositeColors(effectiveBackgroundColor, defaultColor);
    }
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        if (child.getVisibility() == View.VISIBLE && child.getAlpha() != 0) {
          float childX = x + viewGroup.getScrollX() - child.getX();
          float childY = y + viewGroup.getScrollY() - child.getY();
          if (childX >= 0
              && childY >= 0
              && childX < child.getWidth()
              && childY < child.getHeight()) {
            defaultColor = findBackgroundColorAt(child, childX, childY, defaultColor);
          }
        }
      }
    }
    return defaultColor;
  }



  /**
   * The cutout mode exists only from API 28; SHORT_EDGES lets the window extend into cutouts on
   * the short screen edges.
   */
  public static void applyShortEdges(Window window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attributes);
    }
  }

  /**
   * Turns a dialog into a full-screen window whose first content child sits at the bottom like a
   * sheet. The bar appearance is copied from the host activity on every call, even when the
   * controller is already installed.
   */
  public static void setupDialogEdgeToEdge(final Dialog dialog) {
    syncDialogBarAppearance(dialog);
    Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    ViewGroup contentView = window.findViewById(android.R.id.content);
    // The dialog's own layout must already be in the content view, where it is the first child.
    if (contentView == null || contentView.getChildCount() == 0) {
      return;
    }

    if (contentView.getTag(R.id.system_bar_insets_controller) == null) {
      View decorView = contentView.getChildAt(0);
      // Full width, wrapping its height, pinned to the bottom of the full-screen content view.
      decorView.setLayoutParams(
          new FrameLayout.LayoutParams(
              WindowManager.LayoutParams.MATCH_PARENT,
              WindowManager.LayoutParams.WRAP_CONTENT,
              Gravity.BOTTOM));
      decorView.setClickable(true); // So that clicks on it don't close the dialog.

      // The clickable child consumes its own clicks, so only taps on the uncovered area reach this
      // listener.
      contentView.setOnClickListener(
          view -> {
            dialog.cancel(); // As long as the touch is not on our decor view.
          });


      // A transparent window background leaves all painting to the scrim drawable.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      // Lay the window out over the entire screen.
      window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);


      WindowCompat.setDecorFitsSystemWindows(window, false);
      applyShortEdges(window);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Insets are applied manually, so the window fits none of them itself.
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.setFitInsetsTypes(0);
        window.setAttributes(attributes);
      }

      // Passing translucent as true gives a transparent fallback color, so the area above the
      // sheet stays see-through.
      installInsetsController(window, contentView, true, false);
    }

    // The window fills the screen; insets are applied to the content view as padding.
    window.setLayout(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    // Force the content view to request insets if it has not already done so.
    ViewCompat.requestApplyInsets(contentView);
  }

  /**
   * Creates and apply a SystemBarScrimDrawable insets controller to the given content view.
   *
   * @param window The content view's window.
   * @param contentView The ViewGroup to apply as an insets controller.
   * @param translucent Whether the window is translucent; if so, the fallback background color is
   *     transparent.
   * @param isActivityWindow Whether the window to apply the insets controller to belongs to an
   *     Activity. False for dialogs that appear as a bottom sheet.
   */
  public static void installInsetsController(
      final Window window,
      final ViewGroup contentView,
      boolean translucent,
      boolean isActivityWindow) {
    if (contentView.getTag(R.id.system_bar_insets_controller) != null) {
      return; // Already set up.
    }

    final SystemBarScrimDrawable systemBarScrimDrawable =
        new SystemBarScrimDrawable(window, contentView, translucent, isActivityWindow);

    // The tag is set before the insets listener is added because applyInsets reads the drawable
    // back from it.
    contentView.setTag(R.id.system_bar_insets_controller, systemBarScrimDrawable);

    // Without this the view could apply insets as its own padding, on top of the padding that
    // applyInsets sets.
    contentView.setFitsSystemWindows(false);
    // The original background is kept inside the drawable and drawn beneath the bands.
    contentView.setBackground(systemBarScrimDrawable);

    // applyInsets returns the insets with the handled types zeroed, so children do not pad for
    // them again.
    ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyInsets(contentView, insets));

    // The pre-draw listener resamples edge colors before each draw; focus changes can change
    // whether the keyboard inset is padded.
    contentView.getViewTreeObserver().addOnPreDrawListener(systemBarScrimDrawable);
    contentView.getViewTreeObserver().addOnGlobalFocusChangeListener(systemBarScrimDrawable);
  }

  /**
   * Background drawable and shared state for one content view. It paints the view's original
   * background plus colored bands over the padding, and holds the insets and keyboard decision
   * used by applyInsets.
   */
  public static final class SystemBarScrimDrawable extends Drawable
      implements ViewTreeObserver.OnPreDrawListener,
          ViewTreeObserver.OnGlobalFocusChangeListener {
    public final Paint paint = new Paint();
    public final Window window;
    public final ViewGroup contentView;
    public final boolean isActivityWindow;
    /**
     * The padding the content view had before setup. applyInsets adds insets to these values each
     * time, so padding never accumulates across calls.
     */
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final Drawable originalBackground;
    /**
     * The color of a ColorDrawable original background; otherwise transparent for translucent
     * windows, otherwise R.color.bkground.
     */
    public final int backgroundColor;
    /**
     * The last sampled edge colors, used by draw and compared in onPreDraw to decide whether to
     * invalidate.
     */
    public int topColor;
    public int bottomColor;
    public int leftColor;
    public int rightColor;
    public int scrimColor;
    /**
     * When true, applyInsets leaves the keyboard inset out of the padding.
     */
    public boolean navigationBarVisible;
    public WindowInsetsCompat lastInsets;
    /**
     * Navigation bar insets from the last applyInsets; a nonzero left or right value means the
     * navigation bar is on a side.
     */
    public Insets staticInsets = Insets.NONE;
    public final Set<View> exemptViews = new HashSet<>();

    public SystemBarScrimDrawable(
        Window window, ViewGroup contentView, boolean translucent, boolean isActivityWindow) {
      this.window = window;
      this.contentView = contentView;
      this.isActivityWindow = isActivityWindow;

      paddingLeft = contentView.getPaddingLeft();
      paddingTop = contentView.getPaddingTop();
      paddingRight = contentView.getPaddingRight();
      paddingBottom = contentView.getPaddingBottom();

      originalBackground = contentView.getBackground();

      backgroundColor =
          originalBackground instanceof ColorDrawable
              ? ((ColorDrawable) originalBackground).getColor()
              : translucent ? Color.TRANSPARENT : contentView.getResources().getColor(R.color.bkground);
      topColor = leftColor = rightColor = bottomColor = backgroundColor;
    }

    @Override
    public boolean onPreDraw() {
      // If the padding takes the whole width or height there is nothing to sample, and returning
      // true lets drawing go on.
      if (contentView.getWidth() <= contentView.getPaddingLeft() + contentView.getPaddingRight()
          || contentView.getHeight() <= contentView.getPaddingTop() + contentView.getPaddingBottom()) {
        return true;
      }
      // The center of the unpadded area, for example (0 + 1080 - 0) / 2 = 540 for a 1080 pixel
      // wide view with no side padding.
      float horizontalCenter =
          (contentView.getPaddingLeft()
                  + contentView.getWidth()
                  - contentView.getPaddingRight())
              / 2f;
      float verticalCenter =
          (contentView.getPaddingTop()
                  + contentView.getHeight()
                  - contentView.getPaddingBottom())
              / 2f;

      // The top and bottom colors come from the first and last content rows next to the bars.
      int topColor =
          findBackgroundColorAt(
              contentView, horizontalCenter, contentView.getPaddingTop(), backgroundColor);
      int bottomColor =
          findBackgroundColorAt(
              contentView,
              horizontalCenter,
              contentView.getHeight() - contentView.getPaddingBottom() - 1,
              backgroundColor);

      // Dialogs sample the sides at the bottom row, where the sheet is; activities use the
      // vertical center.
      float sideColorsY = isActivityWindow ? verticalCenter
          : contentView.getHeight() - contentView.getPaddingBottom() - 1;
      int leftColor =
          findBackgroundColorAt(
              contentView, contentView.getPaddingLeft(), sideColorsY, backgroundColor);
      int rightColor =
          findBackgroundColorAt(
              contentView,
              contentView.getWidth() - contentView.getPaddingRight() - 1,
              sideColorsY,
              backgroundColor);

      // Below API 26, light bottom and side colors are replaced with black.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        if (ColorUtils.calculateLuminance(bottomColor) > 0.5) {
          bottomColor = Color.BLACK;
        }
        if (ColorUtils.calculateLuminance(leftColor) > 0.5) {
          leftColor = Color.BLACK;
        }
        if (ColorUtils.calculateLuminance(rightColor) > 0.5) {
          rightColor = Color.BLACK;
        }
      }

      // Invalidation schedules a draw, which runs onPreDraw again, so invalidating only on change
      // stops a redraw on every frame.
      if (topColor != this.topColor
          || bottomColor != this.bottomColor
          || leftColor != this.leftColor
          || rightColor != this.rightColor) {
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        this.leftColor = leftColor;
        this.rightColor = rightColor;
        invalidateSelf();
      }

      // With a side navigation bar, the local bottomColor is resampled from that side's center so
      // icon brightness follows the color beside the bar. The stored bottomColor has already been
      // set.
      if (staticInsets.right > 0) {
        bottomColor =
            findBackgroundColorAt(
                contentView,
                contentView.getWidth() - contentView.getPaddingRight() - 1,
                verticalCenter,
                backgroundColor);
      } else if (staticInsets.left > 0) {
        bottomColor =
            findBackgroundColorAt(
                contentView, contentView.getPaddingLeft(), verticalCenter, backgroundColor);
      }

      // Light nav bar icons when the bottom color is light else dark nav bar icons
      final WindowInsetsControllerCompat controller =
          WindowCompat.getInsetsController(window, window.getDecorView());
      final boolean navLight = ColorUtils.calculateLuminance(bottomColor) > 0.5;
      final boolean statusLight = ColorUtils.calculateLuminance(topColor) > 0.5;

      // For dialogs with side insets, add a scrim when the side color contrasts with the nav bar
      // icons.
      int desiredScrimColor = Color.TRANSPARENT;
      boolean hasSideInsets = staticInsets.right > 0 || staticInsets.left > 0;
      int sideColor = staticInsets.right > 0 ? rightColor : leftColor;
      // Example: a light bottom gives dark icons, so a dark side beside a dialog gets the
      // translucent white scrim to keep the icons visible. The opposite case gets translucent
      // black.
      if (!isActivityWindow && hasSideInsets && (ColorUtils.calculateLuminance(sideColor) > 0.5) != navLight) {
        desiredScrimColor = navLight ? 0x99FFFFFF : 0x99000000;
      }

      if (desiredScrimColor != scrimColor) {
        scrimColor = desiredScrimColor;
        invalidateSelf();
      }

      // Dialogs leave the status bar alone because syncDialogBarAppearance copies it from the
      // activity. Each setter is called only when the value differs.
      if (isActivityWindow && controller.isAppearanceLightStatusBars() != statusLight) {
        controller.setAppearanceLightStatusBars(statusLight);
      }
      if (controller.isAppearanceLightNavigationBars() != navLight) {
        controller.setAppearanceLightNavigationBars(navLight);
      }
      return true;
    }

    @Override
    public void draw(Canvas canvas) {
      // The background color goes first, then the original background stretched over the drawable
      // bounds.
      canvas.drawColor(backgroundColor);
      if (originalBackground != null) {
        originalBackground.setBounds(getBounds());
        originalBackground.draw(canvas);
      }

      int width = contentView.getWidth();
      int height = contentView.getHeight();
      paint.setColor(topColor);
      // The top and bottom bands span the full width over the top and bottom padding.
      canvas.drawRect(0, 0, width, contentView.getPaddingTop(), paint);
      paint.setColor(bottomColor);
      canvas.drawRect(
          0, height - contentView.getPaddingBottom(), width, height, paint);

      // For dialogs the side bands start at the sheet's top, so the space above it stays
      // unpainted. For example, top padding 60 and sheet top 900 give 900.
      final int systemBarTop =
          !isActivityWindow && contentView.getChildCount() > 0
              ? Math.max(
                  contentView.getPaddingTop(), contentView.getChildAt(0).getTop())
              : contentView.getPaddingTop();

      // Where there is a static side inset, the scrim color is composited over the side color.
      paint.setColor(
          staticInsets.left > 0 ? ColorUtils.compositeColors(scrimColor, leftColor) : leftColor);
      canvas.drawRect(
          0, systemBarTop, contentView.getPaddingLeft(), height - contentView.getPaddingBottom(), paint);
      paint.setColor(
          staticInsets.right > 0 ? ColorUtils.compositeColors(scrimColor, rightColor) : rightColor);
      canvas.drawRect(
          width - contentView.getPaddingRight(), systemBarTop, width, height - contentView.getPaddingBottom(), paint);
    }

    @Override
    public void setAlpha(int alpha) {} // Do nothing.

    @Override
    public void setColorFilter(ColorFilter colorFilter) {} // Do nothing.

    @Override
    public int getOpacity() {
      // Only a fully opaque background color reports OPAQUE; the original background and the bands
      // are not considered.
      if (Color.alpha(backgroundColor) == 255) {
        return PixelFormat.OPAQUE;
      }
      return PixelFormat.TRANSLUCENT;
    }

    /**
     * Reruns applyInsets with the cached insets or the root insets. When neither exists yet, it
     * asks for a new insets pass.
     */
    public final void updateWindowInsets() {
      WindowInsetsCompat windowInsets = lastInsets != null ? lastInsets : ViewCompat.getRootWindowInsets(contentView);
      if (windowInsets != null) {
        ViewCompat.dispatchApplyWindowInsets(contentView, windowInsets);
      } else {
        ViewCompat.requestApplyInsets(contentView);
      }
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
      // With no exempt views and the flag off, applyInsets would compute the flag as false again,
      // so the padding cannot change.
      if (exemptViews.isEmpty() && !navigationBarVisible) {
        return;
      }
      updateWindowInsets();
    }
  }

  /**
   * Pads the content view by the system bar insets (and the IME inset unless exempt) and returns
   * the insets with those types set to none.
   */
  public static WindowInsetsCompat applyInsets(
      ViewGroup viewWindow, WindowInsetsCompat windowInsets) {
    // The tag must hold a drawable; installInsetsController sets it before registering this
    // listener.
    SystemBarScrimDrawable scrimDrawable = (SystemBarScrimDrawable) viewWindow.getTag(R.id.system_bar_insets_controller);

    // This is a type mask for the keyboard, not an inset value.
    final int imeBottomInset = Type.ime();
    // Cached for updateWindowInsets and getExemptViewImeInset.
    scrimDrawable.lastInsets = windowInsets;

    View focusedView = viewWindow.findFocus();
    boolean focusedViewRequiresIme =
        focusedView != null && scrimDrawable.exemptViews.contains(focusedView);
    boolean hasTextEditorFocus =
        focusedView != null && !focusedViewRequiresIme && focusedView.onCheckIsTextEditor();
    // A focused exempt view turns the flag on. Otherwise the flag stays on only if it was already
    // on, no non-exempt text editor has focus, and the keyboard is still showing. Example: after
    // an exempt field takes focus with the keyboard up, focusing an ordinary field switches the
    // flag off and the keyboard inset is padded again.
    scrimDrawable.navigationBarVisible =
        focusedViewRequiresIme
            || (scrimDrawable.navigationBarVisible
                && !hasTextEditorFocus && windowInsets.getInsets(imeBottomInset).bottom > 0);

    int systemBarsType = Type.systemBars() | Type.displayCutout();
    int windowInsetsType = systemBarsType;
    if (!scrimDrawable.navigationBarVisible) {

      // The keyboard inset joins the padding only when the flag is off.
      windowInsetsType |= imeBottomInset;
    }
    Insets windowInsetsWithoutIme = windowInsets.getInsets(windowInsetsType);
    scrimDrawable.staticInsets = windowInsets.getInsets(Type.navigationBars());

    // The padding is the original padding plus the insets. A status bar of 63 over a top padding
    // of 0 gives 63, on every call.
    viewWindow.setPadding(
        scrimDrawable.paddingLeft + windowInsetsWithoutIme.left,
        scrimDrawable.paddingTop + windowInsetsWithoutIme.top,
        scrimDrawable.paddingRight + windowInsetsWithoutIme.right,
        scrimDrawable.paddingBottom + windowInsetsWithoutIme.bottom);

    scrimDrawable.invalidateSelf();

    // The handled types are zeroed for children. The ignoring-visibility call gets only system
    // bars and cutout, because the builder does not accept the IME type there.
    return new WindowInsetsCompat.Builder(windowInsets)
        .setInsets(windowInsetsType, Insets.NONE)
        .setInsetsIgnoringVisibility(systemBarsType, Insets.NONE)
        .build();
  }


  /**
   * Makes the dialog window transparent and copies the system bar appearance of the host Activity
   * to it.
   */
  public static void syncDialogBarAppearance(Dialog dialog) {
    Window window = dialog.getWindow();
    if (window == null) {
      return;
    }

    makeWindowTransparent(window);

    // Without a host activity, the window is only made transparent.
    Activity activity = findActivity(dialog.getContext());
    if (activity != null) {
      WindowInsetsControllerCompat activityController =
          WindowCompat.getInsetsController(
              activity.getWindow(), activity.getWindow().getDecorView());
      WindowInsetsControllerCompat dialogController = WindowCompat.getInsetsController(window, window.getDecorView());

      dialogController.setAppearanceLightNavigationBars(activityController.isAppearanceLightNavigationBars());
      dialogController.setAppearanceLightStatusBars(activityController.isAppearanceLightStatusBars());
    }
  }

  /** Marks a view as exempt (or not) from the IME padding of its activity's content view. */
  public static void setExemptView(View v, boolean exempt) {
    Activity activity = findActivity(v.getContext());
    if (activity == null) {
      return;
    }
    // Makes sure the controller and its tag exist before the drawable is read.
    setupActivityEdgeToEdge(activity);
    ViewGroup contentView = activity.findViewById(android.R.id.content);
    SystemBarScrimDrawable systemBarScrimDrawable =
        (SystemBarScrimDrawable)
            contentView.getTag(R.id.system_bar_insets_controller);
    if (exempt) {
      systemBarScrimDrawable.exemptViews.add(v);
    } else {
      systemBarScrimDrawable.exemptViews.remove(v);
    }
    // Re-applies insets at once so the padding reflects the new exemption.
    systemBarScrimDrawable.updateWindowInsets();
  }

  /**
   * Returns the bottom IME inset for an exempt view while its exemption is active, otherwise 0.
   */
  public static int getExemptViewImeInset(View view) {
    Activity activity = findActivity(view.getContext());
    if (activity == null) {
      return 0;
    }
    View contentView = activity.findViewById(android.R.id.content);
    if (contentView == null) {
      return 0;
    }
    SystemBarScrimDrawable scrimDrawable =
        (SystemBarScrimDrawable) contentView.getTag(R.id.system_bar_insets_controller);
    // A nonzero value is returned only while the padding leaves out the keyboard for this view, so
    // the view has to make room for it itself.
    if (scrimDrawable != null
        && scrimDrawable.navigationBarVisible
        && scrimDrawable.exemptViews.contains(view)
        && scrimDrawable.lastInsets != null) {
      return scrimDrawable.lastInsets.getInsets(Type.ime()).bottom;
    }
    return 0;
  }

  /**
   * Unwraps ContextWrapper layers until an Activity is found. A non-wrapper context, null, or a
   * wrapper whose base is itself gives null.
   */
  public static Activity findActivity(Context context) {
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      Context baseContext = ((ContextWrapper) context).getBaseContext();
      if (baseContext == context) {
        break; // Should never happen but we don't want to loop infinitely if it does.
      }
      context = baseContext;
    }
    return null;
  }

  public static void makeWindowTransparent(Window window) {
    // Clearing the translucent flags and setting DRAWS_SYSTEM_BAR_BACKGROUNDS lets the transparent
    // bar colors below take effect.
    window.clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.setNavigationBarDividerColor(Color.TRANSPARENT);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From API 29 the system may add its own contrast scrim behind the bars; turning that off
      // leaves the bars fully transparent.
      window.setNavigationBarContrastEnforced(false);
      window.setStatusBarContrastEnforced(false);
    }
  }
}
