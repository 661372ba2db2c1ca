#!/usr/bin/env bash
# Builds the native stand-in libmtcrypt.so (stubs/native) against the JDK given as $1.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" stubs/native/mtcrypt.c -o target/native/libmtcrypt.so -lcrypto
