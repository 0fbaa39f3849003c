// Stand-in for the UDP measurement server of the mode "UDP Downlink(1M~5M)", written from its only
// caller, MainActivity.UDPbandwidthTest. A 41-byte start packet (bytes 0-3 zero, byte 4 the rate in
// Mbit/s) begins a session: 1200-byte packets go to its sender, paced at that rate, each with bytes
// 0-3 the session number, byte 4 the type (1, or 2 only to end), 5-12 send_seq, 14-21 the send time
// in microseconds, 23-30 and 32-39 the seq and arrival time of the last ack received. The phone
// acks each packet with its send_seq at bytes 23-30; a type-2 packet from it, or 10 s without an
// ack, ends the session.
// Run: java stubs/UdpMeasureServer.java [port, 5203]

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

public class UdpMeasureServer {
    private static volatile long lastAckSeq;
    private static volatile long lastAckTime;
    private static volatile int session;

    private static long micros() {
        return System.currentTimeMillis() * 1000;
    }

    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 5203));
        DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
        while (true) {
            socket.receive(received);
            ByteBuffer in = ByteBuffer.wrap(received.getData());
            if (received.getLength() == 41 && in.getInt(0) == 0 && in.get(4) != 2) {
                int rate = in.get(4) & 0xff;
                SocketAddress phone = received.getSocketAddress();
                int number = ++session;
                lastAckTime = micros();
                System.out.println("session " + number + ": " + rate + " Mbit/s to " + phone);
                new Thread(() -> send(socket, phone, number, rate)).start();
            } else if (in.getInt(0) == session && in.get(4) == 2) {
                System.out.println("session " + session + ": stopped by the phone");
                session++;
            } else if (in.getInt(0) == session) {
                lastAckSeq = in.getLong(23);
                lastAckTime = micros();
            }
        }
    }

    private static void send(DatagramSocket socket, SocketAddress phone, int number, int rate) {
        ByteBuffer out = ByteBuffer.allocate(1200).putInt(0, number).put(4, (byte) 1);
        long interval = 1200L * 8 * 1000 / Math.max(rate, 1); // nanoseconds per packet at rate Mbit/s
        long next = System.nanoTime();
        long seq = 0;
        try {
            while (session == number && micros() - lastAckTime < 10_000_000) {
                out.putLong(5, seq++).putLong(14, micros()).putLong(23, lastAckSeq).putLong(32, lastAckTime);
                socket.send(new DatagramPacket(out.array(), 1200, phone));
                next += interval;
                LockSupport.parkNanos(next - System.nanoTime());
            }
            if (session == number) {
                out.put(4, (byte) 2);
                socket.send(new DatagramPacket(out.array(), 1200, phone));
                System.out.println("session " + number + ": no ack for 10 s, ended");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("session " + number + ": " + seq + " packets sent");
    }
}
