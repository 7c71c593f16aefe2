package com.sellelix.videoae;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import analytics.AppSetting;
import apiserver.ApiServer;
import app.notice.ui.CreateToolFragment;
import com.global.LogcatHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.OperateChooseLayerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the main screen the way StartTest does (welcome, agree), for tests of the jobs behind it;
 * opens the editor on a new work as the Tools tab's buttons do; puts a picture on the device.
 */
public final class MainScreen {
    private MainScreen() {
    }

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    public static VideoAEMainActivity open() {
        readyNativeGraphics();
        forgetFileProviderRoots();
        Activity welcome = Robolectric.buildActivity(VideoAEWelcomeActivity.class).setup().get();
        until(() -> asking() || shadowOf(welcome).peekNextStartedActivity() != null
                || shadowOf(welcome).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        if (asked != null) {
            // A later start's splash ad first asks for the phone and location permissions; they
            // are refused, which skips the ad.
            int[] refused = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        } else if (asking()) {
            // Consent is asked once; the app remembers the answer for later starts. (A start may
            // also have sent a permission request, which names no activity.)
            ShadowDialog.getLatestDialog().findViewById(com.elrirel.R.id.ok).performClick();
        }
        // The hand-over to the main screen (intents naming no activity are passed by).
        Intent[] next = new Intent[1];
        until(() -> {
            for (Intent i = shadowOf(welcome).getNextStartedActivity(); i != null && next[0] == null;
                    i = shadowOf(welcome).getNextStartedActivity()) {
                next[0] = i.getComponent() != null ? i : null;
            }
            return next[0] != null;
        });
        ActivityController<VideoAEMainActivity> controller =
                Robolectric.buildActivity(VideoAEMainActivity.class, next[0]).setup();
        OPEN.add(controller);
        settle();
        // The notice marquee has no notices here (no server), and Robolectric's ViewAnimator
        // divides by the child count when it flips; it stops as it does when the tab stops.
        ((CreateToolFragment) controller.get().getSupportFragmentManager().findFragmentByTag("f0"))
                .binding.simpleMarqueeView.stopFlipping();
        return controller.get();
    }

    /**
     * Sets up, from the main thread, what native graphics looks up on its first use of a pixel
     * buffer or file descriptor (the host's JNI constants: the java.nio buffer classes). The host
     * does that lookup once, but with the JNIEnv of whichever thread called last: two pool threads
     * whose first uses meet (album thumbnails, the API server's replacement) make it look up with
     * another thread's JNIEnv, which fails ("Class not found: java/nio/FloatBuffer") and aborts the
     * JVM. A first pixel copy here comes before any of the app's threads run.
     */
    public static void readyNativeGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /**
     * Frames come with the clock, one each 16 ms, as on a device; unpaused, Robolectric answers a
     * frame request at once, and a preview that plays on its own (the matte screens') asks again
     * from each frame without end.
     */
    public static void framesWithTheClock() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private static boolean asking() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Grants the storage and media permissions, as a person who allowed them earlier: the pickers
     * and "make video" then ask no more.
     */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
    }

    /**
     * A button of the Tools tab that makes a new work ("make video", "make GIF"): the editor on
     * the work, once loaded. The storage permission it asks for first (unless granted) is given.
     */
    public static EditorActivity newWork(FragmentActivity main, int button) {
        main.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(button).performClick();
        settle();
        if (main.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertNotNull("the button asks for storage first", asked);
            shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        return editor(main);
    }

    /** The Tools tab's "make video": the editor on a new, empty work. */
    public static EditorActivity makeVideo(FragmentActivity main) {
        return newWork(main, com.elrirel.R.id.make_video_container);
    }

    /** The editor the activity shows, once it has loaded its work. */
    public static EditorActivity editor(FragmentActivity main) {
        until(() -> top(main, EditorActivity.class) != null && top(main, EditorActivity.class).isReady());
        return top(main, EditorActivity.class);
    }

    /** The editor's add menu item of that title, run without membership: it shows the VIP tip. */
    public static void assertMenuItemShowsVipTip(FragmentActivity main, EditorActivity editor, String title) {
        for (OperateChooseLayerLayout.MenuItem2 item : editor.operateItemLayout.getMenuItems()) {
            if (title.equals(item.title)) item.action.run();
        }
        settle();
        boolean tip = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            tip |= f.getClass().getSimpleName().equals("VideoTipDialog");
        }
        assertTrue("no VIP tip shown", tip);
    }

