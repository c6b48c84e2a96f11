#!/usr/bin/env bash
# Starts (or stops) the local services of the deployments on this machine, idempotently, as root:
# MariaDB, Redis, Azurite (queues and blobs) and GreenMail (SMTP). All on localhost, on the ports that
# config/*/ name. `standins` starts the stand-ins for a manual run (Key Vault + sign-in, the SCMs, scanning
# service, remediate). Usage: bash scripts/services.sh start|standins|stop
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=${SERVICES_DIR:-/tmp/security-services}
mkdir -p "$RUN"

GREENMAIL_VERSION=2.1.13
DB_NAME=security
DB_USER=security
DB_PASSWORD=security

listening() { ss -ltn "( sport = :$1 )" 2>/dev/null | grep -q LISTEN; }

wait_port() {
    for _ in $(seq 1 60); do listening "$1" && return 0; sleep 1; done
    echo "port $1 did not open" >&2; return 1
}

start_mariadb() {
    if ! listening 3306; then
        mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
        [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >"$RUN/mariadb-install.log" 2>&1
        nohup mariadbd --user=mysql --datadir=/var/lib/mysql --bind-address=127.0.0.1 --port=3306 \
            >"$RUN/mariadb.log" 2>&1 &
        echo $! >"$RUN/mariadb.pid"
        wait_port 3306
    fi
    # one database for the deployment and one for the tests
    mariadb -e "CREATE DATABASE IF NOT EXISTS ${DB_NAME};
        CREATE DATABASE IF NOT EXISTS ${DB_NAME}_test;
        CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
        GRANT ALL ON ${DB_NAME}.* TO '${DB_USER}'@'localhost';
        GRANT ALL ON ${DB_NAME}_test.* TO '${DB_USER}'@'localhost';
        FLUSH PRIVILEGES;"
}

start_redis() {
    listening 6379 || redis-server --port 6379 --bind 127.0.0.1 --daemonize yes \
        --pidfile "$RUN/redis.pid" --logfile "$RUN/redis.log" --dir "$RUN"
    wait_port 6379
}

start_azurite() {
    if ! listening 10001; then
        mkdir -p "$RUN/azurite"
        nohup azurite --silent --location "$RUN/azurite" --skipApiVersionCheck \
            --blobHost 127.0.0.1 --blobPort 10000 --queueHost 127.0.0.1 --queuePort 10001 \
            --tableHost 127.0.0.1 --tablePort 10002 >"$RUN/azurite.log" 2>&1 &
        echo $! >"$RUN/azurite.pid"
    fi
    wait_port 10000; wait_port 10001
}

start_greenmail() {
    local jar="$RUN/greenmail-standalone-${GREENMAIL_VERSION}.jar"
    [ -f "$jar" ] || mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:${GREENMAIL_VERSION} \
        -DoutputDirectory="$RUN" >"$RUN/greenmail-fetch.log" 2>&1
    if ! listening 3025; then
        # SMTP on 3025; its REST API (messages received) on 9205
        nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=9205 \
            -Dgreenmail.auth.disabled -jar "$jar" >"$RUN/greenmail.log" 2>&1 &
        echo $! >"$RUN/greenmail.pid"
    fi
    wait_port 3025
}

# TLS for the HTTPS stand-ins (Key Vault, sign-in): a self-signed key for localhost and vault.localhost,
# and a truststore with its certificate for the program's JVM (-Djavax.net.ssl.trustStore=...).
make_tls() {
    local tls="$RUN/tls"
    mkdir -p "$tls"
    if [ ! -f "$tls/standin.p12" ]; then
        keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
            -ext "SAN=dns:localhost,dns:vault.localhost,ip:127.0.0.1" -keystore "$tls/standin.p12" \
            -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
        keytool -exportcert -alias standin -keystore "$tls/standin.p12" -storepass changeit -rfc \
            -file "$tls/standin.crt" >/dev/null 2>&1
        rm -f "$tls/truststore.p12"
        keytool -importcert -noprompt -alias standin -file "$tls/standin.crt" -keystore "$tls/truststore.p12" \
            -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    fi
}


# The stand-ins of the program's own build (for the README's manual start; the tests start them in
# their own JVM, so do not run this before the tests). Needs `mvn -q -DskipTests compile` first.
# - Key Vault (9443) + sign-in (9444): secrets are the files of $RUN/secrets; the GitHub App private key
#   (a PEM made here once) is the secret that config/github names in github.private.key.
# - GitHub (9201, with the App id of gh.application.id), scanning service (9202), remediate (9203), GitLab (9211),
#   Bitbucket Server (9212), Bitbucket Cloud (9213, with bb.app.key), Azure DevOps (9214): one JVM,
#   com.valsanor.standin.StandIns; the Azure DevOps PAT it seeds is in its log.
start_standins() {
    [ -d target/classes ] || { echo "compile first: mvn -q -DskipTests compile" >&2; return 1; }
    [ -f "$RUN/cp.txt" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$RUN/cp.txt" >/dev/null
    local props=config/github/bolt.properties
    local key_name app_id bb_app_key
    key_name=$(sed -n 's/^github\.private\.key=//p' "$props")
    app_id=$(sed -n 's/^gh\.application\.id=//p' "$props")
    bb_app_key=$(sed -n 's/^bb\.app\.key=//p' config/bitbucket-cloud/bolt.properties)
    mkdir -p "$RUN/secrets"
    if [ ! -f "$RUN/secrets/$key_name" ]; then
        openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$RUN/secrets/$key_name" 2>/dev/null
        openssl pkey -in "$RUN/secrets/$key_name" -pubout -out "$RUN/github-app-public-key.pem" 2>/dev/null
    fi
    if ! listening 9443; then
        nohup java -Djdk.net.hosts.file="$RUN/hosts" -cp "target/classes:$(cat "$RUN/cp.txt")" \
            com.valsanor.standin.keyvault.KeyVaultStandIn 9443 9444 \
            "$RUN/tls/standin.p12" changeit security-local local-sign-in-secret "$RUN/secrets" \
            >"$RUN/keyvault-standin.log" 2>&1 &
        echo $! >"$RUN/keyvault-standin.pid"
    fi
    if ! listening 9201; then
        nohup java -Djdk.net.hosts.file="$RUN/hosts" -cp "target/classes:$(cat "$RUN/cp.txt")" \
            com.valsanor.standin.StandIns "$app_id" security-local "$bb_app_key" >"$RUN/standins.log" 2>&1 &
        echo $! >"$RUN/standins.pid"
    fi
    for port in 9443 9444 9201 9202 9203 9211 9212 9213 9214; do wait_port $port; done
}

# The JVM hosts file (-Djdk.net.hosts.file=$RUN/hosts): config/hosts plus this machine's own name, which
# the JDK then resolves from this file too (AppRunner's health check asks for the local host address).
make_hosts() {
    { grep -v '^#' config/hosts; echo "127.0.0.1 $(hostname)"; } >"$RUN/hosts"
}

stop_pid() {
    local f="$RUN/$1.pid"
    if [ -f "$f" ]; then kill "$(cat "$f")" 2>/dev/null || true; rm -f "$f"; fi
}

case "${1:-}" in
    start)
        start_mariadb
        start_redis
        start_azurite
        start_greenmail
        make_tls
        make_hosts
        echo "services started (logs in $RUN)"
        ;;
    standins)
        make_tls
        make_hosts
        start_standins
        echo "stand-ins started (logs in $RUN)"
        ;;
    stop)
        stop_pid standins
        stop_pid keyvault-standin
        stop_pid greenmail
        stop_pid azurite
        [ -f "$RUN/redis.pid" ] && redis-cli -p 6379 shutdown nosave >/dev/null 2>&1 || true; rm -f "$RUN/redis.pid"
        stop_pid mariadb
        echo "services stopped"
        ;;
    *)
        echo "usage: $0 start|standins|stop" >&2; exit 2 ;;
esac
