// Stand-in for the control and capture server (control.example and capture-server.example, TCP
// port 6070). The real one commands other machines, so this one only prints the text that each
// connection brings: "restart <downlink port> <uplink port>", a capture's file name, "killall tcpdump".
// Run: java stubs/ControlServer.java

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class ControlServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(6070, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket socket = server.accept()) {
                    String text = new String(socket.getInputStream().readAllBytes());
                    System.out.println(new Date() + " " + socket.getInetAddress().getHostAddress() + ": " + text);
                }
            }
        }
    }
}
