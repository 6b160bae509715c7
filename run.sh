#!/usr/bin/env bash
# ./run.sh test     starts a private MariaDB server (datadir under target/, loopback only) with the
#                   schema, runs Maven's tests under xvfb-run, and stops the server again.
# ./run.sh esempio  the same server with the example's data, then the example: it imports the two
#                   received files and sends the sales invoice through the Agyo hub's stand-in.
set -euo pipefail
cd "$(dirname "$0")"
export PATH="$PATH:/usr/sbin"
D=$PWD/target/mariadb
PORT=${DB_PORT:-3307}
ME=$(id -un)
USR=()
[ "$(id -u)" = 0 ] && USR=(--user=root)
sql() { mariadb --no-defaults --socket="$D/sock" -u"$ME" "$@"; }

rm -rf "$D" && mkdir -p "$D"
mariadb-install-db --no-defaults --datadir="$D/data" "${USR[@]}" > "$D/install.log"
mariadbd --no-defaults --datadir="$D/data" "${USR[@]}" --socket="$D/sock" --port="$PORT" \
    --bind-address=127.0.0.1 --skip-name-resolve --pid-file="$D/pid" --log-error="$D/error.log" &
trap 'mariadb-admin --no-defaults --socket="$D/sock" -u"$ME" shutdown || true' EXIT
for _ in $(seq 60); do mariadb-admin --no-defaults --socket="$D/sock" -u"$ME" ping >/dev/null 2>&1 && break; sleep 0.5; done
sql -e "create database invoicex; create user invoicex@'127.0.0.1' identified by 'invoicex';
        grant all on invoicex.* to invoicex@'127.0.0.1';"
sql invoicex < src/main/resources/schema.sql

case "${1:-}" in
test)
    xvfb-run -a mvn -B test -Ddb.url="jdbc:mariadb://127.0.0.1:$PORT/invoicex" "${@:2}"
    ;;
esempio)
    sql invoicex < example/esempio.sql
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    esempio() {
        java -cp "target/classes:$(cat target/classpath.txt)" -Ddb.url="jdbc:mariadb://127.0.0.1:$PORT/invoicex" \
            -Dagyo.hub.id=esempio -Dagyo.hub.secret=segreto-esempio Esempio "$@"
    }
    esempio import example/fattura_ricevuta.xml example/fattura_altra_azienda.xml
    esempio send 1 example/fattura_vendita.xml
    ;;
*)
    echo "uso: $0 test|esempio" >&2
    exit 2
    ;;
esac
