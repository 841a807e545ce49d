#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# copied every .aar (transitive, all scopes) to target/aars/.
#  1. explode each aar; unzip its classes.jar (+ libs/*.jar) into target/classes
#     so kotlinc, javac and surefire all see the classes
#  2. aapt: R.java for the app and for every aar package + a binary resources apk
#  3. test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
TARGET=${1:-target}
BASE=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/r
CFG=$TARGET/generated-test-resources/robolectric/com/android/tools
APK=$TARGET/app-resources.apk

command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$CLASSES" "$GEN" "$CFG"
# android:* attrs this (API 29) framework-res knows; newer ones (e.g. android:lStar, API 31) break aapt
fw_attrs=$(aapt dump resources "$FRAMEWORK" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u)
res_args=(-S "$BASE/src/main/res")
pkgs=()
for aar in "$AARS"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt2 shorthand that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id( [^>]*)/>#<item type="id"\1/>#g' -e 's#<id( [^>]*)>#<item type="id"\1>#g' -e 's#</id>#</item>#g' {} +
      # <declare-styleable> entry naming an android: attr newer than framework-res (android:lStar, API 31):
      # make it a local attr "android_X" so the field R.styleable.Foo_android_X the aar code reads still exists
      for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+" ?/>' "$dir/res" | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u); do
        if ! grep -qx "$a" <<<"$fw_attrs"; then
          echo "android-res: $(basename "$dir"): android:$a unknown to framework-res -> local attr android_$a"
          grep -rlE "<attr name=\"android:$a\" ?/>" "$dir/res" |
            xargs sed -i -E "s#<attr name=\"android:$a\" ?/>#<attr format=\"float\" name=\"android_$a\"/>#g"
        fi
      done
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$CLASSES"
  done
  # material's values use aapt2-only <macro> tags; the app takes only SideSheetBehavior's classes from it
  case "$dir" in *material.material-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
# R classes are also needed for aars without res/ that ship an R.txt (their code references R)
for dir in "$AARS"/*/; do
  if [ -s "$dir/R.txt" ] && [ ! -d "$dir/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -f "$APK"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$APK"

cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$(dirname "$APK")" && pwd)/$(basename "$APK")
android_custom_package=app.nullport.endpoint
EOF
echo "android-res: $(echo "$extra" | tr ':' '\n' | wc -l) library R packages, apk $(stat -c %s "$APK") bytes"
