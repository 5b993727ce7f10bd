#!/usr/bin/env bash
# Build step (run by Maven's antrun in generate-test-resources): the TLS key of the web-service
# stand-in (stubs/host) and a trust store holding its certificate, for the test JVM.
set -euo pipefail
T=target
[ -f "$T/standin-trust.jks" ] && exit 0
mkdir -p "$T"
rm -f "$T/standin.jks" "$T/standin.cer"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -keystore "$T/standin.jks" \
  -storepass standin -keypass standin -dname "CN=ws.testhost.example" \
  -ext "SAN=dns:ws.testhost.example,dns:cdn.testhost.example,dns:ws.prodhost.example,dns:ws.devhost.example,dns:cdn.devhost.example" >/dev/null 2>&1
keytool -exportcert -alias standin -keystore "$T/standin.jks" -storepass standin -file "$T/standin.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$T/standin.cer" -keystore "$T/standin-trust.jks" -storepass standin >/dev/null 2>&1
