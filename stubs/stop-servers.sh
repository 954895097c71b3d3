#!/usr/bin/env bash
# Stops every stand-in server that start-server.sh started, and returns once they have exited.
here=$(cd "$(dirname "$0")" && pwd)
pids=
for pidfile in "$here"/run/*.pid; do
	[ -e "$pidfile" ] || continue
	kill "$(cat "$pidfile")" 2>/dev/null && pids="$pids $(cat "$pidfile")"
	rm -f "$pidfile"
done
for i in $(seq 100); do
	kill -0 $pids 2>/dev/null || exit 0
	sleep 0.1
done
