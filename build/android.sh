#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here, run by Maven (exec-maven-plugin) at
# generate-sources, after maven-dependency-plugin has copied the AARs into TARGET/aar:
#  1. AAR classes onto the class paths (main AARs into classes/, test AARs into test-classes/);
#  2. Debian's aapt makes the resources apk (app res, AAR res, assets with the harmonics data) and
#     the AARs' R classes; the committed src/main/java/com/zenreno/app/R.java stays the app's R;
#  3. gcc builds the native library libXTideInterface.so from src/main/jni on Debian's libtcd;
#  4. Robolectric is told where the apk, manifest, res and assets are.
# Usage: bash build/android.sh TARGET_DIR
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
harmonics=/usr/share/xtide/harmonics-dwf-20191229-free.tcd

# 1. AAR classes
mkdir -p "$target/classes" "$target/test-classes"
for scope in main test; do
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$target"/aar/$scope/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$target"/aar/$scope/*/classes.jar "$target"/aar/$scope/*/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
done

# 2. resources: aapt v1 reads <item type="id" name="..."/> but not the <id name="..."/> of some AARs
res_args=(-S "$base/src/main/res")
packages=()
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r"
for aar in "$target"/aar/main/*/; do
  name=$(basename "$aar")
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$target/aar-res/$name")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$target/assets"
mkdir -p "$target/assets"
cp -r "$base/src/main/assets/." "$target/assets/"
cp "$harmonics" "$target/assets/h.tcd"
aapt package -f -m --auto-add-overlay --custom-package com.zenreno.app \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$target/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/app.apk"
rm -f "$target/generated-sources/r/com/zenreno/app/R.java"

# 3. the native library
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$base"/src/main/jni/*.c -ltcd -lm -lpthread -o "$target/native/libXTideInterface.so"

# 4. Robolectric's view of the app
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
PROPS
