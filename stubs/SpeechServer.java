// Stand-in for the speech service (https://speech.googleapis.com/v1/speech:recognize, port 443).
// Speech recognition can't be rebuilt here, so it answers each POST with an empty recognition
// result, {}, and prints the size of the request. Its certificate, for speech.googleapis.com, is
// made when stubs/start.sh starts it; the start command's JVM trusts it through a setting (README).
// Run: java stubs/SpeechServer.java KEYSTORE.p12 PASSWORD

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SpeechServer {
    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, args[1].toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, args[1].toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/v1/speech:recognize", exchange -> {
            int size = exchange.getRequestBody().readAllBytes().length;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + size + " bytes");
            byte[] result = "{}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, result.length);
            exchange.getResponseBody().write(result);
            exchange.close();
        });
        server.start();
    }
}
