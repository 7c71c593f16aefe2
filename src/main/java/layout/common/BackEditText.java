/*
 * Extends EditText to catch the back key before the input method does and report it to
 * backListener. In numeric mode it also watches for the soft keyboard closing.
 * setNumKeyboard(true) picks the input type, using a text keyboard limited by DigitsKeyListener on
 * Vivo devices, and attaches textWatcher. The first edit starts keyboardTimer, whose once-a-second
 * ticks switch to the UI thread and measure the visible window frame. When the keyboard is found
 * hidden, the timer is cancelled and keyboardHideListener runs once; setNumKeyboard(false)
 * detaches the watcher and stops the timer.
 */
package layout.common;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ThreadPools;

public class BackEditText extends EditText {
    public boolean numKeyboard = false;

    /**
     * Read only when numeric mode is switched on for a Vivo device, so it has to be set before
     * setNumKeyboard(true).
     */
    public boolean allowDecimalOnVivo;

    /**
     * Non-null means a hide check is pending. textWatcher creates it; it is cleared when the
     * keyboard is found hidden or numeric mode is turned off.
     */
    public Timer keyboardTimer;
    public OnKeyboardHideListener keyboardHideListener;

    public OnBackListener backListener;

    public interface OnKeyboardHideListener {
        void onKeyboardHide();
    }

    public void setOnKeyboardHideListener(OnKeyboardHideListener listener) {
        keyboardHideListener = listener;
    }

    public interface OnBackListener {
        void onBack(TextView textView);
    }

    public void setBackListener(OnBackListener listener) {
        backListener = listener;
    }

    /**
     * Example: with a 2000 px root, a 1000 px visible frame gives softheight 1000, above the limit
     * of 300, so the keyboard counts as shown. A 1900 px frame gives 100, so it counts as hidden.
     * The status bar height is counted in softheight too.
     */
    public boolean isKeyboardVisible() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int screenHeight = getRootView().getHeight();
        //r.bottom:代表应用程序在当前界面占用的高度
        //r.top:代表应用程序状态栏的高度
        //r.bottom-r.top表示此刻界面的可见区域的高度
        int softheight = screenHeight - (r.bottom - r.top);
        // the keyboard counts as shown when more than 15% of the root height is covered
        int limit = (int)(screenHeight * 0.15);
        AppLogger.debug("BackEditText", "softheight:%d,limit:%d", softheight, limit);
        return softheight > limit;
    }

    public void checkKeyboardHidden() {
        // This of course must be done on main thread
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkKeyboardHiddenInner();
            }
        });
    }

    private void checkKeyboardHiddenInner() {
        // Keyboard still up: the timer keeps running and checks again on its next tick.
        if (isKeyboardVisible()) {
            return;
        }
        // A tick queued before the timer was cleared finds null here, so the listener is not
        // called a second time.
        if (keyboardTimer == null) {
            return;
        }
        if (keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer = null;
        }
        if (keyboardHideListener != null) {
            keyboardHideListener.onKeyboardHide();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is always consumed, with or without a listener, so the normal back handling never
        // sees it from this field.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            //back button clicked
            if (backListener != null) {
                backListener.onBack(this);
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setAllowDecimalOnVivo(boolean allow) {
        allowDecimalOnVivo = allow;
    }

    public void setNumKeyboard(boolean isNum) {
        // Repeat calls return early, which keeps textWatcher from being added twice.
        if (numKeyboard == isNum) {
            AppLogger.debug("BackEditText", "setNumKeyboard is called already");
            return;
        }
        if (isNum) {
            numKeyboard = true;
            if (AppUtils.isVivoDevice()) {
                AppLogger.debug("BackEditText", "vivo device, use text keyboard");
                setInputType(InputType.TYPE_CLASS_TEXT);
                // Allows digits and a leading minus sign, and a decimal point only when
                // allowDecimalOnVivo is true.
                DigitsKeyListener keyListener = DigitsKeyListener.getInstance(true, allowDecimalOnVivo);
                setKeyListener(keyListener);
            } else {
                // Other devices get a numeric keyboard that accepts a sign and a decimal point.
                setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            addTextChangedListener(textWatcher);
        } else {
            numKeyboard = false;
            final Timer timer = keyboardTimer;
            removeTextChangedListener(textWatcher);
            if (timer != null) {
                timer.cancel();
                keyboardTimer = null;
            }
        }
    }

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the first edit starts the timer; later edits reuse it. Its first tick comes
            // after 1 s and then every 1 s on the Timer's own thread, which is why
            // checkKeyboardHidden posts to the UI thread.
            if (keyboardTimer == null) {
                //定时调用
                keyboardTimer = new Timer();
                keyboardTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkKeyboardHidden();
                    }
                }, 1000, 1000);
            }
        }
    };

    public BackEditText(Context context) {
        super(context);
    }

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clears focus only when the focused view under root is a BackEditText; any other focused view
     * keeps its focus.
     */
    public static void clearEditTextFocus(View root) {
        View currentFocus = root.findFocus();
        if (currentFocus instanceof BackEditText) {
            currentFocus.clearFocus();
        }
    }
}
