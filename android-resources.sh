#!/bin/bash
# Build step that Maven runs before Kotlin compiles (Maven alone can't use AARs): unpacks the AARs
# that Maven copied to target/aar onto the class path, makes R with Debian's aapt, and tells
# Robolectric where the app's manifest and resources are.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/unpacked" "$T/gen"
mkdir -p "$T/classes" "$T/gen" "$T/test-classes/com/android/tools"
RES=(-S src/main/res)
PACKAGES=kr.co.beltalix.delivery
for aar in "$T"/aar/*.aar; do
  dir=$T/unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  [ -d "$dir/res" ] || continue
  RES+=(-S "$dir/res")
  PACKAGES+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # aapt 10 knows neither aapt2's <id/> tag nor API 31's android:lStar.
  [ -f "$dir/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' "$dir/res/values/values.xml"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${RES[@]}" -F "$T/app.ap_" -J "$T/gen" --extra-packages "$PACKAGES"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$T/app.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