    /**
     * The file provider keeps the folders it serves per authority for the process; each test's app
     * has folders of its own, so the ones an earlier test's app had are dropped.
     */
    private static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the running main screen a new intent, as Android does for its singleTask activity. */
    public static void deliver(VideoAEMainActivity main, Intent intent) {
        for (ActivityController<?> c : OPEN) {
            if (c.get() == main) {
                c.newIntent(intent);
            }
        }
        settle();
    }

    /** Sends the main screen to the background (paused and stopped, its state saved) or brings it back. */
    public static void background(VideoAEMainActivity main, boolean away) {
        for (ActivityController<?> c : OPEN) {
            if (c.get() == main) {
                if (away) {
                    c.pause().stop();
                } else {
                    c.start().resume();
                }
            }
        }
    }

    /** The tab's fragment after a click on its button (0 tools, 1 explore, 2 works, 3 profile). */
    public static Fragment tab(VideoAEMainActivity main, int index) {
        main.tabViews.get(index).performClick();
        settle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("f" + index);
        assertTrue(f != null && f.isResumed());
        return f;
    }

    /** The fragment shown last in the activity's container. */
    public static Fragment top(VideoAEMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(main.getContainerId());
    }

    /**
     * The fragment as the system makes it again when the app's process was lost while it was
     * shown: a new one of its class, with its arguments and saved state, put in the container.
     */
    public static Fragment remake(FragmentActivity activity, Fragment shown) {
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        Fragment again = fm.getFragmentFactory().instantiate(shown.getClass().getClassLoader(), shown.getClass().getName());
        again.setArguments(shown.getArguments());
        again.setInitialSavedState(fm.saveFragmentInstanceState(shown));
        fm.beginTransaction().add(R.id.container, again).commitNow();
        settle();
        return again;
    }

