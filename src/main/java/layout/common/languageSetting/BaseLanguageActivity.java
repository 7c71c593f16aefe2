package layout.common.languageSetting;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.language.LanguageUtils;
import app.ui.WindowInsetsHelper;

/**
 * The AppCompat form of {@link BaseLanguageNormalActivity}: resources in the language chosen
 * through LanguageUtils, and edge-to-edge content.
 */
public class BaseLanguageActivity extends AppCompatActivity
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
