#!/usr/bin/env bash
# Stand-in for the update server (https://updates.example/swdav/), which cannot be had here: serves
# this folder over HTTPS on port 443 of this machine with Python's http.server (run as root).
# The certificate is made at run time for updates.example (also its subjectAltName), with a JKS trust
# store (password changeit) holding it, in target/update-server/ of the project.
#   serve.sh cert   makes the certificate and trust store only (the build runs this before the tests)
#   serve.sh        makes them if missing, then serves until stopped
# The JVM reaches it through its own settings: -Djdk.net.hosts.file (updates.example -> 127.0.0.1)
# and -Djavax.net.ssl.trustStore (see the surefire argLine in pom.xml).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$here/../../target/update-server
mkdir -p "$out"
if [ ! -f "$out/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=updates.example \
    -addext subjectAltName=DNS:updates.example -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias updates.example -file "$out/cert.pem" \
    -keystore "$out/truststore.jks" -storetype JKS -storepass changeit >/dev/null
fi
[ "${1:-}" = cert ] && exit 0
cd "$here"
exec python3 - "$out" <<'PY'
import http.server, ssl, sys
ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
ctx.load_cert_chain(sys.argv[1] + "/cert.pem", sys.argv[1] + "/key.pem")
server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), http.server.SimpleHTTPRequestHandler)
# Each connection's handshake runs on its own thread, so one slow client holds up no other.
server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
server.serve_forever()
PY
