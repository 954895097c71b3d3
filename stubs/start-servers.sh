#!/usr/bin/env bash
# Starts two stand-in servers for warm passive replication: the primary on 127.0.0.1 and the
# backup on 127.0.0.2, both on the one database. It writes MachineList.txt, primary first, and
# links the team's bin folder, where the clients look for that list and ReplicationManager.pl,
# to this folder.
set -e
here=$(cd "$(dirname "$0")" && pwd)
"$here/start-server.sh" 127.0.0.1
"$here/start-server.sh" 127.0.0.2
printf '127.0.0.1\n127.0.0.2\n' > "$here/MachineList.txt"
mkdir -p /afs/ece/class/ece749/public_html/teams-06/team5
ln -sfn "$here" /afs/ece/class/ece749/public_html/teams-06/team5/bin
