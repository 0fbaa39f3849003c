/*
 * Runs the traffic modes end to end against local peers: iperf3 servers, a web server, a socket
 * that records commands, and a quiet host. Each test sets options on a Phone, presses Start, lets
 * traffic run or waits for screen text, presses Stop, and then checks what the servers saw. The
 * quiet host's network namespace is made once before the class and deleted after it.
 */
package edu.gallavan.cs.mssn.applicationonthego;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficServicesTest {
    /** A test host in a network namespace of its own, whose address nothing answers. */
    private static final String QUIET_HOST = "198.18.255.2";

    @BeforeClass
    public static void quietHost() throws Exception {
        Peers.sh("ip netns del app2go-quiet 2>/dev/null; ip netns add app2go-quiet"
                 + " && ip link add app2go-q type veth peer name app2go-qn netns app2go-quiet"
                 + " && ip addr add 198.18.255.1/30 dev app2go-q && ip link set app2go-q up"
                 + " && ip netns exec app2go-quiet ip link set app2go-qn up");
    }

    @AfterClass
    public static void removeQuietHost() throws Exception {
        Peers.sh("ip netns del app2go-quiet");
    }

    /** Runs a mode for two seconds against an iperf3 server; returns the server's report. */
    private static String runAgainstIperf3(String mode, String portKey, String bandwidthKey)
            throws Exception {
        // Try-with-resources closes the iperf3 server even if the phone steps throw.
        try (Peers.Iperf3Server server = new Peers.Iperf3Server()) {
            Phone phone = Phone.inMode(mode)
                    .option("option_udp_server", "127.0.0.1")
                    .option(portKey, String.valueOf(server.port))
                    .option(bandwidthKey, "2");
            phone.start();
            Thread.sleep(2000);
            phone.stop();
            // The report is read after Stop but before the activity is closed.
            String report = server.report();
            phone.close();
            return report;
        }
    }

    @Test
    public void udpUplinkSendsToTheServerUntilStopped() throws Exception {
        String report = runAgainstIperf3("Udp Uplink", "option_udp_uplink_port",
                                         "option_udp_uplink_bandwidth");
        // sawStream takes true for the downlink run and false for the uplink run, with the last
        // argument matching the bandwidth option set above.
        assertTrue(report, report != null && Peers.Iperf3Server.sawStream(report, false, 2));
    }

    @Test
    public void liveStreamingReceivesFromTheServerUntilStopped() throws Exception {
        String report = runAgainstIperf3("LiveStreaming", "option_udp_downlink_port",
                                         "option_udp_bandwidth");
        assertTrue(report, report != null && Peers.Iperf3Server.sawStream(report, true, 2));
    }

    @Test
    public void customizedRunsEachChosenCategoryAndNamesTheCapture() throws Exception {
        Peers.sdcard();
        // A concurrent list, because the command socket can add lines while the test reads them.
        List<String> captureServer = new CopyOnWriteArrayList<>();
        int web = Peers.freePort();
        try (ServerSocket capture = Peers.commands(captureServer);
             Peers.Iperf3Server down = new Peers.Iperf3Server();
             Peers.Iperf3Server up = new Peers.Iperf3Server()) {
            HttpServer server = Peers.web(web);
            Phone phone = Phone.inMode("Customized")
                    .option("option_download_file_url", "http://127.0.0.1:" + web + "/file")
                    .option("option_file_upload_server", "http://127.0.0.1:" + web + "/upload")
                    .option("option_ping_interval", "200")
                    .option("option_ping_target", "127.0.0.1")
                    .option("option_udp_server", "127.0.0.1")
                    .option("option_udp_downlink_port", String.valueOf(down.port))
                    .option("option_udp_uplink_port", String.valueOf(up.port))
                    .option("option_udp_bandwidth", "1")
                    .option("option_udp_uplink_bandwidth", "1");
            // A string set, which Phone.option cannot write, picks five categories.
            PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putStringSet(
                    "option_customize_preference", new HashSet<>(Arrays.asList(
                            "File Download", "File Upload", "Ping", "UDP Downlink", "UDP Uplink")))
                    .commit();
            phone.start();
            // Each wait checks all the text the screen has shown so far, so these messages can
            // come in any order.
            phone.waitFor("Background traffic: 127.0.0.1 is reachable\n");
            phone.waitFor("Upload was successful.\n");
            phone.waitFor("%\n");
            phone.stop();
            // iperf3's own lines reach the screen when it ends: the uplink's, which killall ends
            phone.waitFor("Bitrate         Total Datagrams");
            String downReport = down.report();
            String upReport = up.report();
            assertTrue(downReport, Peers.Iperf3Server.sawStream(downReport, true, 1));
            assertTrue(upReport, Peers.Iperf3Server.sawStream(upReport, false, 1));
            // The first command received must be the capture's file name, and killall tcpdump must
            // come after it.
            assertTrue(captureServer.toString(), captureServer.get(0).matches("tcpdump_.*\\.pcap"));
            assertTrue(captureServer.contains("killall tcpdump"));
            // Only the web server is stopped here, because the second round runs Ping alone.
            server.stop(0);

            PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putStringSet(
                    "option_customize_preference", new HashSet<>(Arrays.asList("Ping"))).commit();
            // Reuses the same phone with only Ping chosen; the quiet host set up before the class
            // should make Ping report that it is not reachable.
            phone.option("option_ping_target", QUIET_HOST).start();
            phone.waitFor("Background traffic: " + QUIET_HOST + " is not reachable\n");
            phone.stop();
            phone.close();
        }
    }
}
