#!/usr/bin/env bash
# Run by Maven at generate-sources: unzips each AAR that maven-dependency-plugin copied to target/aar, puts
# its classes.jar on the class path (androidx.test's on the tests'), runs Debian's aapt once over the app's
# and the AARs' resources (R and target/resources.ap_) and tells Robolectric where those stand.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  unzip -qo "$a" -d "$d"
  case ${a##*/} in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garmenex.alexarank\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" >"$t/test-classes/com/android/tools/test_config.properties"
