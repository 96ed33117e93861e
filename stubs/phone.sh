#!/usr/bin/env bash
# The phone: builds the app, starts the stand-in server (unless one already runs) and the app in
# Robolectric, then takes typed commands (screen, tap, type, back, wait, shot, close, reopen, quit).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/phone.classpath -Dmdep.includeScope=test
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Djna.library.path=target/native -Drobolectric.usePreinstrumentedJars=false -Drobolectric.conscryptMode=OFF -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/stand-in-trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in \
  -cp "target/test-classes:target/classes:$(cat target/phone.classpath):target/androidx-monitor/classes.jar" phone.Phone
