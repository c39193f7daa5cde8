#!/usr/bin/env bash
# Construieste proiectul si ruleaza toate testele (mvn -B package) cu un server PostgreSQL
# temporar pe 127.0.0.1, oprit la sfarsit si la esec.
set -eu
cd "$(dirname "$0")"
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update && apt-get install -y postgresql
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
dir=$(mktemp -d)
[ "$(id -u)" = 0 ] && chown postgres "$dir"
trap 'as_pg "$bin/pg_ctl" -D "$dir/data" -m fast stop >/dev/null 2>&1 || true; rm -rf "$dir"' EXIT
port=55432
echo validator > "$dir/pw"
as_pg "$bin/initdb" -D "$dir/data" -U postgres --pwfile="$dir/pw" --auth=scram-sha-256 >/dev/null
as_pg "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w \
    -o "-p $port -k $dir -c listen_addresses=127.0.0.1" start >/dev/null
export VALIDATOR_DB_URL="jdbc:postgresql://127.0.0.1:$port/postgres"
export VALIDATOR_DB_USER=postgres VALIDATOR_DB_PASSWORD=validator
mvn -B package
