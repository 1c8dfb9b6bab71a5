#!/usr/bin/env bash
# Makes the stand-in server's certificate and trust store with keytool (once, in stubs/run/), then
# starts the server on 127.0.0.1. Usage: bash stubs/start-server.sh [DATA_DIR] [PORT]
set -euo pipefail
cd "$(dirname "$0")"
data=${1:-data} port=${2:-8089} run=run pass=changeit
mkdir -p $run
if [ ! -f $run/server.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore $run/server.p12 -storepass $pass -dname CN=stand-in \
    -ext SAN=dns:www.coincalculators.io,dns:zergpool.com,ip:127.0.0.1 >/dev/null
  keytool -exportcert -rfc -alias stub -keystore $run/server.p12 -storepass $pass -file $run/server.cer >/dev/null
  keytool -importcert -noprompt -alias stub -file $run/server.cer -keystore $run/truststore.p12 \
    -storetype PKCS12 -storepass $pass >/dev/null
fi
exec java server/StubServer.java "$data" "$port" $run/server.p12 $pass
