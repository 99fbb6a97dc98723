#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of every AAR on the class paths (main AARs
# into target/classes, test-only ones into target/test-classes), then makes R.java for the app's
# packages and the resource apk with Debian's aapt, and the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
T=$base/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

aars() { [ -f "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }

unpack() { # aar dest
  local d="$T/aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    # aapt2 writes ids as <id name="x"/>, which Debian's aapt does not read.
    find "$d" -path '*/res/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
  done
  echo "$d"
}

res_args=() pkgs=(com.bradetor.Printer_Service)
for a in $(aars "$T/aars-main.txt"); do
  d=$(unpack "$a" "$T/classes")
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
for a in $(aars "$T/aars-test.txt"); do
  grep -qxF "$a" <(aars "$T/aars-main.txt") || unpack "$a" "$T/test-classes" >/dev/null
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --custom-package com.bradetor.pos_peripheral_bridge \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.bradetor.pos_peripheral_bridge
PROPS
