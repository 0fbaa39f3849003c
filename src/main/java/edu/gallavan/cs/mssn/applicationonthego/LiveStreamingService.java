package edu.gallavan.cs.mssn.applicationonthego;

/**
 * "LiveStreaming" mode: a stream that the server sends to the phone, i.e. the customized service
 * with the UDP Downlink traffic alone.
 */
public class LiveStreamingService extends CustomizeService {
    public LiveStreamingService() {
        super("edu.gallavan.cs.mssn.applicationonthego.action_start_live_streaming_service",
              "edu.gallavan.cs.mssn.applicationonthego.action_stop_live_streaming_service",
              "UDP Downlink");
    }
}
