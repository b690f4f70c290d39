#!/bin/bash
# Builds the stand-in media engines (libmxaudio, libmxvideo, libmxds, libmxtp) with the machine's
# gcc and the JDK's JNI headers into the folder given as $1 (default: app/target/native).
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
OUT="${1:-$HERE/../../app/target/native}"
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
CC="${CC:-gcc}"
mkdir -p "$OUT"
for lib in mxaudio mxvideo mxds mxtp; do
  "$CC" -shared -fPIC -O2 -Wall -Wno-unused-function -Wno-unused-variable \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/lib$lib.so" "$HERE/$lib.c"
done
