#!/usr/bin/env bash
# aapt.sh MANIFEST RES AAR_DIR GEN_DIR APK: one aapt run makes R.java for the app and for every
# AAR that has resources (all with the same ids) and the resources package that Robolectric loads.
set -eu
manifest=$1; res=$2; aars=$3; gen=$4; apk=$5
overlays=(); packages=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && overlays+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$res" "${overlays[@]}" \
  -J "$gen" -F "$apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
