/*
 * Shows a reminder screen about sharing hidden images: onCreate inflates the layout, puts the
 * reminder artwork on the GIF view and makes the OK text close the screen.
 */
package layout.hideImage;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elrirel.R;

import layout.common.languageSetting.BaseLanguageActivity;

import pl.droidsonroids.gif.GifImageView;

/**
 * This Activity show the remind information of share hidden image.
 */
public class ShareHideImageRemindActivity extends BaseLanguageActivity
{
	/** The gif view. */
	public GifImageView gifView;

	/** The ok button. */
	public TextView okButton;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_remind);
		gifView = (GifImageView) findViewById(R.id.gifview);
		okButton = (TextView) findViewById(R.id.ok);
		// The artwork is set as the view's background, not as its image source.
		gifView.setBackgroundResource(R.drawable.remind_show_original);
		okButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

	}

	@Override
	public void onPause()
	{
		// Finishing before the superclass pause closes the reminder as soon as it leaves the
		// foreground, so coming back does not show it again.
		finish();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
