/*
 * A modal progress dialog that shows either an indeterminate spinner or a percentage ring, plus a
 * message line and a banner ad, and that also acts as a download listener. Callers choose the
 * display with setMode or setStyle and may set the message before showing; onCreate builds the
 * views and applies whatever mode and message were stored. Progress and message updates are posted
 * through ThreadPools.runOnUiThread. Cancelling the dialog sets cancelled and cancels the token
 * that hasPending reports.
 */
package app.picker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.elrirel.R;

import ads.AdViewManager;
import app.config.MakerHub;
import app.ui.ToastUtils;
import app.util2.CancelToken;
import app.util2.ThreadPools;
import download.DownloadListener;

/**
 * 显示正在加载的对话框
 * 
 * 
 */
public class LoadingDialog extends Dialog implements DownloadListener {
	public static int MODE_SPINNER = 0;
	public static int MODE_PROGRESS = 1;
	/**
	 * Display styles that callers pass to setStyle: waiting without a known amount shows the
	 * spinner; preparing audio or playback reports a percentage on the ring.
	 */
	public static final int STYLE_LOADING = 0;
	/**
	 * These aliases all equal 0, MODE_SPINNER's starting value, while STYLE_AUDIO and
	 * STYLE_PLAYBACK equal MODE_PROGRESS's 1, so setStyle can pass them straight to setMode.
	 */
	public static final int STYLE_DEFAULT = STYLE_LOADING;
	public static final int DEFAULT_STYLE = STYLE_LOADING;
	public static final int MODE_LOADING = STYLE_LOADING;
	public static final int STYLE_AUDIO = 1;
	public static final int STYLE_PLAYBACK = 1;
	/** The default loading text, for setMessageRes. */
	public static final int MESSAGE_RES = R.string.loadingdialogdefaulttext;

	public AdViewManager bannerAds;

	public TextView messageView; // 显示加载提示语
	public String message; // 加载显示的提示语
	public ProgressBar spinnerView; // 旋转进度条
	public CircleProgressBar circleProgressBar; // 环形进度条
	/**
	 * The views are null until onCreate, so setMode may store this early and onCreate then applies
	 * it.
	 */
	public int mode = MODE_SPINNER; // 显示样式
	public CancelToken pendingTasks = new CancelToken();

	public boolean cancelled = false;
	/**
	 * Scale used by the progress conversions; setProgressPercent divides by it, and setMaxProgress
	 * ignores values of zero or less.
	 */
	public int maxProgress = 100;

	public LoadingDialog(Context context) {
		super(context, R.style.myloadingDialogStyle);
		message = context.getString(R.string.loadingdialogdefaulttext);
	}

	public static LoadingDialog create(Context context) {
		LoadingDialog res = new LoadingDialog(context);
		res.setMode(MODE_SPINNER);
		return res;
	}

	public static LoadingDialog createWithTextId(Context context, int textId) {
		LoadingDialog res = new LoadingDialog(context, textId);
		res.setMode(MODE_SPINNER);
		return res;
	}

	public static LoadingDialog createWithProgress(Context context) {
		LoadingDialog res = new LoadingDialog(context);
		res.setMode(MODE_PROGRESS);
		return res;
	}

