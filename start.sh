#!/usr/bin/env bash
# Builds the suite if needed, starts the stand-in server and opens MicroEmulator's window on the suite's JAD.
# Usage: ./start.sh [suite.jad|suite-trial.jad] [extra MicroEmulator arguments]
set -e
cd "$(dirname "$0")"
jad=${1:-suite.jad}; shift || true
if [ ! -f target/suite.jar ] || [ -n "$(find pom.xml jad stubs 0*_*/src/main -newer target/suite.jar -type f 2>/dev/null | head -1)" ]; then
  mvn -B -q package -DskipTests
fi
cp=$(cat target/classpath.txt)
java -cp target/suite-stubs.jar stubserver.StubServer 18080 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
java -cp "target/suite-stubs.jar:$cp" stubserver.EmulatorMain --impl org.microemu.cldc.file.FileSystem "$@" "file://$PWD/target/$jad"
