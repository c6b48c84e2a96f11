#!/usr/bin/env bash
# Starts one deployment with AppRunner: BOLT4SCM_HOME=config/<name>. Usage: bash scripts/run.sh <name>
# Needs `bash scripts/services.sh start` (and `standins`) first; compiles the program if target/classes is missing.
set -euo pipefail
cd "$(dirname "$0")/.."
name=${1:?usage: $0 github|github-enterprise|gitlab|bitbucket|bitbucket-cloud|azure-devops}
RUN=${SERVICES_DIR:-/tmp/security-services}
[ -d "config/$name" ] || { echo "no config/$name" >&2; exit 2; }
[ -d target/classes ] || mvn -B -q -DskipTests compile
[ -f "$RUN/cp.txt" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$RUN/cp.txt" >/dev/null
export BOLT4SCM_HOME="$PWD/config/$name"
exec java -Djdk.net.hosts.file="$RUN/hosts" \
    -Djavax.net.ssl.trustStore="$RUN/tls/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -DAZURE_AUTHORITY_HOST=https://localhost:9444/adfs \
    -cp "target/classes:$(cat "$RUN/cp.txt")" com.valsanor.bolt.AppRunner
