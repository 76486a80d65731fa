#!/bin/bash
# Starts the replacement for the app's Parse backend, for runs and tests: a private PostgreSQL 15
# cluster and parse-server at http://127.0.0.1:1337/parse/ (appId torratix), seeded from seed.json.
# Needs: apt-get install -y postgresql. Stop it with stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
run=/tmp/torratix-parse pg=/usr/lib/postgresql/15/bin port=15432
health=http://127.0.0.1:1337/parse/health
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
bash stop.sh
rm -rf "$run" && mkdir -p "$run"
if [ "$(id -u)" = 0 ]; then chown postgres "$run"; fi
as_pg "$pg/initdb" -D "$run/db" -U postgres -A trust >/dev/null
as_pg "$pg/pg_ctl" start -s -w -D "$run/db" -l "$run/pg.log" -o "-p $port -k $run -c listen_addresses=127.0.0.1"
as_pg "$pg/createdb" -h 127.0.0.1 -p $port -U postgres parse
export PARSE_MASTER_KEY=$(od -An -tx1 -N16 /dev/urandom | tr -d ' \n')
PARSE_SERVER_LOGS_FOLDER=$run/logs node_modules/.bin/parse-server --appId torratix --masterKey "$PARSE_MASTER_KEY" --port 1337 --host 127.0.0.1 \
  --mountPath /parse --databaseURI "postgres://postgres@127.0.0.1:$port/parse" >"$run/parse.log" 2>&1 </dev/null &
echo $! >"$run/parse.pid"
for i in $(seq 120); do
  if curl -sf "$health" >/dev/null; then exec node seed.js; fi
  if ! kill -0 "$(cat "$run/parse.pid")" 2>/dev/null; then break; fi
  sleep 0.5
done
cat "$run/parse.log" >&2; echo "parse: parse-server did not start" >&2; exit 1
