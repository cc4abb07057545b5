#!/bin/sh
# Starts Pocket Darts as a player runs it: MicroEmulator's window (176x208) opening the built jad.
# BT_EMU_PORT: port of the Bluetooth emulator server (tools/bt-emulator.sh start), default 8090.
# Extra arguments go to MicroEmulator before the jad; play.sh --headless runs it without a window.
cd "$(dirname "$0")" || exit 1
[ -f target/pocket-darts-1.0.0.jad ] || mvn -q package -DskipTests || exit 1
M2=${M2_REPO:-$HOME/.m2/repository}
ME=$M2/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
BC=$M2/net/sf/bluecove/bluecove/2.1.0/bluecove-2.1.0.jar:$M2/net/sf/bluecove/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar
MAIN=org.microemu.app.Main
if [ "$1" = "--headless" ]; then MAIN=org.microemu.app.Headless; shift; fi
exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="${BT_EMU_PORT:-8090}" -cp "$ME:$BC" \
  $MAIN --resizableDevice 176 208 --propertiesjad target/pocket-darts-1.0.0.jad \
  --appclasspath target/pocket-darts-1.0.0.jar "$@" MIDletEntry
