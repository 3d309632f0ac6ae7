#!/usr/bin/env bash
# Unpacks res/, AndroidManifest.xml and R.txt of every AAR in target/aar-files, then
# generates R.java (library package + every AndroidX package that has resources) and
# a binary resource apk for Robolectric, with Debian's aapt (API 29 framework-res.apk),
# and the library's BuildConfig.java.
# args: <module basedir> <build dir> <R.java out dir> <androidx R.java out dir (tests)> <resource apk out> <build type>
set -euo pipefail
BASE=$1; OUT=$2; GEN=$3; GEN_TEST=$4; APK=$5; BUILD_TYPE=$6
FW=/usr/share/android-framework-res/framework-res.apk
command -v unzip >/dev/null || { echo "unzip missing: apt-get install -y unzip" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

AARS="$OUT/aars"
rm -rf "$AARS"; mkdir -p "$AARS"
for aar in "$OUT"/aar-files/*.aar; do
  # exit code 11 = some pattern matched nothing (AAR without res/ or R.txt)
  unzip -q -o "$aar" AndroidManifest.xml R.txt 'res/*' -d "$AARS/$(basename "$aar" .aar)" || [ $? -eq 11 ]
done
# aapt (v1) does not know the <id name="x"/> shorthand that aapt2-built AARs use
find "$AARS" -path '*/res/values*/*.xml' -exec \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# -S order = precedence (leftmost wins): own res first, then the AARs.
RES=(-S "$BASE/src/main/res")
PKGS=()
for d in "$AARS"/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
rm -rf "$GEN" "$GEN_TEST"; mkdir -p "$GEN" "$GEN_TEST" "$(dirname "$APK")"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$APK"
{ set +x; } 2>/dev/null
# androidx.*.R are only needed at test run time (the AndroidX classes look their ids up there);
# keep them out of the library's own classes.
mv "$GEN/androidx" "$GEN_TEST/androidx"
cat > "$GEN/com/valdano/intent/sdk/BuildConfig.java" <<EOF
package com.valdano.intent.sdk;

public final class BuildConfig {
  public static final String BUILD_TYPE = "$BUILD_TYPE";
}
EOF
