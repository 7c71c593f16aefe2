/*
 * Activity that only shows the activity_main_test layout after the base class setup.
 */
package layout.test;

import android.os.Bundle;

import com.elrirel.MyBaseActivity;
import com.elrirel.R;

public class MainTestActivity extends MyBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_test);
	}
}
