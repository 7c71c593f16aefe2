/*
 * Shows a text-entry screen as a fragment added to a container and the back stack, where the user
 * edits text, picks left, center or right alignment and switches between horizontal and vertical
 * layout, then gets the result through TextInputCallback. show or showInManager build the fragment
 * through newInstance, which stores the starting text, gravity and orientation; onCreateView then
 * runs initViews and bindListeners to wire up the views. Vertical mode lives in the text itself:
 * an InputFilter puts each inserted code point on its own line, and switching back to horizontal
 * removes those breaks. A global layout listener measures the soft keyboard to size the expression
 * list below the editor.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import analytics.AppSetting;
import app.async.TextInputCallback;
import app.geometry.CodePointIterator;
import app.state.LanguageUtils;
import app.util2.AppLogger;
import app.util2.AppUtils;
import fragments.FragmentCallbacks;
import de.ExpressionAdapter;

/**
 * 输入的fragment
 */
public class InputDialogs extends Fragment implements FragmentCallbacks {


    public final String tag = "Maker_Input_Text_Fragment";
    public TextInputCallback callback;

    /**
     * Points to the fragment most recently built by newInstance; being weak, it does not keep a
     * removed fragment alive, so get() may return null.
     */
    public static WeakReference<InputDialogs> instanceRef;

    public EditText inputEdit;
    public ImageButton cancelButton, okButton;
    public FragmentActivity activity;
    public RecyclerView hotExpressList;
    public Button recommendButton;
    /**
     * keyboardThreshold starts in dp and is turned into pixels in onCreateView. keyboardHeight
     * holds the last positive gap below that threshold, taken as the non-keyboard part of the
     * screen gap.
     */
    public int keyboardHeight, keyboardThreshold = 100;

    /**
     * The initial values are compared in the OK handler, so the callback fires only when text,
     * gravity or orientation has changed.
     */
    public String initialText = "";
    public int gravity = Gravity.CENTER_HORIZONTAL, initialGravity;
    public boolean vertical = false;
    public boolean initialVertical = false;
    public boolean showFunctionList = true;//是否现实笔刷列表

