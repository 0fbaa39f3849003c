/*
 * Robolectric tests drive MainActivity through the Phone helper, each building its own Phone and
 * closing it at the end. They cover opening and answering the permission request, Ping mode's
 * probe loop across Stop and repeated Start, and the restart menu item talking to a control server
 * on port 6070.
 */
package edu.gallavan.cs.mssn.applicationonthego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openingAsksPermissionsAndInstallsTcpdump() {
        Phone phone = new Phone();
        // Opening alone is enough for a permission request that includes fine location to be on
        // record.
        assertTrue(Arrays.asList(shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions)
                         .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The tcpdump binary is already in the app's files folder before any permission answer is
        // given.
        assertTrue(new File(phone.activity.getFilesDir(), "tcpdump").exists());
        phone.close();
    }

    @Test
    public void grantedPermissionsCreateTaskLogAndTurnWifiOff() throws Exception {
        Phone phone = new Phone().answerPermissions(true);
        // The shadow WifiManager reports Wi-Fi off once the grant is handled.
        assertTrue(phone.screen().contains("App Permission Granted."));
        assertTrue(phone.activity.fileTaskLog.exists());
        WifiManager wifi = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
        assertFalse(wifi.isWifiEnabled());
        phone.close();
    }

    @Test
    public void deniedPermissionsShowTheMessage() {
        Phone phone = new Phone().answerPermissions(false);
        assertTrue(phone.screen().contains("Permission Denied."));
        assertEquals(null, phone.activity.fileTaskLog);
        phone.start(); // runs without its task log
        phone.stop();
        phone.close();
    }

    @Test
    public void pingModeShowsAndLogsReachability() throws Exception {
        // With an unresolvable target no probe succeeds, so no "Background traffic" line may
        // appear within the following second.
        Phone phone = Phone.inMode("Ping")
                .option("option_ping_interval", "100")
                .option("option_ping_target", "unknown.example");
        phone.start();
        Thread.sleep(1000);
        assertFalse(phone.screen().contains("Background traffic"));
        phone.stop();
        Thread.sleep(500); // the probe loop sees the cleared flag after its sleep
        // The same Phone is reused: only the target changes before the next Start.
        phone.option("option_ping_target", "127.0.0.1").start();
        phone.waitFor("Background traffic: 127.0.0.1 is reachable");
        // A second Start leaves the probes running and returns at once: only Stop ends them.
        ScheduledExecutorService stopForIt = Executors.newSingleThreadScheduledExecutor();
        // This scheduled clear of isPingRunning is a backstop: if a second Start blocked until the
        // flag cleared, it would return after about 3 s and fail the check below.
        stopForIt.schedule(() -> phone.activity.isPingRunning = false, 3, TimeUnit.SECONDS);
        long tapped = System.currentTimeMillis();
        phone.start();
        // shutdownNow drops the pending clear, so the probes are still running when the phone is
        // closed below.
        stopForIt.shutdownNow();
        assertTrue(System.currentTimeMillis() - tapped < 3000);
        String log = new String(Files.readAllBytes(phone.activity.fileTaskLog.toPath()));
        assertTrue(log.contains("[result]\tBackground traffic: 127.0.0.1 is reachable"));
        // closed while running: each location service binding is released once
        phone.close();
        List<ServiceConnection> unbound = shadowOf(phone.app).getUnboundServiceConnections();
        // A set built from the unbound connections has as many members as the list only when no
        // connection was unbound twice.
        assertEquals(new HashSet<>(unbound).size(), unbound.size());
    }

    @Test
    public void restartSendsThePortsToTheControlServer() throws Exception {
        try (ServerSocket control = new ServerSocket(6070)) {
            // The timeout makes accept fail after 10 s instead of hanging if the app never
            // connects.
            control.setSoTimeout(10000);
            Phone phone = new Phone().option("option_udp_downlink_port", "6001")
                                     .option("option_udp_uplink_port", "6002");
            assertTrue(shadowOf(phone.activity).clickMenuItem(R.id.restart));
            try (Socket socket = control.accept()) {
                // readAllBytes returns once the app closes its connection; the text is "restart",
                // then the downlink port, then the uplink port.
                assertEquals("restart 6001 6002",
                             new String(socket.getInputStream().readAllBytes()));
            }
            phone.close();
        }
    }
}
