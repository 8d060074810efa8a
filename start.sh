#!/usr/bin/env bash
# Builds the mod jar and starts it the way a user does: the jar in the game directory's mods folder, the game
# launched through the Fabric Loader stand-in. Game directory: run/ (or $GAME_DIR). With no DISPLAY, an Xvfb
# display :99 is started for the game and stopped after it. Set NO_BUILD=1 to start the jars already built.
# Arguments go to the game (e.g. --username Alex; the first of a name counts, so they come before the defaults). Standard input takes: frame, world, quit.
# --services also starts the services stand-in for this game (stopped after it; log in <game dir>/services.log);
# --services=FILE points the game at a stand-in already running, by the settings it wrote to FILE (see the README).
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk* 2>/dev/null | head -n 1)}
export JAVA_HOME
[ -n "${NO_BUILD:-}" ] || mvn -q package -DskipTests >&2
game=${GAME_DIR:-run}
mkdir -p "$game/mods"
cp mod/target/velredex-1.0.2.jar "$game/mods/"
services="" own="" settings=() args=() pids=()
for arg in "$@"; do case $arg in --services) own=1 services=$game/services.args ;; --services=*) services=${arg#--services=} ;; *) args+=("$arg") ;; esac; done
trap 'for pid in ${pids[@]+"${pids[@]}"}; do kill "$pid" 2>/dev/null || true; done' EXIT
if [ -n "$own" ]; then
  rm -f "$services"
  "$JAVA_HOME/bin/java" -cp "stubs/target/velredex-stubs-1.0.2.jar:stubs/target/lib/*:mod/target/velredex-1.0.2.jar" \
    eu.velredex.services.Services 0 "$services" </dev/null >"$game/services.log" 2>&1 &
  pids+=($!)
  for _ in $(seq 1 100); do [ -e "$services" ] && break; sleep 0.1; done
fi
[ -z "$services" ] || read -ra settings < "$services"
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 1280x800x24 -nolisten tcp >/dev/null 2>&1 &
  pids+=($!)
  export DISPLAY=:99
  for _ in $(seq 1 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
fi
"$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED ${settings[@]+"${settings[@]}"} -cp "stubs/target/velredex-stubs-1.0.2.jar:stubs/target/lib/*" \
  net.fabricmc.loader.impl.launch.Launch ${args[@]+"${args[@]}"} --gameDir "$game" --username Player --version 26.1
