package edu.gallavan.cs.mssn.applicationonthego;

/**
 * "Udp Uplink" mode: the customized service with the UDP Uplink traffic alone.
 */
public class UdpUplinkService extends CustomizeService {
    public UdpUplinkService() {
        super("edu.gallavan.cs.mssn.applicationonthego.action_start_udp_uplink_service",
              "edu.gallavan.cs.mssn.applicationonthego.action_stop_udp_uplink_service",
              "UDP Uplink");
    }
}
