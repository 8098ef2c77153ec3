#!/usr/bin/env bash
# Local stand-in for the Anveo HTTP API and the push relay server, which can't be reached here:
# creates the stub's self-signed TLS key store (once) and a hosts snippet pointing both
# server names at 127.0.0.1. Works from any cwd; quiet on success; idempotent.
set -euo pipefail
dir="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/.tls"
if [ ! -f "$dir/stub.p12" ]; then
    mkdir -p "$dir"
    if ! out=$(keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=www.anveo.com" -ext "SAN=dns:www.anveo.com,dns:api.relay.example" \
        -storetype PKCS12 -keystore "$dir/stub.p12" -storepass changeit -keypass changeit 2>&1); then
        echo "$out" >&2
        exit 1
    fi
fi
printf '127.0.0.1 www.anveo.com\n127.0.0.1 api.relay.example\n' > "$dir/hosts"
