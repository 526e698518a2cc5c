#!/bin/bash
# Smoke test of the program's start (CI): runs ./run.sh under Xvfb, waits for the workbench window, takes a
# screenshot, checks for updates through Help > Check for updates, quits through the program's own File > Exit
# (keyboard: Alt+F, X) and checks that the program exits with code 0. Build first (mvn -DskipTests install). Needs xvfb, xdotool and imagemagick.
# Usage: releng/smoke.sh [program flags]; the log and the screenshot go to target-smoke/ (or $SMOKE_DIR).
set -u
HERE=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
OUT=${SMOKE_DIR:-$HERE/target-smoke}
mkdir -p "$OUT"
RUN_DIR=$OUT/run "$HERE/run.sh" "$@" > "$OUT/run.log" 2>&1 &
PID=$!

fail() { echo "smoke: $1" >&2; kill "$PID" 2>/dev/null; wait "$PID" 2>/dev/null; tail -40 "$OUT/run.log" >&2; exit 1; }

# the workbench window carries the product name in its title
WIN=""
for _ in $(seq 1 120); do
  WIN=$(xdotool search --onlyvisible --name '^Ruskin' 2>/dev/null | head -1)
  [ -n "$WIN" ] && break
  kill -0 "$PID" 2>/dev/null || fail "the program ended before its window opened"
  sleep 1
done
[ -n "$WIN" ] || fail "no workbench window after 120 s"
echo "smoke: workbench window $WIN: $(xdotool getwindowname "$WIN")"
sleep 5
import -window root "$OUT/window.png"

# Help > Check for updates (the sixth item): the update check runs against the local p2 repository and reports
# what it finds in a dialog of that title; Return closes it
xdotool windowfocus --sync "$WIN"; xdotool key alt+h; sleep 1; xdotool key Down Down Down Down Down Return
DLG=""
for _ in $(seq 1 60); do
  DLG=$(xdotool search --onlyvisible --name '^Check for updates' 2>/dev/null | head -1)
  [ -n "$DLG" ] && break
  sleep 1
done
[ -n "$DLG" ] || fail "Help > Check for updates showed no report"
echo "smoke: update check reported"
xdotool windowfocus --sync "$DLG"; xdotool key Return; sleep 1

xdotool windowfocus --sync "$WIN"; xdotool key alt+f; sleep 1; xdotool key x
for _ in $(seq 1 60); do
  kill -0 "$PID" 2>/dev/null || break
  sleep 1
done
kill -0 "$PID" 2>/dev/null && fail "the program did not quit through File > Exit"
wait "$PID"; RC=$?
echo "smoke: exit code $RC"
[ "$RC" = 0 ] || fail "exit code $RC"
