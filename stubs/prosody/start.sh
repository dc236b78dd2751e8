#!/usr/bin/env bash
# Starts Debian's prosody (the real XMPP server) with this project's configuration, unless it runs.
set -eu
cd "$(dirname "$0")"
mkdir -p /tmp/wx-prosody
if [ -f /tmp/wx-prosody/prosody.pid ] && kill -0 "$(cat /tmp/wx-prosody/prosody.pid)" 2>/dev/null; then
	exit 0
fi
# a prosody that Debian's package started holds the port: ours replaces it
service prosody stop >/dev/null 2>&1 || true
pkill -f '^lua[0-9.]* /usr/bin/prosody' 2>/dev/null && sleep 1 || true
nohup prosody --config "$PWD/prosody.cfg.lua" >/tmp/wx-prosody/console.log 2>&1 &
for i in $(seq 1 50); do
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
	sleep 0.2
done
echo "prosody did not start; see /tmp/wx-prosody/console.log" >&2
exit 1
