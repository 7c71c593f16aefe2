package app.ui.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.fragment2.SettingsFragment;
import com.elrirel.R;
import com.sellelix.videoae.VideoAEMainActivity;
import com.sellelix.videoae.VideoAEWelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The language list that the settings screen opens: a chosen language is stored, and the screens
 * started afterwards run in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageSettingTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    @Test
    public void aChosenLanguageIsStoredAndUsedByTheNextScreen() {
        Activity welcome = Robolectric.buildActivity(VideoAEWelcomeActivity.class).setup().get();
        idle();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            consent.findViewById(R.id.ok).performClick();
            idle();
        }
        Intent next = shadowOf(welcome).getNextStartedActivity();
        FragmentActivity main = Robolectric.buildActivity(VideoAEMainActivity.class, next).setup().get();
        idle();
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

        FragmentActivity again = Robolectric.buildActivity(VideoAEMainActivity.class, next).setup().get();
        idle();
        assertEquals("ja", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
