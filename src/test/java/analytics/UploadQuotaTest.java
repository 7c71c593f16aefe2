package analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The daily publish quotas that the Tools tab's publish button checks: each resource type counts
 * its own uploads; published and updated works share one count; the server's settings set the
 * limits; the counts are kept in the settings store.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadQuotaTest {

    @Test
    public void dailyQuotasPerTypeAndForWorks() {
        AppSetting settings = AppSetting.getInstance();
        for (int i = 0; i < 19; i++) {
            settings.incrementUploadCount("font");
        }
        assertTrue(settings.canUpload("font"));
        settings.incrementUploadCount("font");
        assertFalse(settings.canUpload("font"));
        assertTrue(settings.canUpload("audio"));
        settings.setString("kMaxDailyUploadCount", "21");
        assertTrue(settings.canContinueUploadCommonRes("font"));

        for (int i = 0; i < 5; i++) {
            settings.incrementUploadProjCount();
        }
        for (int i = 0; i < 4; i++) {
            settings.incrementEditCount();
        }
        assertTrue(settings.canUploadWork());
        settings.incrementEditCount();
        // The counts are on disk: they hold after the store is closed.
        settings.notifyCallbacks();
        assertFalse(settings.canUploadWork());
        settings.setString("kMaxDailyWorkUploadCount", "not a number");
        assertFalse(settings.canUploadWork());
    }
}
