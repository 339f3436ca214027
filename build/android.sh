#!/usr/bin/env bash
# Android's part of the build, run by Maven in generate-sources:
# unpacks the classes of each AAR that maven-dependency-plugin copied to target/aars,
# makes R.java and the resources apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
unpacked="$target/aar-unpacked"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  # Robolectric's own AARs (androidx.test) serve the tests only
  case "$name" in
    androidx.test.*) classes="$target/test-classes" ;;
    *) classes="$target/classes" ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    # some hold only META-INF: unzip then finds nothing to take (exit 11)
    unzip -qq -o "$dir/classes.jar" -x "META-INF/*" -d "$classes" >/dev/null || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  -A "$base/src/main/assets" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.mediacompat \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.vallanor.violininstrumental
PROPS
