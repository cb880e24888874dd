#!/usr/bin/env bash
# Starts the app on its host here (Main under Robolectric) with the replacements in stubs/:
# the speed-test servers (line protocol on SPEED_PORT, HTTP on 127.0.0.1:80) and the API
# (on API_PORT), both on this machine only. Ends with a screenshot of the window.
set -euo pipefail
cd "$(dirname "$0")/.."
API_PORT=${API_PORT:-8099}
SPEED_PORT=${SPEED_PORT:-5060}
mvn -q test-compile
rm -f target/api-posts.log
java -cp target/classes stubs.SpeedServer "$SPEED_PORT" &
speed=$!
java -cp target/classes stubs.ApiServer "$API_PORT" "$SPEED_PORT" "$PWD/target/api-posts.log" &
api=$!
trap 'kill $speed $api 2>/dev/null' EXIT
sleep 1
mvn -q surefire:test -Dtest=Launcher -Dinea.api="http://127.0.0.1:$API_PORT" "$@"
echo "Posts the API received: $PWD/target/api-posts.log"
