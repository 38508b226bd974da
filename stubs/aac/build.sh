#!/bin/sh
# Builds the stand-in for the native AAC encoder libraries (see aac_encoder_standin.c) under the
# three names hp.record.AudioEnconder loads. Usage: build.sh OUTPUT_DIR JAVA_HOME
set -e
out="$1"; jdk="$2"; src="$(dirname "$0")/aac_encoder_standin.c"
mkdir -p "$out"
for name in xl_acc_encoder xl_fastpass_acc_encoder fasspass_audioEncoder; do
	gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$src"
done
