package wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.fm.openinstall.model.AppData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.install.callback.AppDataHandler;

/** A link that opens the app hands its share parameters to the main screen's wake-up listener. */
@RunWith(RobolectricTestRunner.class)
// The application class is not in the build yet; these paths do not use it.
@Config(application = android.app.Application.class)
public class WakeUpHelperTest {
    private final List<AppData> received = new ArrayList<>();
    private final AppDataHandler listener = new AppDataHandler() {
        @Override
        public void onAppDataReceived(AppData appData) {
            received.add(appData);
        }
    };

    @Test
    public void linkParametersReachTheListener() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("videoae://open?shareby=u1&rid=r9&channel=c2"));
        WakeUpHelper.handleWakeUp(intent, listener);

        assertEquals(1, received.size());
        assertEquals("c2", received.get(0).getChannel());
        Map<?, ?> params = new Gson().fromJson(received.get(0).getData(), Map.class);
        assertEquals("u1", params.get("shareby"));
        assertEquals("r9", params.get("rid"));
        assertEquals(2, params.size());
    }

    @Test
    public void plainLaunchGivesNoWakeUp() {
        WakeUpHelper.handleWakeUp(new Intent(Intent.ACTION_MAIN), listener);
        WakeUpHelper.handleWakeUp(new Intent(Intent.ACTION_VIEW, Uri.parse("videoae://open")), listener);
        assertTrue(received.isEmpty());
    }
}
