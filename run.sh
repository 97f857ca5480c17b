#!/bin/sh
# Starts the game in MicroEmulator's phone window: a resizable 240x320 device, the properties of
# telvavio.jad, records kept in files (under ~/.microemulator). Compiles first if target/classes
# is missing. Needs a display (DISPLAY; under Xvfb too). Extra MicroEmulator options may follow.
# Usage: ./run.sh [options]        EMU_JAR=... overrides the MicroEmulator jar.
set -e
cd "$(dirname "$0")"
[ -d target/classes/telvavio ] || mvn -q compile
EMU="${EMU_JAR:-$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar}"
exec java -cp "$EMU" org.microemu.app.Main \
  --resizableDevice 240 320 --rms file --appclasspath target/classes "$@" \
  telvavio.Midlet --propertiesjad telvavio.jad
