#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR dependencies' classes, patches their resources for aapt v1,
# makes R for the app and its libraries with Debian's aapt, and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/android"
tr ':' '\n' < "$T/aar-compile.txt" | sort -u | sed '/^$/d' > "$T/aar-main.lst"
tr ':' '\n' < "$T/aar-test.txt" | sort -u | sed '/^$/d' | comm -23 - "$T/aar-main.lst" > "$T/aar-testonly.lst"

# Drop unpacked AARs that are no longer resolved, so aapt never sees stale resources.
cat "$T/aar-main.lst" "$T/aar-testonly.lst" | xargs -n1 basename | sed 's/\.aar$//' | sort > "$T/aar-names.lst"
for d in "$T"/aar/*/; do
  [ -d "$d" ] || continue
  grep -qx "$(basename "$d")" "$T/aar-names.lst" || rm -rf "$d"
done

unpack() { # aar-file classes-dir
  local name dir
  name=$(basename "$1" .aar); dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
        -e 's# android:lStar="[^"]*"##g' {} +
    fi
    touch "$dir/.done"
  fi
}
while read -r a; do unpack "$a" "$T/classes"; done < "$T/aar-main.lst"
while read -r a; do unpack "$a" "$T/test-classes"; done < "$T/aar-testonly.lst"

res_args=(); pkgs=()
while read -r a; do
  dir="$T/aar/$(basename "$a" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(cat "$T/aar-main.lst" "$T/aar-testonly.lst")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res_args[@]}" -A src/main/assets -J "$T/generated-sources/aapt" \
  --extra-packages "$extra" --min-sdk-version 24 --target-sdk-version 34 -F "$T/android/resources.ap_"

# framework-res (API 29) has no android:lStar; give androidx.core's styleable the index of its own lStar.
find "$T/generated-sources/aapt" -name R.java -exec sed -i -E \
  's/^([[:space:]]*public static (final )?int )([A-Za-z0-9_]+)_lStar = ([0-9]+);/&\n\1\3_android_lStar = \4;/' {} +

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.drarivik.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/android/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
