package app.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import analytics.AppSetting;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Below Android Q the main screen reads the clipboard as it starts: a project file's link is
 * offered for download and installed; a template's share link asks the store for the template.
 * Everything is fetched from a server on this machine (127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardImportTest {
    static final int SDK = Build.VERSION.SDK_INT;
    HttpServer server;
    final List<String> asked = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        MainScreen.closeAll();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
        if (server != null) server.stop(0);
    }

    static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    String serve() throws Exception {
        byte[] hae;
        try (java.io.InputStream in = getClass().getResourceAsStream("/works/party.hae")) {
            hae = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] body = exchange.getRequestURI().getPath().endsWith(".hae") ? hae : "{}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Robolectric runs SDK 35 only; the app reads the version it runs on from SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void aProjectLinkIsDownloadedAndInstalled() throws Exception {
        String link = serve() + "/files/party.hae";
        copy(link);
        VideoAEMainActivity main = MainScreen.open();
        MainScreen.answer(link, true);
        // The app's word once the download is unpacked and its config written.
        MainScreen.until(() -> main.getString(com.elrirel.R.string.works_installsuc).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(StartupTasksTest.workIn(com.elrirel.mode.CacheManager.getWorkspaceRoot(main)));
        assertTrue(asked.contains("/files/party.hae"));
    }

    /** A project link that cannot be fetched (its server gone): the failed download closes its progress. */
    @Test
    public void aProjectLinkThatFailsToDownloadClosesItsProgress() throws Exception {
        String link = serve() + "/files/party.hae";
        server.stop(0);
        server = null;
        copy(link);
        MainScreen.open();
        int toasts = ShadowToast.shownToastCount();
        MainScreen.answer(link, true);
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof app.picker.LoadingDialog);
        // The app's word of the failure.
        MainScreen.until(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse("progress still shown after the failed download", progress.isShowing());
    }

    /** The link's template is asked of the store, here this machine's server. */
    @Test
    public void aShareLinkAsksTheStoreForItsTemplate() throws Exception {
        AppSetting.getInstance().setString("e_server_url", serve());
        copy("http://shares.example/t.html?shareby=u1&rid=77");
        MainScreen.open();
        MainScreen.until(() -> asked.stream().anyMatch(a -> a.startsWith("/api/aetemp/res")));
    }
}
