#!/usr/bin/env bash
# Android resource step for a plain Maven (packaging jar) build. Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#   - explodes each AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (test-scoped AARs such as androidx.test:monitor into target/test-classes)
#   - rewrites <id name="x"/> to <item type="id" name="x"/> (aapt v1 rejects the <id> tag)
#   - aapt v1 -> R.java for the app and every AAR package with resources, and target/res.ap_
#   - writes com/android/tools/test_config.properties so Robolectric finds manifest + res.ap_
# usage: build-res.sh <basedir> <builddir>
set -euo pipefail
shopt -s nullglob
BASE=$(cd "$1" && pwd)
T=$(mkdir -p "$2" && cd "$2" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
X=$T/aar/exploded
GEN=$T/generated-sources/r
CFG=$T/test-classes/com/android/tools

command -v "$AAPT" >/dev/null || { echo "build-res.sh: $AAPT not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "build-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes" "$CFG"

unz() { # unz <zip> <dir>   (unzip if present, else the JDK's jar tool)
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi
}

explode() { # explode <aar> <classes-dir>  -> prints exploded dir
  local out=$X/$(basename "$1" .aar) j
  unz "$1" "$out"
  for j in "$out"/classes.jar "$out"/libs/*.jar; do unz "$j" "$2"; done
  rm -f "$2/META-INF/MANIFEST.MF"
  echo "$out"
}

res_args=(-S "$APP_RES")
pkgs=()
for aar in "$T"/aar/main/*.aar; do
  out=$(explode "$aar" "$T/classes")
  [ -d "$out/res" ] && [ -n "$(find "$out/res" -type f -print -quit)" ] || continue
  find "$out/res" -path '*/values*' -name '*.xml' -exec \
    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res_args+=(-S "$out/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n1)
  # a package whose R.java the project keeps in src/main/java is not generated a second time
  [ -f "$BASE/src/main/java/${pkg//.//}/R.java" ] || pkgs+=("$pkg")
done
for aar in "$T"/aar/test/*.aar; do explode "$aar" "$T/test-classes" >/dev/null; done

asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
extra=$(IFS=:; echo "${pkgs[*]}")

"$AAPT" package -f -m -J "$GEN" -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I "$FRAMEWORK_RES" -F "$T/res.ap_"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/res.ap_
android_custom_package=$app_pkg
android_merged_assets=$ASSETS
EOF