    /** The fragment of the type that the activity added last, or null. */
    public static <T> T top(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /** Runs what the main looper has due over the next second, letting the app's pool threads post back. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A short press on {@code button}, as one step of an add, reduce or move button. */
    public static void press(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the main looper for about {@code ms} of real time, letting background work post back to it. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Settles until the condition holds, giving background work (the app's thread pools) time: up
     * to a minute, as on a loaded machine downloads and unpacking take several times longer.
     */
    public static void until(BooleanSupplier condition) {
        until(condition, 60);
    }

    /** {@link #until(BooleanSupplier)}, up to {@code seconds}: for a job whose own fixed pauses take most of a minute. */
    public static void until(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        boolean held;
        while (!(held = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            settle();
        }
        assertTrue("timed out", held);
    }

    /**
     * Destroys the screens opened, so pages that hold static state while shown (the login page)
     * are closed before the next test, and stops the server {@link #serve} started, with the session
     * signed in on it.
     */
    public static void closeAll() {
        closeApp();
        if (served != null) {
            served.stop();
            served = null;
            // The session signed in on that server lives on in the process: the next test starts
            // with none, as a fresh install does.
            app.login.LoginSessionManager.INSTANCE.setConfig(null);
        }
    }

    /**
     * Puts one picture on the device: a 40x30 red PNG in the media store's "Camera" album (no
     * videos), readable by the app.
     */
    public static File installMedia(File dir) throws Exception {
        dir.mkdirs();
        Media.picture = new File(dir, "red.png");
        Media.video = null;
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(Media.picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        grantStorage();
        return Media.picture;
    }

    /** Puts a picture of the test's own on the device, in place of installMedia's PNG. */
    public static File installMedia(File dir, File picture) throws Exception {
        installMedia(dir);
        Media.picture = picture;
        return picture;
    }

    /** The device's media store as {@link #installMedia} fills it. */
    public static class Media extends ContentProvider {
        static File picture;
        static File video;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            File f = uri.getPathSegments().contains("images") ? picture : uri.getPathSegments().contains("video") ? video : null;
            if (f != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: row[i] = f == picture ? 7L : 8L; break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: case MediaStore.MediaColumns.TITLE: row[i] = f.getName(); break;
                        case MediaStore.MediaColumns.SIZE: row[i] = (int) f.length(); break;
                        case MediaStore.MediaColumns.DURATION: row[i] = f == video ? 2000 : 0; break;
                        case MediaStore.MediaColumns.DATE_ADDED: row[i] = 1700000000L; break;
                        case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                        case MediaStore.MediaColumns.DATA: row[i] = f.getPath(); break;
                        default: row[i] = 0;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(uri.getPathSegments().contains("video") ? video : picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return uri.getPathSegments().contains("video") ? "video/mp4" : "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Puts a video beside installMedia's picture: a 2 s, 10 fps, 64x48 MP4 without sound in the
     * same album, red for its first second and blue for its second.
     */
    public static File installVideo(File dir) throws Exception {
        installMedia(dir);
        Media.video = new File(dir, "clip.mp4");
        org.jcodec.api.SequenceEncoder encoder = org.jcodec.api.SequenceEncoder.createSequenceEncoder(Media.video, 10);
        for (int frame = 0; frame < 20; frame++) {
            org.jcodec.common.model.Picture p = org.jcodec.common.model.Picture.create(64, 48, org.jcodec.common.model.ColorSpace.RGB);
            byte[] rgb = p.getPlaneData(0);
            for (int i = 0; i < rgb.length; i += 3) {
                rgb[i] = (byte) (frame < 10 ? 127 : -128);
                rgb[i + 1] = -128;
                rgb[i + 2] = (byte) (frame < 10 ? -128 : 127);
            }
            encoder.encodeNativeFrame(p);
        }
        encoder.finish();
        return Media.video;
    }

    /**
     * The text of the app's own page (file:///android_asset/...) that the web view in root (its
     * R.id.webview) loaded, without tags; empty while it has loaded none or the page is missing.
     * The host's web view draws no page: this is the text it would show.
     */
    public static String pageText(View root) {
        String url = shadowOf((android.webkit.WebView) root.findViewById(com.elrirel.R.id.webview)).getLastLoadedUrl();
        String assets = "file:///android_asset/";
        if (url == null || !url.startsWith(assets)) {
            return "";
        }
        try (java.io.InputStream in = root.getContext().getAssets().open(url.substring(assets.length()))) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Answers the app's confirm dialog (DialogHelper's) that says {@code content}, once it shows
     * (the app may ask after work on its threads): its positive button when {@code ok}, else its
     * negative one.
     */
    public static void answer(String content, boolean ok) {
        android.app.Dialog[] found = {null};
        until(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                android.widget.TextView text = d.isShowing() ? d.findViewById(com.elrirel.R.id.contenttext) : null;
                if (text != null && text.getText().toString().contains(content)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        found[0].findViewById(ok ? com.elrirel.R.id.ok_text : com.elrirel.R.id.cancel_text).performClick();
        settle();
    }

    /**
     * Starts the app's API server (its replacement in stubs/apiserver) on 127.0.0.1 with the data
     * a run makes - two categories, three templates (one free, one priced, one free to members), a
     * font, a notice, the feedback address -
     * and points the app's server setting at it; {@link #closeAll} stops it. The phone codes it would text
     * are in its log, {@link #phoneCode}.
     */
    public static ApiServer serve() throws java.io.IOException {
        File dir = java.nio.file.Files.createTempDirectory("apidata").toFile();
        // The categories are two of those the app carries (Travel, Food), so they list from the first start.
        write(new File(dir, "catas.json"), "[{'cataId':'\u65c5\u884c','showName':'Travel'},{'cataId':'\u7f8e\u98df','showName':'Food'}]");
        int stateCrc = zip(new File(dir, "files/t1_state.zip"), "filedbs/info", "pw1");
        int resCrc = zip(new File(dir, "files/t1_res.zip"), "resouces.rin", "pw1");
        write(new File(dir, "aetemplate/t1.json"), "{'resId':'t1','title':'Sunny beach trip','catagories':['\u65c5\u884c'],'price':0,'likeCount':3,'decodePwd':'pw1',"
                + "'templateVersion':50,'stateUri':'files/t1_state.zip','stateCrc32':" + stateCrc + ",'resStateUri':'files/t1_res.zip','resStateCrc32':" + resCrc + "}");
        write(new File(dir, "aetemplate/t2.json"), "{'resId':'t2','title':'Golden sunset trip','catagories':['\u65c5\u884c'],'price':300,'vipPrice':200,'likeCount':1,'decodePwd':'pw2'}");
        // The font's file: one the test host carries (Robolectric's runtime fonts).
        File font = new File(dir, "files/f1.ttf");
        font.getParentFile().mkdirs();
        try (java.io.InputStream in = MainScreen.class.getClassLoader().getResourceAsStream("fonts/Arvo-Bold.ttf")) {
            java.nio.file.Files.copy(in, font.toPath());
        }
        java.util.zip.CRC32 fontCrc = new java.util.zip.CRC32();
        fontCrc.update(java.nio.file.Files.readAllBytes(font.toPath()));
        write(new File(dir, "comonres/f1.json"), "{'resId':'f1','resType':'font','title':'Round hand','catagories':['\u5361\u901a\u53ef\u7231'],'price':0,'decodePwd':'pwf',"
                + "'dataUri':'files/f1.ttf','dataCrc32':" + (int) fontCrc.getValue() + "}");
        // The picture a new user has.
        java.awt.image.BufferedImage avatar = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(avatar, "png", new File(dir, "files/avatar.png"));
        // A user who shares links (the master a link offers).
        write(new File(dir, "users/u1.json"), "{'userId':'u1','nickName':'Sharer'}");
        write(new File(dir, "notices.json"), "[{'resId':'n1','title':'New templates every week','content':'Travel and food templates are in.','toWho':'','time':1765700000000}]");
        write(new File(dir, "aetemplate/t3.json"), "{'resId':'t3','title':'Birthday cake','catagories':['\u7f8e\u98df'],'price':100,'vipPrice':0,'decodePwd':'pw3'}");
        // The server's settings: where feedback mail goes.
        write(new File(dir, "settings.json"), "[{'key':'e_feedback_email','value':'feedback@localhost'}]");
        // Over HTTPS with the certificate the build makes (the JVM trusts it).
        ApiServer server = new ApiServer(dir, new File("target/apiserver.p12"), "apiserver");
        AppSetting.getInstance().setString("e_server_url", server.begin());
        served = server;
        // The upload service's stand-in hands its files to the same server.
        System.setProperty("qiniu.upload.url", AppSetting.getInstance().getString("e_server_url") + "qiniu/");
        return server;
    }

    /**
     * Signs in by phone as a person does, from the sign-in page (terms ticked, the phone way) or the
     * phone page on top: a number, "send", and the code the server logged.
     */
    public static void signInByPhone(VideoAEMainActivity main, ApiServer server) throws java.io.IOException {
        View phone = sendPhoneCode(main, server);
        ((android.widget.TextView) phone.findViewById(com.elrirel.R.id.phone_code)).setText(phoneCode(server));
        until(() -> com.elrirel.mode.EmojiDataLayer.getInstance().getUserInfo() != null);
        settle();
    }

    /**
     * From the sign-in page (terms ticked, the phone way) or the phone page on top: a number and
     * "send"; answers the phone page once the server has logged the code and the page takes it.
     */
    public static View sendPhoneCode(VideoAEMainActivity main, ApiServer server) {
        if (top(main) instanceof login.LoginFragment) {
            View page = top(main).getView();
            ((android.widget.CheckBox) page.findViewById(com.elrirel.R.id.checkBox3)).setChecked(true);
            page.findViewById(com.elrirel.R.id.phone_login_button).performClick();
            settle();
        }
        View phone = top(main).getView();
        android.widget.TextView send = phone.findViewById(com.elrirel.R.id.phone_send);
        android.widget.TextView code = phone.findViewById(com.elrirel.R.id.phone_code);
        until(send::isEnabled);
        ((android.widget.TextView) phone.findViewById(com.elrirel.R.id.phone_number)).setText("13800138000");
        int sent = textsSent(server);
        send.performClick();
        until(() -> textsSent(server) > sent && code.isEnabled());
        return phone;
    }

    /** How many codes the server would have texted. */
    public static int textsSent(ApiServer server) {
        try {
            return java.nio.file.Files.readAllLines(new File(server.dir, "sms.log").toPath()).size();
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    /**
     * The text of a file that a job or the server writes, trimmed; empty while it is missing. A file
     * is there, empty, before its text is written: a wait reads the text it waits for.
     */
    public static String text(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8).trim();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The last phone sign-in code the server would have texted (from its log). */
    public static String phoneCode(ApiServer server) throws java.io.IOException {
        List<String> sent = java.nio.file.Files.readAllLines(new File(server.dir, "sms.log").toPath());
        String last = sent.get(sent.size() - 1);
        return last.substring(last.indexOf(' ') + 1);
    }

    /** A zip holding one small file at entry, encrypted with password; answers its CRC-32 as the app keeps it. */
    private static int zip(File zip, String entry, String password) throws java.io.IOException {
        zip.getParentFile().mkdirs();
        net.lingala.zip4j.model.ZipParameters params = new net.lingala.zip4j.model.ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.ZIP_STANDARD);
        params.setFileNameInZip(entry);
        try (net.lingala.zip4j.ZipFile z = new net.lingala.zip4j.ZipFile(zip, password.toCharArray())) {
            z.addStream(new java.io.ByteArrayInputStream(entry.getBytes()), params);
        }
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(java.nio.file.Files.readAllBytes(zip.toPath()));
        return (int) crc.getValue();
    }

    private static void write(File f, String json) throws java.io.IOException {
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), json.replace('\'', '"').getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The server {@link #serve} started, which {@link #closeAll} stops. */
    private static ApiServer served;

    /**
     * Destroys the screens opened, as the app closing does; the server {@link #serve} started goes
     * on for the next start.
     */
    public static void closeApp() {
        for (ActivityController<?> c : OPEN) {
            c.pause().stop().destroy();
        }
        OPEN.clear();
        settle();
        // The settings live in one store for the whole test run: withdraw the consent again, as
        // the settings' privacy row does, so the next start asks for it like a fresh install.
        AppSetting.getInstance().setString("k_privacy_config", "");
        LogcatHelper.getInstance().stop();
    }

    /**
     * Signs in by phone from the Tools tab's publish, puts off the IP declaration that follows,
     * and makes the user a member by the test's own write into the server's data (nothing in the
     * app or the server grants it); the Me tab asks for the membership again.
     */
    public static void signInAsMember(VideoAEMainActivity main, ApiServer server) throws java.io.IOException {
        ((CreateToolFragment) tab(main, 0)).binding.publishButton.performClick();
        settle();
        signInByPhone(main, server);
        ShadowDialog.getLatestDialog().findViewById(com.elrirel.R.id.no).performClick();
        File user = new File(server.dir, "users/p13800138000.json");
        com.google.gson.JsonObject record = com.google.gson.JsonParser.parseString(
                new String(java.nio.file.Files.readAllBytes(user.toPath()))).getAsJsonObject();
        record.addProperty("validDays", 30);
        java.nio.file.Files.write(user.toPath(), record.toString().getBytes());
        tab(main, 3);
        until(app.apprentice.UserDataLayer::hasMembership);
    }
}
