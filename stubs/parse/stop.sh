#!/bin/bash
# Stops the replacement for the app's Parse backend that start.sh started: parse-server, then PostgreSQL.
run=/tmp/torratix-parse
if [ -f "$run/parse.pid" ]; then
  pid=$(cat "$run/parse.pid"); rm "$run/parse.pid"
  if kill "$pid" 2>/dev/null; then while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done; fi
fi
[ -f "$run/db/postmaster.pid" ] || exit 0
# A postmaster that died with its session leaves its pid file behind: nothing to stop then.
kill -0 "$(head -1 "$run/db/postmaster.pid")" 2>/dev/null || exit 0
stop=(/usr/lib/postgresql/15/bin/pg_ctl stop -s -m fast -D "$run/db")
if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "${stop[@]}"; else "${stop[@]}"; fi
