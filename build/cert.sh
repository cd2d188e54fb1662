#!/usr/bin/env bash
# Makes the stub server's certificate for the app's host names (stubs/hosts points them at this
# machine) and a trust store holding it, which the test JVM is given.
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -f stub-trust.p12 ] && exit 0
san=dns:catalog-mirror.example,dns:catalog-primary.example,dns:assinatura.example,dns:live-feed.example,dns:player.example,dns:embedprime.lat,ip:127.0.0.1
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" \
  -storetype PKCS12 -keystore stub.p12 -storepass peldarex -keypass peldarex
keytool -exportcert -alias stub -keystore stub.p12 -storepass peldarex -file stub.cer
keytool -importcert -noprompt -alias stub -file stub.cer -storetype PKCS12 -keystore stub-trust.p12 -storepass peldarex
