#!/usr/bin/env bash
# Builds the mod jar and starts it the way a user does: the jar in the game directory's mods folder, the game
# launched through the Fabric Loader stand-in. Game directory: run/ (or $GAME_DIR). With no DISPLAY, an Xvfb
# display :99 is started for the game and stopped after it. Set NO_BUILD=1 to start the jars already built.
# Arguments go to the game (e.g. --username Alex). Standard input takes: frame, world, quit.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk* 2>/dev/null | head -n 1)}
export JAVA_HOME
[ -n "${NO_BUILD:-}" ] || mvn -q package -DskipTests >&2
game=${GAME_DIR:-run}
mkdir -p "$game/mods"
cp mod/target/velredex-1.0.2.jar "$game/mods/"
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 1280x800x24 -nolisten tcp >/dev/null 2>&1 &
  xvfb=$!
  trap 'kill "$xvfb" 2>/dev/null || true' EXIT
  export DISPLAY=:99
  for _ in $(seq 1 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
fi
"$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED -cp "stubs/target/velredex-stubs-1.0.2.jar:stubs/target/lib/*" \
  net.fabricmc.loader.impl.launch.Launch --gameDir "$game" --username Player --version 26.1 "$@"
