#!/bin/sh
# Builds the stand-in native library: build.sh OUTDIR  ->  OUTDIR/libsamba.so
# Needs gcc, a JDK and Debian's libsmbclient-dev (pkg-config smbclient).
set -e
OUT=${1:?usage: build.sh OUTDIR}
HERE=$(cd "$(dirname "$0")" && pwd)
JDK=${JAVA_HOME:-}
if [ ! -f "$JDK/include/jni.h" ]; then
    JDK=$(dirname "$(readlink -f "$(command -v javac)")")/..
fi
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -o "$OUT/libsamba.so" "$HERE/samba.c" \
    -I"$JDK/include" -I"$JDK/include/linux" \
    $(pkg-config --cflags --libs smbclient) -lpthread
