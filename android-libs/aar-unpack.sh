#!/usr/bin/env bash
# aar-unpack.sh AAR_DIR CLASSES_DIR: unpacks each AAR of AAR_DIR into AAR_DIR/<name>/ and its
# classes.jar and libs/*.jar into CLASSES_DIR, so that they reach a class path.
set -eu
aars=$1; classes=$2
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j")
  done
done
rm -rf "$classes/META-INF"
