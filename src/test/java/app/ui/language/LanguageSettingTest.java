package app.ui.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.fragment2.SettingsFragment;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The language list that the settings screen opens: a chosen language is stored, and the screens
 * started afterwards run in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageSettingTest {

    static void idle() {
        MainScreen.idle(300);
    }

    @After
    public void endProcess() {
        MainScreen.closeAll();
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    @Test
    public void aChosenLanguageIsStoredAndUsedByTheNextScreen() {
        FragmentActivity main = MainScreen.open();
        main.findViewById(R.id.userPageLayout).performClick();
        idle();
        main.getSupportFragmentManager().findFragmentByTag("f3").getView().findViewById(R.id.setting).performClick();
        idle();

        SettingsFragment settings = shown(main, SettingsFragment.class);
        String feedback = main.getString(R.string.feedback);
        for (int i = 0; i < settings.adapter.getCount(); i++) {
            if (feedback.equals(settings.adapter.getItem(i).title)) {
                settings.adapter.getView(i, null, settings.listView).performClick();
            }
        }
        idle();
        LanguageFragment languages = shown(main, LanguageFragment.class);
        RadioButton system = languages.getView().findViewById(R.id.system);
        assertTrue(system.isChecked());

        languages.getView().findViewById(R.id.ja).performClick();
        idle();
        assertEquals("ja", PreferenceManager.getDefaultSharedPreferences(main).getString("cur_language", null));

        FragmentActivity again = MainScreen.open();
        assertEquals("ja", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
