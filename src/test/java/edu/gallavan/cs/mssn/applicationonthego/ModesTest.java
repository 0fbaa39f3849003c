/*
 * Robolectric tests run the app's traffic modes against local peers from Peers (an HTTP server, an
 * HTTPS server, a plain UDP socket and an iperf3 server). They check what the app sends, what it
 * saves in external storage and what it logs. Peers.RECEIVED is a static list shared by the tests;
 * postsAndLogs empties it after reading it, so the next test that uses the web server starts with
 * no bodies.
 */
package edu.gallavan.cs.mssn.applicationonthego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    /**
     * IOException is wrapped as unchecked so read can be called inside the waitUntil lambdas.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The log in the app's folder in external storage whose name starts with prefix, or "". */
    private static String log(String prefix) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "ApplicationOnTheGo")
                .listFiles((dir, name) -> name.startsWith(prefix));
        // listFiles gives null when the folder is missing; returning "" then makes a startsWith
        // check fail, so waitUntil keeps polling.
        return files == null || files.length == 0 ? "" : read(files[0]);
    }

    /**
     * Starts the mode, stops it once the server has taken a POST, and waits for the first line of
     * the delay log; returns the POST's body.
     */
    private static String postsAndLogs(Phone phone, HttpServer server, String log, String line)
            throws Exception {
        phone.start();
        // Stop is only tapped once at least one POST body has arrived, so the mode has done a full
        // round.
        phone.waitUntil("request", 10, () -> !Peers.RECEIVED.isEmpty());
        phone.stop();
        phone.waitUntil("\"" + line + "\" in the delay log", 10, () -> log(log).startsWith(line));
        phone.close();
        server.stop(0);
        // The body of the first POST is returned; clearing the list afterwards is what keeps later
        // tests from seeing it.
        String body = Peers.RECEIVED.get(0);
        Peers.RECEIVED.clear();
        return body;
    }

    @Test
    public void fileDownloadSavesTheFileOrShowsTheError() throws Exception {
        Peers.sdcard();
        // Port 0 binds a free port, and the URL is built from the port actually bound.
        HttpServer server = Peers.web(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Phone phone = Phone.inMode("File Download").option("option_download_file_url", url + "/file");
        phone.start();
        // each round reads the URL anew: the next one gets an error, which leaves the file as is
        phone.option("option_download_file_url", url + "/missing");
        // The first round fetched /file and succeeded; the round after the URL change gets the
        // server's 404, reported as this error toast.
        phone.waitForToast("File downloaded");
        phone.waitForToast("Download error: Server returned HTTP 404 Not Found");
        // The user touches the screen once the looper has caught up, again if a round that ended
        // before the touch was handled started the next one (a dialog posts its cancel).
        phone.waitUntil("stopped download", 10, () -> {
            phone.screen();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            // The download counts as stopped only when "Stopped." is shown, the main looper has no
            // pending cancel and the latest dialog is closed.
            return phone.screen().contains("Stopped.") && shadowOf(Looper.getMainLooper()).isIdle()
                    && !ShadowDialog.getLatestDialog().isShowing();
        });
        // The saved bytes still equal Peers.FILE, so the failed 404 round did not overwrite the
        // earlier download.
        assertArrayEquals(Peers.FILE, Files.readAllBytes(Paths.get("/sdcard/download_temp")));
        phone.waitUntil("released wake lock", 10, () -> {
            phone.screen();
            return !ShadowPowerManager.getLatestWakeLock().isHeld();
        });
        phone.close();
        server.stop(0);
    }

    @Test
    public void fileUploadPostsTheFileAndLogsEachRound() throws Exception {
        Peers.sdcard();
        // The file goes into the upload folder that Peers.sdcard created.
        Files.write(Paths.get("/sdcard/app2go-upload-file/5KB.txt"), "upload me".getBytes());
        String body = postsAndLogs(Phone.inMode("File upload"), Peers.web(80),
                                   "upload-file-delay_", "5KB.txt count is0,duration ");
        // (?s) lets each .* cross line breaks, so the multipart headers and the file content can
        // sit on different lines.
        assertTrue(body.matches("(?s).*name=\"userfile\"; filename=\"5KB.txt\".*upload me.*"));
    }

    @Test
    public void speechToTextPostsTheRequestAndLogsRoundTrips() throws Exception {
        String request = "{\"config\": {\"languageCode\": \"en-US\"}}";
        Files.write(new File(Environment.getExternalStorageDirectory(),
                             "request-1534370201.json").toPath(), request.getBytes());
        // Peers.https serves on 443 with a certificate for the named host and installs it as the
        // default HTTPS socket factory; the POST body is expected to be the request file followed
        // by a newline, and this mode's first delay line reads "count is1".
        assertEquals(request + "\n", postsAndLogs(Phone.inMode("Speech to Text"),
                Peers.https("speech.googleapis.com"), "speech-to-text-delay_", "count is1,duration "));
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
            // The first packet from the app is 41 bytes and carries the configured bandwidth, 4,
            // in byte 4.
            server.receive(start);
            assertEquals(41, start.getLength());
            assertEquals(4, start.getData()[4]);

            // Each data packet is 1200 bytes: int 77 at offset 0 and type byte 1 at offset 4;
            // below, the sequence number goes at offset 5 and the send time in microseconds
            // (milliseconds × 1000) at offset 14.
            ByteBuffer packet = ByteBuffer.allocate(1200).putInt(0, 77).put(4, (byte) 1);
            DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
            int acks = 0;
            for (long seq = 0; ; seq++) {
                // Stop is tapped before the packet with sequence 5 is sent, so packets 0 to 4 are
                // acked and the next reply with type 2, which echoes the 77, ends the loop with
                // five acks.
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
                // An ack carries the sequence number of the packet it answers at offset 23.
                assertEquals(seq, answer.getLong(23));
                acks++;
            }
            assertEquals(5, acks);
            phone.waitFor("udp data save to file");
            phone.waitUntil("a line per packet", 5, () ->
                    read(phone.activity.file_udp_all).split("\n").length == 5
                    && read(phone.activity.file_udp_ack_rtt).split("\n").length == 5);

            // The server ends the next test: what it sent is saved, and a later Stop ends at once.
            phone.start();
            // Receiving the second test's start packet into start makes the replies below go to
            // the address that packet came from.
            server.receive(start);
            for (long seq = 100; seq < 103; seq++) {
                packet.putLong(5, seq);
                server.send(new DatagramPacket(packet.array(), 1200, start.getSocketAddress()));
                server.receive(reply);
            }
            // Type byte 2 marks the server's end packet; the app is expected to save what it got
            // without a Stop.
            packet.put(4, (byte) 2);
            server.send(new DatagramPacket(packet.array(), 1200, start.getSocketAddress()));
            phone.waitUntil("the records before the end packet", 5, () -> {
                phone.screen();
                // The records for sequences 100, 101 and 102 must appear in that order, each line
                // starting with its sequence number and a space; earlier lines are allowed before
                // them.
                return read(phone.activity.file_udp_all).matches("(?s)(.*\n)?100 .*\n101 .*\n102 .*");
            });
            phone.stop();
            phone.waitUntil("closed dialog", 5, () -> {
                phone.screen();
                return !ShadowDialog.getLatestDialog().isShowing();
            });
            phone.close();
        }
    }

    /** Runs a mode with the ping thread for two seconds against an iperf3 server. */
    private static void runsIperf3AndPing(String mode) throws Exception {
        // Closing the server at the end of the try kills the iperf3 process by its id, even if an
        // assertion fails.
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
            // report() is null if the server has not finished after about 10 s of polling;
            // otherwise the report must show a reverse UDP stream (server to phone) with a 2
            // Mbit/s target and at least one packet, and on failure the message shows the report.
            assertTrue(report, report != null && Peers.Iperf3Server.sawStream(report, true, 2));
            if (mode.contains("File Download")) {
                // This mode also runs the UDP Downlink(1M~5M) test, which ends on a packet
                // after Stop or after 20 s without one.
                phone.waitUntil("end of the UDP test", 25, () -> phone.screen().contains(
                        "udp data save to file") || phone.screen().contains("longer than 20 seconds"));
            } else {
                // In the other modes the ping thread's reachability result must be in the task
                // log.
                assertTrue(read(phone.activity.fileTaskLog).contains(
                        "[result]\tBackground traffic: 127.0.0.1 is reachable\n"));
            }
            phone.close();
        }
    }

    @Test
    public void udpDownlinkAndPingStreamsFromTheServerAndLogsPings() throws Exception {
        // This mode is expected to run the iperf3 stream and the ping thread side by side.
        runsIperf3AndPing("UDP Downlink And Ping");
    }

    @Test
    public void udpDownlinkFileDownloadAndPingStreamsFromTheServer() throws Exception {
        // This mode adds a file download to the stream and the pings, and the helper waits for its
        // UDP test to end.
        runsIperf3AndPing("UDP Downlink File Download And Ping");
    }
}
