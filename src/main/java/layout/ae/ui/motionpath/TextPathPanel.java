/*
 * A text-entry panel inflated from a layout collects a string for generating a motion path and
 * reports back, font and edit events to one listener. The generate button is enabled only while no
 * generation is running and the trimmed text is non-empty and at most 256 code points. Every edit
 * re-evaluates the button, hides the status line and notifies the listener; the owner drives the
 * generating flag and status messages through setGenerating and showStatus.
 */
package layout.ae.ui.motionpath;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.elrirel.R;
import com.elrirel.data.maker_entity.FontNameAndPath;

public class TextPathPanel extends LinearLayout {
    public EditText inputField;
    public TextView fontNameView;
    public TextView statusView;
    public TextView generateButton;
    public TextPathListener listener;
    /**
     * While true the generate button is disabled and clicks on it are ignored.
     */
    public boolean generating;

    public TextPathPanel(Context context) {
        super(context);
        init(context);
    }

    public TextPathPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Views must be looked up before the listeners and the final button update use them; click
     * callbacks do nothing while no listener is set.
     */
    public final void init(Context context) {
        inflate(context, R.layout.motion_path_text_panel, this);
        inputField = findViewById(R.id.text_path_input);
        fontNameView = findViewById(R.id.text_path_font_name);
        statusView = findViewById(R.id.text_path_status);
        generateButton = findViewById(R.id.text_path_generate);
        findViewById(R.id.text_path_back).setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClicked();
            }
        });
        findViewById(R.id.text_path_font_row).setOnClickListener(v -> {
            if (listener != null) {
                listener.onFontClicked();
            }
        });
        generateButton.setOnClickListener(v -> {
            String text = getTrimmedText();
            // Checked again at click time so a click cannot submit while generating or with
            // invalid text.
            if (generating || !isValidText(text)) {
                return;
            }
            if (listener != null) {
                listener.onTextSubmitted(text);
            }
        });
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateGenerateButton();
                hideStatus();
                if (listener != null) {
                    listener.onTextEdited();
                }
            }
        });
        updateGenerateButton();
    }

    public final void updateGenerateButton() {
        generateButton.setEnabled(!generating && isValidText(getTrimmedText()));
    }

    public void reset() {
        inputField.setText("");
        hideStatus();
        setGenerating(false);
    }

    public void setListener(TextPathListener listener) {
        this.listener = listener;
    }

    public void setFont(FontNameAndPath font, Typeface typeface) {
        // The default font shows a localized label instead of its stored name; any font change
        // also hides the status line.
        if (FontNameAndPath.isDefault(font.Name)) {
            fontNameView.setText(R.string.motion_path_font_system_default);
        } else {
            fontNameView.setText(font.Name);
        }
        inputField.setTypeface(typeface);
        hideStatus();
    }

    public String getTrimmedText() {
        return inputField.getText().toString().trim();
    }

    /**
     * Counts code points, so a character outside the basic plane stored as two chars counts once;
     * whitespace-only input is empty after trimming and invalid.
     */
    public static boolean isValidText(String text) {
        return !text.isEmpty() && text.codePointCount(0, text.length()) <= 256;
    }

    /**
     * Starting a generation hides the status line, swaps the button label and disables the button;
     * ending it re-enables the button only if the text is still valid.
     */
    public void setGenerating(boolean generating) {
        this.generating = generating;
        if (generating) {
            hideStatus();
        }
        generateButton.setText(generating ? R.string.motion_path_generating : R.string.motion_path_generate);
        updateGenerateButton();
    }

    public void showStatus(@StringRes int messageRes) {
        statusView.setText(messageRes);
        statusView.setVisibility(VISIBLE);
    }

    public void showGeneratedStatus() {
        statusView.setText(R.string.motion_path_generated);
        statusView.setVisibility(VISIBLE);
    }

    public final void hideStatus() {
        statusView.setVisibility(GONE);
    }

    public interface TextPathListener {
        void onBackClicked();
        void onFontClicked();
        void onTextSubmitted(String text);
        void onTextEdited();
    }
}
