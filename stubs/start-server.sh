#!/usr/bin/env bash
# Starts one stand-in EJB server (standin.EjbContainer, see README.md, "Stand-ins") from what
# `mvn package` built, on a loopback address (default 127.0.0.1), port 1099, in the background,
# and returns once it answers. Its files go to stubs/run/: ADDRESS.log, ADDRESS.pid, and the
# folder ADDRESS/, its working directory, where it writes its DATA749_app_*_srv files.
set -e
here=$(cd "$(dirname "$0")" && pwd)
address=${1:-127.0.0.1}
run=$here/run
mkdir -p "$run/$address"
# The beans look their database bean up at localhost:1099 and connectDB names the host
# db.example: this JVM finds both on this machine, and its own name at its address.
printf '%s localhost %s\n127.0.0.1 db.example\n' "$address" "$(hostname)" > "$run/$address.hosts"
cd "$run/$address"
nohup java -Djdk.net.hosts.file="$run/$address.hosts" -cp "$here/target/stubs-1.0.jar:$here/target/dependency/*" \
	standin.EjbContainer "$address" > "$run/$address.log" 2>&1 < /dev/null &
pid=$!
echo $pid > "$run/$address.pid"
for i in $(seq 600); do
	grep -q "Stand-in EJB container started" "$run/$address.log" && exit 0
	kill -0 $pid 2>/dev/null || break
	sleep 0.1
done
echo "The server on $address did not start: see $run/$address.log" >&2
exit 1
