package edu.gallavan.cs.mssn.applicationonthego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The newest file of the app's folder in external storage whose name starts with prefix. */
    private static String log(String prefix) throws Exception {
        File[] files = new File(Environment.getExternalStorageDirectory(), "ApplicationOnTheGo")
                .listFiles((dir, name) -> name.startsWith(prefix));
        return read(files[files.length - 1]);
    }

    @Test
    public void fileDownloadSavesTheFileOrShowsTheError() throws Exception {
        Peers.sdcard();
        HttpServer server = Peers.web(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Phone phone = Phone.inMode("File Download").option("option_download_file_url", url + "/file");
        phone.start();
        // each round reads the URL anew: the next one gets an error, which leaves the file as is
        phone.option("option_download_file_url", url + "/missing");
        phone.waitForToast("File downloaded");
        phone.waitForToast("Download error: Server returned HTTP 404 Not Found");
        ShadowDialog.getLatestDialog().cancel(); // the user touches the screen
        phone.waitFor("Stopped.");
        assertArrayEquals(Peers.FILE, Files.readAllBytes(Paths.get("/sdcard/download_temp")));
        phone.close();
        server.stop(0);
    }

    @Test
    public void fileUploadPostsTheFileAndLogsEachRound() throws Exception {
        Peers.sdcard();
        Files.write(Paths.get("/sdcard/app2go-upload-file/5KB.txt"), "upload me".getBytes());
        HttpServer server = Peers.web(80);
        Phone phone = Phone.inMode("File upload");
        phone.start();
        phone.waitUntil("upload", 10, () -> !Peers.RECEIVED.isEmpty());
        phone.stop();
        assertTrue(Peers.RECEIVED.get(0).matches(
                "(?s).*name=\"userfile\"; filename=\"5KB.txt\".*upload me.*"));
        phone.waitUntil("delay log line", 10, () -> {
            try {
                return log("upload-file-delay_").startsWith("5KB.txt count is0,duration ");
            } catch (Exception e) {
                return false;
            }
        });
        phone.close();
        server.stop(0);
        Peers.RECEIVED.clear();
    }

    @Test
    public void speechToTextPostsTheRequestAndLogsRoundTrips() throws Exception {
        String request = "{\"config\": {\"languageCode\": \"en-US\"}}";
        Files.write(new File(Environment.getExternalStorageDirectory(),
                             "request-1534370201.json").toPath(), request.getBytes());
        HttpServer server = Peers.https("speech.googleapis.com");
        Phone phone = Phone.inMode("Speech to Text");
        phone.start();
        phone.waitUntil("request", 10, () -> !Peers.RECEIVED.isEmpty());
        phone.stop();
        assertEquals(request + "\n", Peers.RECEIVED.get(0));
        phone.waitUntil("round trip in the delay log", 10, () -> {
            try {
                return log("speech-to-text-delay_").startsWith("count is1,duration ");
            } catch (Exception e) {
                return false;
            }
        });
        phone.close();
        server.stop(0);
        Peers.RECEIVED.clear();
    }

    @Test
    public void udpDownlinkMeasurementAcksEachPacketAndSavesThem() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Phone phone = Phone.inMode("UDP Downlink(1M~5M)")
                    .option("option_udp_server", "127.0.0.1")
                    .option("option_udp_downlink_port", String.valueOf(server.getLocalPort()))
                    .option("option_udp_bandwidth", "4");
            phone.start();
            DatagramPacket start = new DatagramPacket(new byte[1500], 1500);
            server.receive(start);
            assertEquals(41, start.getLength());
            assertEquals(4, start.getData()[4]);

            ByteBuffer packet = ByteBuffer.allocate(1200).putInt(0, 77).put(4, (byte) 1);
            DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
            int acks = 0;
            for (long seq = 0; ; seq++) {
                if (seq == 5) {
                    phone.stop();
                }
                packet.putLong(5, seq).putLong(14, System.currentTimeMillis() * 1000);
                server.send(new DatagramPacket(packet.array(), 1200, start.getSocketAddress()));
                server.receive(reply);
                ByteBuffer answer = ByteBuffer.wrap(reply.getData());
                if (answer.get(4) == 2) {
                    assertEquals(77, answer.getInt(0));
                    break;
                }
                assertEquals(seq, answer.getLong(23));
                acks++;
            }
            assertEquals(5, acks);
            phone.waitFor("udp data save to file");
            phone.waitUntil("a line per packet", 5, () -> {
                try {
                    return read(phone.activity.file_udp_all).split("\n").length == 5
                            && read(phone.activity.file_udp_ack_rtt).split("\n").length == 5;
                } catch (Exception e) {
                    return false;
                }
            });
            phone.close();
        }
    }

    /** Runs a mode with the ping thread for two seconds against an iperf3 server. */
    private static void runsIperf3AndPing(String mode) throws Exception {
        try (Peers.Iperf3Server server = new Peers.Iperf3Server()) {
            Phone phone = Phone.inMode(mode)
                    .option("option_udp_server", "127.0.0.1")
                    .option("option_udp_downlink_port", String.valueOf(server.port))
                    .option("option_udp_bandwidth", "2")
                    .option("option_ping_interval", "200")
                    .option("option_ping_target", "127.0.0.1");
            phone.start();
            Thread.sleep(2000);
            phone.stop();
            String report = server.report();
            assertTrue(report, report != null && Peers.Iperf3Server.sawStream(report, true, 2));
            if (mode.contains("File Download")) {
                // This mode also runs the UDP Downlink(1M~5M) test, which ends on a packet
                // after Stop or after 20 s without one.
                phone.waitUntil("end of the UDP test", 25, () -> phone.screen().contains(
                        "udp data save to file") || phone.screen().contains("longer than 20 seconds"));
            } else {
                assertTrue(read(phone.activity.fileTaskLog).contains(
                        "[result]\tBackground traffic: 127.0.0.1 is reachable\n"));
            }
            phone.close();
        }
    }

    @Test
    public void udpDownlinkAndPingStreamsFromTheServerAndLogsPings() throws Exception {
        runsIperf3AndPing("UDP Downlink And Ping");
    }

    @Test
    public void udpDownlinkFileDownloadAndPingStreamsFromTheServer() throws Exception {
        runsIperf3AndPing("UDP Downlink File Download And Ping");
    }
}
