/*
 * A centered confirmation dialog whose title and message come from string resources, and whose two
 * buttons each close the dialog and then notify an optional listener. The constructor inflates the
 * layout, styles the window and wires both buttons, so a listener can be set at any point before a
 * button is pressed.
 */
package app.picker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elrirel.R;

public class ConfirmDialog extends Dialog {
	public TextView titleView;
	public TextView messageView;
	public View okButton;
	public View cancelButton;
	public Context context;
	public ConfirmListener listener;

	public interface ConfirmListener {
		void onConfirm();

		void onCancel();
	}
	public ConfirmDialog(Context context, int titleId, int messageId) {
		super(context);
		this.context = context;
		initViews(titleId, messageId);
	}

	public final void initViews(int titleId, int messageId) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.confirm_dialog, null);
		setContentView(view);
		applyWindowStyle();
		titleView = (TextView) findViewById(R.id.title_name);
		titleView.setText(titleId);
		messageView = (TextView) findViewById(R.id.text_view);
		messageView.setText(messageId);
		okButton = findViewById(R.id.btn_ok);
		cancelButton = findViewById(R.id.btn_cancel);
		// Dismisses before calling back, so the listener runs while the dialog is already closing;
		// with no listener set, a click only closes it.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener!=null) {
					listener.onConfirm();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener!=null) {
					listener.onCancel();
				}
			}
		});
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	public final void applyWindowStyle() {
		Window dialogWindow = this.getWindow();
		// Color 0 is fully transparent, so only the layout's own background is visible.
		dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
		dialogWindow.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		WindowManager.LayoutParams lwp = dialogWindow.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width is 80% of the screen, e.g. 864 px on a 1080 px wide display; height keeps its
		// current value.
		lwp.width = (int) (dm.widthPixels * 0.8);
		lwp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lwp);
	}
}
