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
# the user's web browser, as the program starts it on Linux (firefox on the PATH): it notes what it is asked to open
mkdir -p "$OUT/bin"; rm -f "$OUT/browser.log"
printf '#!/bin/sh\necho "$*" >> "%s"\n' "$OUT/browser.log" > "$OUT/bin/firefox"; chmod +x "$OUT/bin/firefox"
# with -developer (the Developer menu); the recent-files history (java.util.prefs) of this run only
PATH=$OUT/bin:$PATH EXTRA_PLUGINS=$HERE/releng/uitests/target/plugins RUN_DIR=$OUT/run \
  JAVA_OPTS="${JAVA_OPTS:-} -Druskin.uitests=${1:-} -Druskin.uitests.browser=$OUT/browser.log -Djava.util.prefs.userRoot=$OUT/run/prefs" \
  timeout 900 "$HERE/run.sh" -application com.jalrivio.ruskin.uitests.application -developer > "$OUT/run.log" 2>&1
RC=$?
grep '^uitest:' "$OUT/run.log" || tail -40 "$OUT/run.log"
echo "uitest: exit code $RC (log: $OUT/run.log)"
exit $RC
