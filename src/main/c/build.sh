#!/usr/bin/env bash
# Builds the SDK's native library (libmilalia.so) for this machine into the folder given.
set -e
out=$1; here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
srcs=$(ls "$here"/*.c 2>/dev/null || true)
[ -z "$srcs" ] && exit 0
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/libmilalia.so" $srcs
