#!/usr/bin/env bash
# Starts the app: the stub server of stubs/, then MainActivity in Robolectric (the host), printing each section's text.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d stubs/node_modules ] || (cd stubs && npm ci --no-audit --no-fund --loglevel=error)
export STUB_PORT="${STUB_PORT:-8787}"
mkdir -p target
node stubs/server.js > target/stub.log 2>&1 &
STUB_PID=$!
trap 'kill $STUB_PID 2>/dev/null || true' EXIT
sleep 1
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
