package edu.gallavan.cs.mssn.applicationonthego;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The app's peers on this machine, for the tests. */
final class Peers {
    static final byte[]       FILE     = new byte[100_000];
    /** The bodies of the POST requests that the web server took. */
    static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void sh(String command) throws Exception {
        new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
    }

    /** Phone storage that the app names by absolute path (/sdcard/...). */
    static void sdcard() throws IOException {
        Files.createDirectories(Paths.get("/sdcard/app2go-upload-file"));
    }

    /** Serves FILE at /file (404 elsewhere) and keeps the body of each POST. */
    static HttpServer web(HttpServer server) {
        server.createContext("/", exchange -> {
            byte[] body = FILE;
            if (exchange.getRequestMethod().equals("POST")) {
                RECEIVED.add(new String(exchange.getRequestBody().readAllBytes()));
                body = "{}".getBytes();
            } else if (!exchange.getRequestURI().getPath().equals("/file")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static HttpServer web(int port) throws IOException {
        return web(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** The web server on HTTPS port 443, with a certificate for host that the app trusts. */
    static HttpServer https(String host) throws Exception {
        File store = File.createTempFile("https", ".p12");
        store.delete();
        store.deleteOnExit();
        sh(System.getProperty("java.home") + "/bin/keytool -genkeypair -keyalg RSA -validity 1"
           + " -dname CN=" + host + " -ext SAN=dns:" + host + " -storetype PKCS12 -keystore "
           + store + " -storepass secret >/dev/null");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return web(server);
    }

    /** A control or capture server on port 6070 that keeps the text of each connection. */
    static ServerSocket commands(List<String> received) throws IOException {
        ServerSocket server = new ServerSocket(6070);
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    received.add(new String(socket.getInputStream().readAllBytes()));
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        return server;
    }

    /**
     * Debian's iperf3 server for one test, started outside the app JVM's process tree so that the
     * app's killall iperf3 leaves it, and ended by its own process id.
     */
    static final class Iperf3Server implements AutoCloseable {
        final int            port   = freePort();
        private final File   report = File.createTempFile("iperf3", ".json");
        private final String pid;

        Iperf3Server() throws Exception {
            report.deleteOnExit();
            Process sh = new ProcessBuilder("sh", "-c", "iperf3 -s -1 -J -p " + port + " >"
                    + report + " 2>&1 & echo $!").start();
            pid = new String(sh.getInputStream().readAllBytes()).trim();
            Thread.sleep(300);
        }

        /** The server's JSON report once the client has ended its test, null while it runs. */
        String report() throws Exception {
            for (int i = 0; i < 100 && running(); i++) {
                Thread.sleep(100);
            }
            return running() ? null : new String(Files.readAllBytes(report.toPath()));
        }

        private boolean running() {
            try {
                return !new String(Files.readAllBytes(Paths.get("/proc", pid, "stat")))
                        .split(" ")[2].equals("Z");
            } catch (IOException exited) {
                return false;
            }
        }

        /** Whether the report shows a UDP stream with the given direction and target rate. */
        static boolean sawStream(String report, boolean reverse, int megabits) {
            return report.matches("(?s).*\"protocol\":\\s*\"UDP\".*\"reverse\":\\s*" + (reverse ? 1 : 0)
                    + ",.*\"target_bitrate\":\\s*" + megabits + "000000\\D.*\"packets\":\\s*[1-9].*");
        }

        @Override
        public void close() throws Exception {
            sh("kill " + pid + " 2>/dev/null");
        }
    }
}
