#!/usr/bin/env bash
# Starts or stops BlueCove's Bluetooth emulator server (com.intel.bluetooth.emu.EmuServer):
# an RMI registry on localhost:PORT through which every JVM started with
#   -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=PORT
# gets its own emulated Bluetooth device; devices of all such JVMs see each other.
#
# Usage: tools/bt-emulator.sh [start|stop|status] [PORT]   (default: start 8090)
# Jars come from the local Maven repository (fetch them once with `mvn -q test-compile`).
set -eu

cmd=${1:-start}
port=${2:-${BT_EMU_PORT:-8090}}
repo=${M2_REPO:-$HOME/.m2/repository}/net/sf/bluecove
cp=$repo/bluecove/2.1.0/bluecove-2.1.0.jar:$repo/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar
dir=${BT_EMU_DIR:-${TMPDIR:-/tmp}}
pidfile=$dir/bt-emulator-$port.pid
log=$dir/bt-emulator-$port.log

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

case $cmd in
start)
    if running; then echo "bt-emulator: already running on port $port (pid $(cat "$pidfile"))"; exit 0; fi
    for jar in ${cp//:/ }; do
        [ -f "$jar" ] || { echo "bt-emulator: missing $jar (run: mvn -q test-compile)" >&2; exit 1; }
    done
    if listening; then echo "bt-emulator: port $port is taken by another process" >&2; exit 1; fi
    nohup java -cp "$cp" com.intel.bluetooth.emu.EmuServer --port "$port" >"$log" 2>&1 &
    echo $! >"$pidfile"
    for _ in $(seq 50); do
        if listening; then echo "bt-emulator: listening on port $port (pid $(cat "$pidfile"), log $log)"; exit 0; fi
        running || break
        sleep 0.2
    done
    echo "bt-emulator: failed to start, see $log" >&2
    exit 1
    ;;
stop)
    if running; then kill "$(cat "$pidfile")"; echo "bt-emulator: stopped (port $port)"; fi
    rm -f "$pidfile"
    ;;
status)
    if running && listening; then echo "bt-emulator: running on port $port"; else echo "bt-emulator: not running"; exit 1; fi
    ;;
*)
    echo "usage: $0 [start|stop|status] [PORT]" >&2
    exit 2
    ;;
esac