	/**
	 * Shows the error as a short toast on the current activity, posted to the UI thread.
	 */
	@Override
	public void onError(final String message) {
		ThreadPools.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = MakerHub.getCurrentActivity();
				ToastUtils.showShortToast(activity, message);
			}
		});
	}
	public LoadingDialog(Context context, int textId) {
		super(context, R.style.myloadingDialogStyle);
		message = context.getString(textId);
	}

	public void loadBanner(Activity activity) {
		bannerAds = new AdViewManager();
		FrameLayout bannerContainer = (FrameLayout) findViewById(R.id.bannerContainer);
		bannerAds.showAd(activity, bannerContainer);
	}

	/**
	 * Returns the token's checkCancelled result; the token is reset in onCreate and cancelled by
	 * the cancel listener.
	 */
	public boolean hasPending() {
		return pendingTasks.checkCancelled();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sample_loading_dialog);
		messageView = (TextView) findViewById(R.id.tv);
		// Must follow setContentView, because loadBanner looks up its container in this layout.
		loadBanner(MakerHub.getCurrentActivity());
		messageView.setText(message);
		spinnerView = (ProgressBar) findViewById(R.id.loading);
		circleProgressBar = (CircleProgressBar) findViewById(R.id.circleprogress);
		if (mode == MODE_SPINNER) {
			circleProgressBar.setVisibility(View.GONE);
			spinnerView.setVisibility(View.VISIBLE);
		} else {
			spinnerView.setVisibility(View.INVISIBLE);
			circleProgressBar.setVisibility(View.VISIBLE);
		}

		ViewGroup ll = (ViewGroup) findViewById(R.id.LinearLayout);
		Drawable background = ll.getBackground();
		background.setAlpha(210); // 0~255透明度值
		// Clears the token before the cancel listener below is able to set it.
		pendingTasks.reset();

		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
				pendingTasks.cancel();
			}
		});
	}

	@Override
	public void onBegin() {
	
	}

	@Override
	public void onProgress(long currentBytes, long totalBytes) {
		// E.g. 512 of 1024 bytes gives 0.5, which setProgressRatio then scales by maxProgress.
		double ratio = currentBytes / (double) (totalBytes);
		setProgressRatio(ratio);
	}

	@Override
	public void onFinish() {
        
	}

	public void setMaxProgress(int maxProgress) {
		if (maxProgress > 0) {
			this.maxProgress = maxProgress;
			if (circleProgressBar != null) {
				// The ring's maximum stays 100 because setProgressPercent converts every value to
				// a 0..100 percentage.
				circleProgressBar.setMax(100);
			}
		}
	}

	public void setProgressRatio(final double ratio) {
		// The cast truncates toward zero: with maxProgress 100, a ratio of 0.257 gives 25.
		final int percent = (int) (ratio * maxProgress);
		setProgressPercent(percent);
	}

	public void setProgressPercent(final int percent) {
		ThreadPools.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Maps a value in 0..maxProgress to 0..100, e.g. 100 with maxProgress 200 gives
				// 50, which is where a ratio of 0.5 ends up.
				int progress = 100 * percent / maxProgress;
				if (circleProgressBar != null) {
					circleProgressBar.setProgress(progress);
				}
			}
		});

	}

	public void setMode(int mode) {
		this.mode = mode;
		// Before onCreate both views are null and only the mode is stored.
		if (mode == MODE_SPINNER) {
			if (circleProgressBar != null)
				circleProgressBar.setVisibility(View.GONE);
			if (spinnerView != null)
				spinnerView.setVisibility(View.VISIBLE);
		} else {
			if (spinnerView != null) {
				spinnerView.setVisibility(View.INVISIBLE);
				circleProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	

	/** Sets the display style, one of the STYLE_ constants (a mode). */
	public void setStyle(int style) {
		setMode(style);
	}

	/** Progress in percent, 0..100. */
	public void setProgress(int percent) {
		// Scales the percent to 0..maxProgress so setProgressPercent maps it back: 40 with
		// maxProgress 200 gives 80, then 40 again.
		setProgressPercent(percent * maxProgress / 100);
	}

	/** Progress as a ratio, 0..1. */
	public void setProgress(double ratio) {
		setProgressRatio(ratio);
	}

	/** Replaces the text shown under the progress; shown at once when the dialog is open. */
	public void setMessage(final String text) {
		// Kept in the field as well, so a message set before onCreate appears once the views are
		// built.
		message = text;
		ThreadPools.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (messageView != null) {
					messageView.setText(message);
				}
			}
		});
	}

	public void setMessageRes(int textId) {
		setMessage(getContext().getString(textId));
	}

}
