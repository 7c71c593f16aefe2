package com.sellelix.videoae;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a person would, with Robolectric as its host: the manifest's application, then
 * its LAUNCHER activity; the consent dialog is answered "agree" and the welcome screen hands over
 * to the activity it starts. Each screen passed is written as a PNG under target/start/
 * (welcome.png with its dialog, main.png with the default tab). The app's API server runs beside
 * it, on data the run makes ({@link MainScreen#serve}). Not named *Test, so a plain
 * {@code mvn test} leaves it out; run it with
 * {@code mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        MainScreen.readyNativeGraphics();
        // The app's API server (its replacement, stubs/apiserver) runs beside the app on 127.0.0.1.
        apiserver.ApiServer server = MainScreen.serve();
        try {
            startApp();
        } finally {
            server.stop();
        }
    }

    private void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names no LAUNCHER activity", launch);
        Activity welcome = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        settle();

        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull("the welcome screen shows no dialog", consent);
        assertTrue(consent.isShowing());
        assertNull("the welcome screen started an activity before consent",
                shadowOf(welcome).peekNextStartedActivity());
        save(snapshot(welcome, consent), new File(OUT, "welcome.png"));

        // Agree, as a person would.
        View agree = consent.findViewById(com.elrirel.R.id.ok);
        assertNotNull("the consent dialog has no agree button", agree);
        assertTrue(agree.performClick());
        settle();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertNotNull("agreeing started no activity", next);
        assertTrue("the welcome screen stays open after the hand-over", welcome.isFinishing());
        Activity main = Robolectric.buildActivity(activityClass(next), next).setup().get();
        settle();
        save(snapshot(main, null), new File(OUT, "main.png"));

        // The pager's current page, fragment "f0" of ViewPager2's adapter, is the default tab.
        Fragment tab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("f0");
        assertNotNull("the main screen shows no default tab", tab);
        assertTrue(tab.isResumed());
        assertNotNull(tab.getView());
        System.out.println("started " + main.getClass().getName() + ", default tab "
                + tab.getClass().getName() + "; pictures in " + OUT.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        assertNotNull("the intent names no activity: " + intent, intent.getComponent());
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true,
                AppStart.class.getClassLoader());
    }

    /** Runs what the main looper has due now and in the next moments (layout passes, posts). */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The activity's window, and the dialog's window over it where it stands on screen. */
    static Bitmap snapshot(Activity activity, Dialog dialog) {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        if (w == 0 || h == 0) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(attrs.dimAmount * 255), 0, 0, 0));
            }
            View top = dialog.getWindow().getDecorView();
            if (top.getWidth() == 0 || top.getHeight() == 0) {
                top.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            }
            Rect at = new Rect();
            Gravity.apply(attrs.gravity == 0 ? Gravity.CENTER : attrs.gravity, top.getWidth(),
                    top.getHeight(), new Rect(0, 0, w, h), attrs.x, attrs.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            top.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    static void save(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
