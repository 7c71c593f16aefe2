package login;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;

import com.elrirel.R;
import com.elrirel.mode.EmojiDataLayer;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Phone sign-in refuses a code the server no longer takes: the code sent, typed after it expired.
 * (Apart from LoginTest, whose sign-in would last into this test.)
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCodeExpiryTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    @Test
    public void phoneSignInRefusesAnExpiredCode() throws Exception {
        ApiServer server = MainScreen.serve();
        // The server's codes last 3 s.
        Files.write(new File(server.dir, "phone.json").toPath(), "{\"expiresInSeconds\":3}".getBytes());
        VideoAEMainActivity main = MainScreen.open();
        View phone = LoginTest.codeSent(main, server);
        // The code sent, typed once it has expired on the server (the page counts by the device's
        // clock, which stands still meanwhile, so the page still sends it).
        Thread.sleep(4000);
        ((TextView) phone.findViewById(R.id.phone_code)).setText(MainScreen.phoneCode(server));
        TextView message = phone.findViewById(R.id.phone_message);
        MainScreen.until(() -> main.getString(R.string.phone_expired).equals(message.getText().toString()));
        assertEquals(null, EmojiDataLayer.getInstance().getUserInfo());
    }
}
