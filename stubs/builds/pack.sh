#!/bin/sh
# Stand-in for the packing of the factory builds: packs the sample base and customization builds
# (the text files in base/ and customization/ beside this script) into OUTDIR/base.tar and
# OUTDIR/customization.tar, the tar layout the installer reads (README, "The builds").
# Usage: sh stubs/builds/pack.sh OUTDIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${1:?usage: pack.sh OUTDIR}"
out=$(cd "$1" && pwd)
for build in base customization; do
    (cd "$here/$build" && tar --format=ustar --owner=0 --group=0 -cf "$out/$build.tar" \
        $(find . -type f | sed 's|^\./||' | sort))
done
