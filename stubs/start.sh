#!/usr/bin/env bash
# Starts the app's peers on this machine, each in the background with its log in target/stubs:
# the control and capture server (6070), the UDP measurement server (UDP 5203), the web server
# (80), the speech stand-in (443) and Debian's iperf3 servers on the downlink and uplink ports
# (5201, 5202). `bash stubs/start.sh stop` ends them by their process ids.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
if [ "${1:-}" = stop ]; then
    [ -f $out/pids ] && kill $(cat $out/pids) 2>/dev/null || true
    rm -f $out/pids
    exit 0
fi
mkdir -p $out
rm -f $out/speech.p12
keytool -genkeypair -keyalg RSA -validity 30 -dname CN=speech.googleapis.com \
    -ext SAN=dns:speech.googleapis.com -storetype PKCS12 -keystore $out/speech.p12 \
    -storepass app2go-stub >/dev/null 2>&1
start() { # $1: log name; the rest: the command
    local log=$out/$1.log; shift
    "$@" >"$log" 2>&1 &
    echo $! >>$out/pids
    echo "started $* (pid $!, log $log)"
}
start control java stubs/ControlServer.java
start udp-measure java stubs/UdpMeasureServer.java 5203
start speech java stubs/SpeechServer.java $out/speech.p12 app2go-stub
start web php -d upload_max_filesize=64M -d post_max_size=64M -S 127.0.0.1:80 stubs/web.php
start iperf3-downlink iperf3 -s --forceflush -B 127.0.0.1 -p 5201
start iperf3-uplink iperf3 -s --forceflush -B 127.0.0.1 -p 5202
