#!/usr/bin/env bash
# Build step (run by Maven's antrun in generate-sources): unpacks the AAR dependencies, has Debian's
# aapt make R and target/resources.ap_ from src/main/res and the AARs' res, and puts the AARs' classes
# on the class path (test-only AARs into target/test-classes).
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar/main" "$T/aar/test" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
RES=(); PKGS=()
for scope in main test; do
  for f in "$T/aars/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$scope/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$out"; done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 takes only the long form of id items
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      RES+=(-S "$d/res")
      PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" -J "$T/generated-sources/r" \
  --custom-package lvbu.wang.francemobile --extra-packages "$EXTRA" -F "$T/resources.ap_"
# the app keeps its own Manifest class (src/main/java/lvbu/wang/francemobile/Manifest.java)
rm -f "$T/generated-sources/r/lvbu/wang/francemobile/Manifest.java"
