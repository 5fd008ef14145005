#!/bin/bash
# The resource step: unpacks the AARs that maven-dependency-plugin copied to the build folder's aars (classes onto
# the build folder's classes, res and manifest kept), runs Debian's aapt to make R for the app and each library
# package and the build folder's resources.ap_, and points Robolectric at them through test_config.properties.
set -e
base=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$base/target}
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.hpulsa.android
EOT
