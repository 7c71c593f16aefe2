package app.apprentice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.emoji.UdpBroadcaster;
import com.elrirel.network.UDPPeerDiscovery;
import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;
import com.zhy.adapter.recyclerview.CommonAdapter;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import layout.ae.ui.EditorImageLayerTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Profile tab's local-network transfer: the receive page runs its upload server and
 * announces it by broadcast; the send page finds it, and a font and a picture sent to it are
 * installed. The device's Wi-Fi is the loopback network (127.0.0.0/8), so the broadcast goes to
 * 127.255.255.255 and the upload to the device's own loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class ReshareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    @Test
    public void aFontAndAPictureSentToTheFoundDeviceAreInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // This device's own address on the loopback network, 127.0.0.0 plus this JVM's process id
        // (which no other running process has, and below 2^22), so another run on the machine is
        // another device: its receive page serves at its own address on the app's fixed port.
        int pid = (int) ProcessHandle.current().pid();
        String ip = "127." + (pid >> 16 & 255) + "." + (pid >> 8 & 255) + "." + (pid & 255);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = Integer.reverseBytes(0x7F000000 | pid); // first octet in the low byte
        dhcp.netmask = 0x000000FF; // 255.0.0.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName(ip));
        assertEquals(InetAddress.getByName("127.255.255.255"), UdpBroadcaster.BroadcastAddress.getBroadcastAddress(app));
        MainScreen.installMedia(tmp.newFolder("DCIM"));
        VideoAEMainActivity main = MainScreen.open();
        // The fonts folder is known once the privacy terms are agreed to.
        byte[] font = {0, 1, 0, 0, 0, 4};
        Files.write(new File(FileUtils.getFontsDir(app), "Hand.ttf").toPath(), font);
        Fragment profile = MainScreen.tab(main, 3);
        profile.getView().findViewById(R.id.recv_res_container).performClick();
        MainScreen.settle();
        ReshareReceiveFragment receiver = MainScreen.top(main, ReshareReceiveFragment.class);
        profile.getView().findViewById(R.id.send_res_container).performClick();
        MainScreen.settle();
        ReshareFragment sender = MainScreen.top(main, ReshareFragment.class);

        RecyclerView devices = sender.binding.deviceList;
        MainScreen.until(() -> thisDevice(devices, ip) != null);
        // Nothing is picked before a device is chosen.
        sender.binding.btnPickFonts.performClick();
        assertEquals(main.getString(R.string.reshare_nodeviceselected), ShadowToast.getTextOfLatestToast());
        thisDevice(devices, ip).performClick();
        sender.binding.btnPickFonts.performClick();
        sender.binding.btnPickMedia.performClick();
        EditorImageLayerTest.pick(main);
        MainScreen.until(() -> receiver.getTasks().size() == 2
                && receiver.getTasks().stream().allMatch(ReshareReceiveFragment.ShareTask::isDownloaded));

        // The picture is copied into the gallery's folder; the font is the one in the fonts folder
        // (this device sent it to itself, so the same file stands there already).
        for (ReshareReceiveFragment.ShareTask t : receiver.getTasks()) {
            if (t.getItem().getFileName().endsWith(".png")) {
                // The picker hands on its copy of the device's picture; that copy was sent.
                File saved = new File(FileUtils.getPicturesDir(), t.getItem().getFileName());
                assertArrayEquals(Files.readAllBytes(new File(t.getItem().getId()).toPath()), Files.readAllBytes(saved.toPath()));
            } else {
                assertEquals("Hand.ttf", t.getItem().getFileName());
                assertArrayEquals(font, Files.readAllBytes(new File(FileUtils.getFontsDir(app), "Hand.ttf").toPath()));
            }
        }
    }

    /** The listed device at this address (other devices on the network may be listed too). */
    private static View thisDevice(RecyclerView devices, String ip) {
        List<UDPPeerDiscovery.PearItem> listed = ((CommonAdapter<UDPPeerDiscovery.PearItem>) devices.getAdapter()).getDatas();
        for (int i = 0; i < listed.size(); i++) {
            if (listed.get(i).getIp().equals(ip)) {
                RecyclerView.ViewHolder holder = devices.findViewHolderForAdapterPosition(i);
                if (holder == null) {
                    devices.scrollToPosition(i);
                    return null;
                }
                return holder.itemView;
            }
        }
        return null;
    }
}
