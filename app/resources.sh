#!/usr/bin/env bash
# Packs the app's resources with Debian's aapt into target/resources.ap_, the package Robolectric loads:
# src/main/res and the manifest, plus the resources of the AARs (deps/target/aars) whose classes read their own R.
# The AARs' R classes are written to target/gen and compiled with the app; the app's R is the committed R.java.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd); root=$app/..; t=$app/target
rm -rf "$t/aar-res" "$t/gen"; mkdir -p "$t/aar-res" "$t/gen"
packages=(); dirs=()
for aar in "$root"/deps/target/aars/*/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar); mkdir -p "$d"
  (cd "$d" && jar xf "$aar" R.txt AndroidManifest.xml res)
  [ -s "$d/R.txt" ] || continue
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] && dirs+=(-S "$d/res")
done
# aapt 10 reads no <id> tag among values, and its framework (API 29) has no android:lStar.
find "$t/aar-res" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
aapt package -f -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/gen" -m \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" --min-sdk-version 26 --target-sdk-version 35
