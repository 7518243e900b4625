#!/usr/bin/env bash
# Runs examples/HostExample.kt against the backend stand-in started beside it on a free loopback port.
# Build first with the README's test command (mvn -B test), which compiles the example too.
set -euo pipefail
cd "$(dirname "$0")/.."
java -cp "target/classes:$(cat target/classpath.txt)" vets.backend.BackendServer 0 > target/backend.log &
backend=$!
trap 'kill $backend' EXIT
until grep -q listening target/backend.log; do sleep 0.2; done
mvn -B -o surefire:test -Dtest=HostExample -Dvets.api.url="$(sed -n 's/.*listening on //p' target/backend.log)"
