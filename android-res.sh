#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copy-dependencies has put every AAR (compile + test scope) into target/aar/.
#  - adds each AAR's classes.jar (and libs/*.jar) to target/classes (on every class path)
#  - aapt: R.java for the app + every AAR package, and target/resources.ap_ (res + assets)
#  - writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
APP_PKG=com.lorvebex.haimenlampblackMonitor
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
B=$PWD/target
GEN=$B/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN" "$B/classes" "$B/test-classes/com/android/tools"

res=() pkgs=()
for a in "$B"/aar/*.aar; do
  d=${a%.aar}/
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && (cd "$B/classes" && jar xf "$j")
  done
  if [ -d "${d}res" ]; then
    # aapt v1 does not know the <id name="x"/> tag that newer AARs use
    find "${d}res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "${d}res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