    /**
     * Rewrites inserted text in vertical mode so that every code point ends up on its own line; in
     * horizontal mode it returns null, which keeps the input as typed.
     */
    public InputFilter[] inputFilters = new InputFilter[]{
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    Log.d("TAG", "source  ==" + source + "  start=====" + start + "   end======" + end
                            + "   dest====" + dest + "  dstart===" + dstart + "  dend==" + dend);
                    // A lone newline passes through unchanged, so the user can still break lines
                    // by hand in vertical mode.
                    if (isVertical() && !source.equals("\n")) { //是否竖排
                        String prefix = "", preffix = "";
                        // A leading break is added only when the character before the insertion
                        // point exists and is not already a newline.
                        if (dend > 0 && dest.length() > 0 && dest.length() > (dend - 1) && dest.charAt(dend - 1) != '\n') {
                            preffix = "\n";
                        }
                        // A trailing break is added when inserting at the end of the text or
                        // before a character that is not a newline. Example: dest "ab", dend 2,
                        // source "cd" gives "\nc\nd\n".
                        if (dest.length() <= dend || dest.charAt(dend) != '\n') {
                            prefix = "\n";
                        }
                        StringBuilder sb = new StringBuilder();
                        final CodePointIterator it = new CodePointIterator(source.toString());
                        int index = 0;
                        while (it.hasNext()) {
                            char[] chars = it.nextChars();
                            if (index == 0) { //开头
                                // The first code point gets the leading break; if it is also the
                                // last one, it takes the trailing break instead of a plain
                                // newline. Example: "x" into empty text gives "x\n".
                                sb.append(preffix).append(chars).append(index + chars.length == source.length() ? prefix : "\n");
                            } else if (index + chars.length == source.length()) { //结尾
                                sb.append(chars).append(prefix);
                            } else {
                                sb.append(chars).append('\n');
                            }
                            // Index counts UTF-16 units, so a surrogate pair advances it by two,
                            // which keeps the end test in line with source.length().
                            index += chars.length; //index 会根据char集合的长度调整


                        }
                        // For a deletion the source is empty, the loop does not run, and "" is
                        // returned, so deletions are unaffected.
                        return sb.toString();
                    }
                    return null;
                }
            }};

    public boolean unusedFlag = false;

    public InputDialogs() {

    }

    boolean isVertical() {
        return vertical;
    }

    boolean setVertical(boolean v) {
        return vertical = v;
    }

    int getGravity() {
        return gravity;
    }

    int setGravity(int g) {
        return gravity = g;
    }

    boolean isInitialVertical() {
        return initialVertical;
    }

    /**
     * Copies text, gravity and orientation into both the live and the initial fields. Activity may
     * be null, as showInManager passes it.
     */
    public static InputDialogs newInstance(FragmentActivity activity, TextInputCallback callback, String text, int gravity, boolean vertical) {

        if (null != instanceRef) {
            InputDialogs dialogs = instanceRef.get();
        }
        final InputDialogs fragment = new InputDialogs();
        // The earlier reference is replaced, so only the newest instance can be reached this way.
        instanceRef = new WeakReference<>(fragment);
        fragment.callback = callback;
        fragment.activity = activity;
        fragment.initialText = text;
        fragment.gravity = gravity;
        fragment.initialGravity = gravity;
        fragment.vertical = vertical;
        fragment.initialVertical = vertical;
        return fragment;
    }

    public static void show(FragmentActivity context, int parentId, String text, int gravity, boolean vertical, TextInputCallback callback) {
        if (null == context) {
            return;
        }
        FragmentManager fm = context.getSupportFragmentManager();
        final InputDialogs installFragment = InputDialogs.newInstance(context, callback, text, gravity, vertical);

        // The time suffix gives each shown fragment its own tag and back-stack entry, so
        // popBackStack in the button handlers removes just this one.
        String fragmentTag = "InputTextFragment" + System.currentTimeMillis();
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(parentId, installFragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit();
    }

    /**
     * 在二级页面弹出框
     */
    public static void showInManager(FragmentManager fm, int parentId, String text, int gravity, boolean vertical, TextInputCallback callback) {
        if (null == fm) {
            return;
        }
        // showFunctionList must be set before the commit runs onCreateView, which is where the
        // function list is hidden.
        final InputDialogs installFragment = InputDialogs.newInstance(null, callback, text, gravity, vertical);
        installFragment.showFunctionList = false;//不显示笔刷列表

        String fragmentTag = "InputTextFragment" + System.currentTimeMillis();
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(parentId, installFragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit();
    }

    public void bindListeners() {

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != getActivity()) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                    } catch (Exception ex) {

                    }

                    // Popping the back stack removes the fragment added by show or showInManager.
                    // It is skipped when the fragment is no longer attached.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button at once so that further taps before the pop cannot deliver
                // the result a second time.
                okButton.setClickable(false);
                if (!initialText.equals(inputEdit.getText().toString())
                        || initialGravity != getGravity() || isInitialVertical() != isVertical()) {
                    String inputString = inputEdit.getText().toString();
                    if (callback != null) {
                        callback.onInput(inputString, getGravity(), isVertical());
                    }
                }
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                } catch (Exception ex) {
                    AppLogger.error(tag, ex);
                }

                // The keyboard is hidden before the pop, while inputEdit still has its window
                // token.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

    public void initViews(View root) {
        cancelButton = root.findViewById(R.id.btn_cancel);
        okButton = root.findViewById(R.id.btn_ok);
        inputEdit = root.findViewById(R.id.input);
        WindowInsetsHelper.setExemptView(inputEdit, true);
        inputEdit.requestFocus();
        // The initial text is set before the filters are installed, so it keeps its layout and is
        // not broken into lines again.
        inputEdit.setText(initialText);
        // OK starts disabled for empty text; the watcher below then keeps it in step with every
        // edit.
        if (TextUtils.isEmpty(initialText)) {
            okButton.setEnabled(false);
        }
        inputEdit.setSelection(initialText.length());
        inputEdit.setGravity(gravity);

        inputEdit.setFilters(inputFilters);
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("TAG", "afterTextChanged--------------->" + s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Log.d("TAG", "beforeTextChanged--------------->" + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Log.d("TAG", "onTextChanged--------------->" + s);
                if (TextUtils.isEmpty(inputEdit.getText().toString())) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        };
        inputEdit.setHorizontallyScrolling(false);
        inputEdit.addTextChangedListener(watcher);
        // Shows the keyboard 300 ms later on the timer thread. Any failure, such as getActivity()
        // returning null after detach, is only logged, and cancel in finally ends the timer after
        // this single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
                    Log.d("snap0000000", String.valueOf(imm.isActive()));

                } catch (Exception e) {
                    Log.d("snap0000000", e.toString());
                } finally {
                    timer.cancel();
                }
            }
        }, 300);

        hotExpressList = root.findViewById(R.id.hotExpressList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        hotExpressList.setLayoutManager(layoutManager);
        recommendButton = root.findViewById(R.id.recommend_bt);
        FrameLayout layRecommend = root.findViewById(R.id.recommend_ly);
        FrameLayout layArrangement = root.findViewById(R.id.arrange_ly);
        Button arrangeButton = root.findViewById(R.id.arrange_bt);

        //文字方向按钮
        if (vertical) {
            arrangeButton.setSelected(true);
            arrangeButton.setText(R.string.vertical_arrangement);

        } else {
            arrangeButton.setSelected(false);
            arrangeButton.setText(R.string.horizontal_arrangement);
        }
        arrangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state of this button mirrors the vertical flag and is set from it
                // just above.
                arrangeButton.setSelected(!arrangeButton.isSelected());
                if (arrangeButton.isSelected()) {
                    arrangeButton.setText(R.string.vertical_arrangement);
                    setVertical(true);
                    // Setting the same text again sends it through the filter now that vertical is
                    // true, which puts each code point on its own line.
                    String value = inputEdit.getText().toString();
                    inputEdit.setText(value);
                } else {
                    arrangeButton.setText(R.string.horizontal_arrangement);
                    setVertical(false);
                    String value = inputEdit.getText().toString();
                    final StringBuilder sb = new StringBuilder();
                    final CodePointIterator it = new CodePointIterator(value);
                    // Counts consecutive newlines. A single one is dropped and the second of a
                    // pair is kept, then the count resets. Example: "a\nb\n\nc" becomes "ab\nc",
                    // and three newlines in a row collapse to one.
                    int newlineCount = 0;
                    while (it.hasNext()) {
                        char[] chars = it.nextChars();
                        if (chars.length == 1 && chars[0] == '\n') {
                            newlineCount++;
                            if (newlineCount > 1) {
                                sb.append(chars);
                                newlineCount = 0;
                            } else {
                                continue;
                            }
                        } else {
                            sb.append(chars);
                            newlineCount = 0;
                        }


                    }
                    // Vertical is already false here, so the filter returns null and the cleaned
                    // text is set as is.
                    inputEdit.setText(sb.toString());
                }
            }
        });


        // The expression list and the arrangement switch are offered only when
        // LanguageUtils.isChinese() is true; otherwise both layouts are hidden, so the orientation
        // cannot be toggled.
        if (LanguageUtils.isChinese()) {
            ArrayList<String> hotList = AppSetting.getInstance().getHotExpressionList();
            ExpressionAdapter hotAdapter = new ExpressionAdapter(getContext(), hotList);
            hotAdapter.setTextColor(getResources().getColor(R.color.black_light));
            hotAdapter.setColumns(3);
            hotAdapter.setTextSize(16);
            hotAdapter.setSpacing(20, 10, 10);
            hotExpressList.setAdapter(hotAdapter);
            hotAdapter.setItemClickListener(new ExpressionAdapter.ItemClickListener() {
                @Override
                public void onItemClick(String value, int position) {
                    // Picking an expression replaces all text and moves the cursor to its end; in
                    // vertical mode the filter also splits it into lines.
                    inputEdit.setText(value);
                    inputEdit.setSelection(value.length());
                }
            });
        } else {
            layRecommend.setVisibility(View.GONE);
            layArrangement.setVisibility(View.GONE);
        }

        LinearLayout fragment_ly = root.findViewById(R.id.fragment_ly);
        fragment_ly.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                fragment_ly.getWindowVisibleDisplayFrame(r);
                int screenHeight = fragment_ly.getRootView()
                        .getHeight();
                // The gap between the root view height and the visible frame. Example: root 2000
                // px and visible 1200 px give 800.
                int softHeight = screenHeight - (r.bottom - r.top);


                // A gap above the threshold means the keyboard is open. The list then fills the
                // keyboard area minus the stored base gap: with 800 and 60 the height becomes 740.
                if (softHeight > keyboardThreshold) {
                    if (LanguageUtils.isChinese()) {
                        hotExpressList.setVisibility(View.VISIBLE);
                    }

                    recommendButton.setSelected(false);
                    int newHeight = softHeight - keyboardHeight;
                    // Layout params are replaced only when the height changes, since setting them
                    // triggers another layout pass and so this listener again.
                    if (hotExpressList.getLayoutParams().height != newHeight) {
                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, newHeight);
                        hotExpressList.setLayoutParams(linearParams);
                    }

                } else {
                    // A small positive gap is stored as the base offset that later keyboard
                    // measurements subtract.
                    if (softHeight > 0) {
                        keyboardHeight = softHeight;
                    }


                    // With the keyboard closed, the recommend button is marked selected, which its
                    // click handler reads as showing the list rather than the keyboard.
                    recommendButton.setSelected(true);
                    if (!LanguageUtils.isChinese()) {
                        hotExpressList.setVisibility(View.GONE);
                    }
                }
                Log.d("hdh", "可见范围的高度：" + r.bottom);
                Log.d("hdh", "softHeight：" + softHeight);
                Log.d("hdh", "r.bottom - r.top：" + (r.bottom - r.top));
            }
        });
        recommendButton.setSelected(false);
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Toggles between showing the keyboard and hiding it. getCurrentFocus() may
                    // return null, and any exception from that is caught and logged.
                    if (recommendButton.isSelected()) {
                        recommendButton.setSelected(false);
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputEdit, 0);
                    } else {
                        recommendButton.setSelected(true);
                        InputMethodManager imm2 = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception ex) {
                    AppLogger.error(tag, ex);
                }

            }
        });
        ImageButton alignLeft = root.findViewById(R.id.align_left);
        ImageButton alignCenter = root.findViewById(R.id.align_center);
        ImageButton alignRight = root.findViewById(R.id.rlalign_right);
        alignCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the editor and the gravity field are updated; the field is what the OK
                // handler compares and passes to the callback.
                inputEdit.setGravity(Gravity.CENTER_HORIZONTAL);
                setGravity(Gravity.CENTER_HORIZONTAL);
            }
        });
        alignLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setGravity(Gravity.LEFT);
                setGravity(Gravity.LEFT);
            }
        });
        alignRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setGravity(Gravity.RIGHT);
                setGravity(Gravity.RIGHT);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.maker_input_text_fragment, container, false);
        LinearLayout functionlist = rootView.findViewById(R.id.functionlist);
        // The function list is hidden when the fragment was opened through showInManager.
        if (!showFunctionList) {//隐藏笔刷列表
            functionlist.setVisibility(View.GONE);
        }
        // Converted before initViews so the layout listener compares pixels with pixels. It runs
        // once for each view creation, so a second onCreateView would convert the value again.
        keyboardThreshold = AppUtils.dpToPxWithContext(keyboardThreshold, this.getContext());
        // initViews must run first, because bindListeners uses the buttons and editor that
        // initViews looks up.
        initViews(rootView);
        bindListeners();
        // Raises the root view above its siblings in the container so the editor is not covered by
        // them.
        rootView.bringToFront();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (inputEdit != null) {
            inputEdit.clearFocus();
            // Reverses the setExemptView(inputEdit, true) call made in initViews before the view
            // is torn down.
            WindowInsetsHelper.setExemptView(inputEdit, false);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
