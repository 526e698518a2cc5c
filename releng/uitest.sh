#!/bin/bash
# The in-program tests (CI): starts the program (./run.sh) with the test bundle releng/uitests and the JUnit bundles
# added, under its test application (releng/uitests UITestApplication): once the workbench window is up, the JUnit
# Platform runs the bundle's test classes, prints each result and a summary, and closes the workbench; the exit code
# is 0 only when every test passed. Build first (mvn -DskipTests install). Needs xvfb and xdotool (file dialogs).
# Usage: releng/uitest.sh [part of a test class name, e.g. charting or StaticPlotTest]; the log goes to target-uitest/.
set -u
HERE=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
OUT=${UITEST_DIR:-$HERE/target-uitest}
mkdir -p "$OUT"
EXTRA_PLUGINS=$HERE/releng/uitests/target/plugins RUN_DIR=$OUT/run JAVA_OPTS="${JAVA_OPTS:-} -Druskin.uitests=${1:-}" \
  timeout 900 "$HERE/run.sh" -application com.jalrivio.ruskin.uitests.application > "$OUT/run.log" 2>&1
RC=$?
grep '^uitest:' "$OUT/run.log" || tail -40 "$OUT/run.log"
echo "uitest: exit code $RC (log: $OUT/run.log)"
exit $RC
