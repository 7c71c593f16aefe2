/*
 * Wraps the base context through LanguageUtils before the activity attaches to it, and serves
 * assets from the resulting resources. It also reapplies edge-to-edge insets each time the content
 * view changes.
 */
package layout.common.languageSetting;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import app.ui.language.LanguageUtils;
import app.ui.WindowInsetsHelper;

public class BaseLanguageNormalActivity extends Activity
{

    @Override
    public void attachBaseContext( Context newBase )
    {
        super.attachBaseContext( LanguageUtils.wrapContext( newBase ) );
    }
	
	@Override
	public AssetManager getAssets()
	{
		return getResources().getAssets();
	}

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();

        WindowInsetsHelper.setupActivityEdgeToEdge( this );

    }
}
