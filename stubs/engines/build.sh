#!/usr/bin/env bash
# Builds the Cocos2d-x game's native stand-in (libcocos2dcpp.so from cocos2dx_game.c) for this
# machine into the folder given.
set -e
out=$1; here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/libcocos2dcpp.so" "$here/cocos2dx_game.c" -lpthread
