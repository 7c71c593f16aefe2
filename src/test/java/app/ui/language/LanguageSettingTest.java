package app.ui.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.fragment2.SettingsFragment;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The language list that the settings screen opens: a chosen language is stored, and the screens
 * started afterwards run in it and show its texts.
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

    static SettingsFragment openSettings(FragmentActivity main) {
        main.findViewById(R.id.userPageLayout).performClick();
        idle();
        main.getSupportFragmentManager().findFragmentByTag("f3").getView().findViewById(R.id.setting).performClick();
        idle();
        return shown(main, SettingsFragment.class);
    }

    static String tabText(FragmentActivity main, int tab) {
        return ((TextView) ((ViewGroup) main.findViewById(tab)).getChildAt(0)).getText().toString();
    }

    /** The language page, which the settings' feedback item opens. */
    private static LanguageFragment openLanguages(FragmentActivity main) {
        SettingsFragment settings = openSettings(main);
        String feedback = main.getString(R.string.feedback);
        for (int i = 0; i < settings.adapter.getCount(); i++) {
            if (feedback.equals(settings.adapter.getItem(i).title)) {
                settings.adapter.getView(i, null, settings.listView).performClick();
            }
        }
        idle();
        return shown(main, LanguageFragment.class);
    }

    private static List<String> settingTitles(FragmentActivity main) {
        SettingsFragment settings = openSettings(main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < settings.adapter.getCount(); i++) {
            titles.add(settings.adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void aChosenLanguageIsStoredAndUsedByTheNextScreen() {
        FragmentActivity main = MainScreen.open();
        String englishTab = tabText(main, R.id.userPageLayout);
        String feedback = main.getString(R.string.feedback);
        LanguageFragment languages = openLanguages(main);
        RadioButton system = languages.getView().findViewById(R.id.system);
        assertTrue(system.isChecked());

        RadioButton chinese = languages.getView().findViewById(R.id.chinese);
        assertEquals("简体中文", chinese.getText().toString());
        chinese.performClick();
        idle();
        assertEquals("zh", PreferenceManager.getDefaultSharedPreferences(main).getString("cur_language", null));

        // The next screens run in Chinese and show the app's Chinese texts: the tabs and the settings.
        FragmentActivity again = MainScreen.open();
        assertEquals("zh", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("我的", tabText(again, R.id.userPageLayout));
        assertNotEquals(englishTab, tabText(again, R.id.userPageLayout));
        assertEquals("模板", tabText(again, R.id.homepageLayout));
        List<String> titles = settingTitles(again);
        assertTrue(titles.toString(), titles.contains("反馈"));
        assertFalse(titles.toString(), titles.contains(feedback));
    }

    @Test
    public void traditionalChineseGetsTheChineseSettings() {
        FragmentActivity main = MainScreen.open();
        openLanguages(main).getView().findViewById(R.id.chinese_tw).performClick();
        idle();
        assertEquals("tw", PreferenceManager.getDefaultSharedPreferences(main).getString("cur_language", null));

        // Traditional Chinese is Chinese: the settings list the Chinese items (Twitter among them).
        FragmentActivity again = MainScreen.open();
        List<String> titles = settingTitles(again);
        assertTrue(titles.toString(), titles.contains(again.getString(R.string.tweeter)));
    }
}
