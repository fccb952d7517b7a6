#!/usr/bin/env bash
# Starts the stand-in game with the mod: console lines from the script file given, else from stdin.
# Partner mods present: STANDIN_MODS=curios,jei ./game.sh [script]
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f mod/target/classpath.txt ] || [ -n "$(find src stubs/src -newer mod/target/classpath.txt -type f | head -n 1)" ]; then
  mvn -q -B -o package -DskipTests >&2 || mvn -q -B package -DskipTests >&2
fi
exec java -javaagent:stubs/target/stubs-1.0.jar -Dstandin.mods="${STANDIN_MODS:-}" -Dstandin.config=run/config \
  -cp "mod/target/classes:$(cat mod/target/classpath.txt)" standin.game.Console "$@"
