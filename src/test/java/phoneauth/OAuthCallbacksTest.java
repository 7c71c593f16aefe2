package phoneauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrirel.data.TYExternalLoginData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A WeChat/QQ sign-in answer reaches the sign-in that asked for it, once. */
@RunWith(RobolectricTestRunner.class)
// The application class is not in the build yet; these paths do not use it.
@Config(application = android.app.Application.class)
public class OAuthCallbacksTest {

    @Test
    public void answerIsDeliveredOnceToTheWaitingSignIn() {
        List<TYExternalLoginData> got = new ArrayList<>();
        String state = OAuthCallbacks.beginLogin(got::add);
        assertTrue(PendingStateStore.isPending(state));

        TYExternalLoginData data = new TYExternalLoginData();
        OAuthCallbacks.dispatchResult(state, data);
        OAuthCallbacks.dispatchResult(state, data);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got.size());
        assertFalse(PendingStateStore.isPending(state));
    }

    @Test
    public void answerForASupersededSignInIsDropped() {
        List<TYExternalLoginData> first = new ArrayList<>();
        List<TYExternalLoginData> second = new ArrayList<>();
        String old = OAuthCallbacks.beginLogin(first::add);
        String current = OAuthCallbacks.beginLogin(second::add);

        OAuthCallbacks.dispatchResult(old, new TYExternalLoginData());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(first.isEmpty());
        assertTrue(second.isEmpty());
        assertTrue(PendingStateStore.isPending(current));
        OAuthCallbacks.clearPending(current);
    }
}
