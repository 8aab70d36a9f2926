#!/usr/bin/env bash
# Android steps of the Maven build (called by exec-maven-plugin in generate-sources):
# 1. put the AARs' classes (classes.jar, libs/*.jar) in target/classes, which compile and tests see;
# 2. stage src/main/java and the Kotlin stand-ins in stubs/ without the files named in build/excluded.txt;
# 3. make R (app + every AAR's package) and the resource APK with aapt;
# 4. write BuildConfig and the Robolectric test config.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
is_amazon=${2:-false}
staged=$target/staged-src
gen=$target/generated-sources/android
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if [ ! -f "$target/classes/.aar-classes" ]; then
  mkdir -p "$target/classes"
  for aar in "$target"/aar/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  touch "$target/classes/.aar-classes"
fi

rm -rf "$staged" "$gen"
mkdir -p "$staged" "$gen" "$target/robolectric-config/com/android/tools"
cp -r "$base/src/main/java/." "$staged/"
(cd "$base/stubs" 2>/dev/null && find . -name '*.kt' -exec cp --parents {} "$staged/" \;) || true
{ grep -v "^\s*\(#\|$\)" "$base/build/excluded.txt" || true; } | while read -r f; do rm -rf "${staged:?}/$f"; done

# AAR resources: aapt (Android 10) reads neither <id name=""/> nor android:lStar.
res_args=() packages=()
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] && [ "$name" != media3-session ] || continue
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  res_args+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_" > "$target/aapt.log"

mkdir -p "$gen/com/solderel/tv"
cat > "$gen/com/solderel/tv/BuildConfig.java" <<JAVA
package com.solderel.tv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.solderel.tv";
  public static final boolean IS_AMAZON = $is_amazon;
}
JAVA

cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solderel.tv
PROPS
