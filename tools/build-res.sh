#!/bin/sh
# Package app res + all AAR res with Debian aapt (v1) into target/aapt/app.ap_, generate R.java for the app
# and every AAR package, and write the Robolectric build-system config (test_config.properties).
# Args: $1 = project basedir, $2 = build directory (target)
set -e
B=$(cd "$1" && pwd); T=$2
E=$T/aar-extracted; W=$T/aapt; GEN=$T/generated-sources/aapt
rm -rf "$W" "$GEN"; mkdir -p "$W/resfix" "$GEN"
S=""; P=""
for d in "$E"/*/; do
  n=$(basename "$d"); [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$W/resfix/$n"
  S="$S -S $W/resfix/$n"
  P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
# fix 1: aapt2-only shorthand <id name="x"/>  ->  <item type="id" name="x"/>
grep -rl '<id name=' "$W/resfix" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
# fix 2: android:lStar (API 31) is unknown to the API-29 framework-res: drop it from declare-styleable
grep -rl 'android:lStar' "$W/resfix" | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
mkdir -p "$B/src/main/assets"
# app res first: leftmost -S wins
aapt package -f -m -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $S -A "$B/src/main/assets" \
  --auto-add-overlay --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$W/app.ap_" > "$W/aapt.log" 2>&1 \
  || { cat "$W/aapt.log"; exit 1; }
# the app's own R.java is the first commit's (src/main/java/com/dorrerix/tv/R.java, ids pinned by public.xml)
rm -f "$GEN/com/dorrerix/tv/R.java"
echo "[build-res] $(find "$GEN" -name R.java | wc -l) R.java, $(ls -l "$W/app.ap_" | awk '{print $5}') bytes app.ap_"
# Robolectric build-system API (read by org.robolectric.internal.DefaultManifestFactory)
C=$T/test-classes/com/android/tools; mkdir -p "$C"
cat > "$C/test_config.properties" <<EOP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$W/app.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=com.dorrerix.tv
EOP
