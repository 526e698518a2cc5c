#!/bin/bash
# Starts the program: Equinox with the bundles gathered in releng/runtime/target/plugins (built by
# `mvn -DskipTests install`), a generated config.ini and a fresh configuration area and workspace.
# Usage: ./run.sh [program flags: -developer -factory -tcal -tcalserver -tcalfactory -headless ...]
# Without a DISPLAY it runs itself under Xvfb (xvfb-run).
# EXTRA_PLUGINS (a folder of bundles, e.g. releng/uitests/target/plugins) adds those bundles too (releng/uitest.sh).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
PLUGINS=$HERE/releng/runtime/target/plugins
RUN=${RUN_DIR:-$HERE/target-run}
[ -d "$PLUGINS" ] || { echo "no $PLUGINS: build first (mvn -DskipTests install)" >&2; exit 1; }
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
rm -rf "$RUN"; mkdir -p "$RUN/configuration" "$RUN/workspace"
P2=$HERE/com.jalrivio.ruskin.rcp/p2/repository
PROFILES=$RUN/p2/org.eclipse.equinox.p2.engine/profileRegistry/RuskinProfile.profile
mkdir -p "$PROFILES" && cp "$HERE/com.jalrivio.ruskin.rcp/p2/profile/RuskinProfile.profile" "$PROFILES/1700000000000.profile"

# start levels and auto-start, as in an Eclipse product's config.ini
declare -A START=(
  [org.apache.felix.scr]="@2:start"
  [org.eclipse.equinox.common]="@2:start"
  [org.eclipse.equinox.event]="@2:start"
  [org.eclipse.core.runtime]="@start"
)
manifest() { if [ -d "$1" ]; then cat "$1/META-INF/MANIFEST.MF"; else unzip -p "$1" META-INF/MANIFEST.MF; fi; }
bsn() { manifest "$1" | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g' \
        | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p'; }

FW=""; LAUNCHER=""; ENTRIES=()
for j in "$PLUGINS"/*.jar "$PLUGINS"/*/ ${EXTRA_PLUGINS:+"$EXTRA_PLUGINS"/*.jar}; do
  j=${j%/}
  name=$(bsn "$j")
  [ -z "$name" ] && { echo "skip non-bundle $(basename "$j")" >&2; continue; }
  if [ "$name" = org.eclipse.osgi ]; then FW=$j; continue; fi
  if [ "$name" = org.eclipse.equinox.launcher ]; then LAUNCHER=$j; continue; fi
  ENTRIES+=("reference\\:file\\:$j${START[$name]:-}")
done
[ -n "$FW" ] && [ -n "$LAUNCHER" ] || { echo "org.eclipse.osgi / equinox.launcher jar missing in $PLUGINS" >&2; exit 1; }
{
  echo "osgi.bundles=$(IFS=,; echo "${ENTRIES[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.product=com.jalrivio.ruskin.rcp.product"
  echo "eclipse.application=com.jalrivio.ruskin.rcp.application"
  echo "osgi.instance.area=file\\:$RUN/workspace"
  # p2: the installed product (profile) and its update repository, for Help > Check for updates
  echo "eclipse.p2.profile=RuskinProfile"
  echo "eclipse.p2.metadataRepository=file\\:$P2"
  echo "eclipse.p2.artifactRepository=file\\:$P2"
} | sed 's/\(@[0-9]*\):start/\1\\:start/g' > "$RUN/configuration/config.ini"

# The launcher's Main calls System.exit with the application's exit code: 23 (EXIT_RESTART, e.g. Developer > Restart Ruskin)
# starts the program again, as Eclipse's own launcher does; any other code is passed on. A TERM or INT reaches Java.
# osgi.compatibility.bootdelegation=true: javax.* and the JDK's other packages reach every bundle.
# The install area is the run folder, so the program finds its configuration/config.ini there (the language choice).
while :; do
  java -Dosgi.framework="file:$FW" -Dosgi.install.area="file:$RUN/" -Dosgi.compatibility.bootdelegation=true ${JAVA_OPTS:-} -jar "$LAUNCHER" \
    -configuration "file:$RUN/configuration/" -data "$RUN/workspace" \
    -clean -consoleLog -nosplash "$@" &
  JAVA_PID=$!; trap 'kill $JAVA_PID' TERM INT
  RC=0; wait $JAVA_PID || RC=$?
  [ "$RC" = 23 ] || exit $RC
done
