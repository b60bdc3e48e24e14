#!/usr/bin/env bash
# Starts the app in Robolectric, its host here, and plays the user's actions given as arguments,
# for example: ./start.sh "type etCity London" "tap btnFind" "tap ivAsrAlarmOff" relaunch fire
# The prayer-times stand-in in stubs/aladhan is started first when it is not running.
set -eu
cd "$(dirname "$0")"
STUB_PORT="${STUB_PORT:-8377}"
if ! curl -s -o /dev/null "http://localhost:$STUB_PORT/"; then
    [ -d stubs/aladhan/node_modules ] || (cd stubs/aladhan && npm ci --silent)
    PORT="$STUB_PORT" nohup node stubs/aladhan/server.js > /tmp/aladhan-stub.log 2>&1 &
    for _ in $(seq 50); do curl -s -o /dev/null "http://localhost:$STUB_PORT/" && break; sleep 0.1; done
fi
actions="$(printf '%s\n' "$@")"
mvn -q test -Dtest=AppDriver -Dsurefire.failIfNoSpecifiedTests=false -Dstub.port="$STUB_PORT" -Dapp.actions="$actions"
