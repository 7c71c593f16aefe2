package com.sellelix.videoae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.notice.ui.CreateToolFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: the welcome screen waits on its consent dialog; agreeing opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void consentOpensTheMainScreenWithItsDefaultTab() throws Exception {
        Activity welcome = Robolectric.buildActivity(VideoAEWelcomeActivity.class).setup().get();
        AppStart.settle();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertNull(shadowOf(welcome).peekNextStartedActivity());

        consent.findViewById(com.elrirel.R.id.ok).performClick();
        AppStart.settle();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(VideoAEMainActivity.class.getName(), next.getComponent().getClassName());

        FragmentActivity main = Robolectric.buildActivity(VideoAEMainActivity.class, next).setup().get();
        AppStart.settle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("f0");
        assertTrue(tab instanceof CreateToolFragment);
        assertTrue(tab.isResumed());
        assertNotNull(tab.getView().findViewById(com.elrirel.R.id.cutout));
    }
}
