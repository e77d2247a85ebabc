#!/usr/bin/env bash
# Unpacks the androidx aars that Maven copied into target/aars, patches the resources that Debian's
# aapt 1 cannot read, and builds the resource table and the library R classes with aapt.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aars/unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/tmp" "$target/generated-sources/aapt"

packages=()
resdirs=()
for scope in main test; do
  classes="$target/classes"; [ "$scope" = test ] && classes="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$unpacked/$(basename "$aar" .aar)"
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
      if [ -d "$dir/res" ]; then
        # aapt 1 with the API 29 framework knows neither android:lStar nor aapt2's <id name=".."/>.
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i \
          -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
          -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
      fi
      touch "$dir/.done"
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -x "META-INF/MANIFEST.MF" -d "$classes" || [ $? -eq 11 ]; fi
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      resdirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

mkdir -p "$base/src/main/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -m -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The app's own R.java is hand-written (src/main/java); res/values/public.xml pins its ids.
rm -f "$target/generated-sources/aapt/dk/belrabex/ai/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=dk.belrabex.ai
PROPS
