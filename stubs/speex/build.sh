#!/usr/bin/env bash
# Builds libjnispeex.so (stand-in for the JNI library org.talsalio.android.Compressor/Decompressor
# load, see jnispeex.c) over Debian's libspeex (libspeex-dev) into $1 (default target/native).
set -euo pipefail
out="${1:-target/native}"
jdk="$(dirname "$(readlink -f "$(command -v javac)")")/.."
mkdir -p "$out"
gcc -shared -fPIC -O2 -pthread -I"$jdk/include" -I"$jdk/include/linux" \
	-o "$out/libjnispeex.so" "$(dirname "$0")/jnispeex.c" -lspeex
