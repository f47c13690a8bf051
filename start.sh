#!/usr/bin/env bash
# Starts the server stand-in (stubs/) and the program in MicroEmulator: the phone window, which
# needs a DISPLAY (such as Xvfb's), or with --headless the emulator's headless device.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$cp" standin.OscarServer 5190 stubs/accounts.txt &
trap 'kill $!' EXIT
if [ "${1:-}" = --headless ]; then
  java -Djava.awt.headless=true -cp "$cp" org.microemu.app.Headless --rms memory --appclassloader system --propertiesjad unnamed.jad unnamed.Client
else
  java -cp "$cp" org.microemu.app.Main --rms memory --appclassloader system --propertiesjad unnamed.jad unnamed.Client
fi
