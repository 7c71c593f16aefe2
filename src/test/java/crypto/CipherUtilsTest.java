package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The saved login reads back only with the password it was written with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CipherUtilsTest {

    @Test
    public void roundTripAndWrongPassword() throws Exception {
        String json = "{\"loginData\":{\"userId\":\"42\"}}";
        String saved = CipherUtils.encrypt("pw", json);
        assertNotEquals(json, saved);
        assertEquals(json, CipherUtils.decrypt("pw", saved));
        try {
            assertNotEquals(json, CipherUtils.decrypt("other", saved));
        } catch (Exception expected) {
            // a wrong key usually breaks the padding
        }
    }
}
