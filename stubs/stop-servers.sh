#!/usr/bin/env bash
# Stops every stand-in server that start-server.sh started.
here=$(cd "$(dirname "$0")" && pwd)
for pidfile in "$here"/run/*.pid; do
	[ -e "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null
	rm -f "$pidfile"
done
exit 0
