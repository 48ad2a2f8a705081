#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and links the app's resources with aapt:
# target/resources.ap_ for Robolectric, and the libraries' R classes (the app's R.java is
# hand-written). Called by pom.xml in generate-sources with framework-res.apk as $1.
set -euo pipefail
framework=$1
top=$(pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/tmp"
res=() packages=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$t/aars/main/$name.aar" ]; then
    out=$t/classes
    if [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  else
    out=$t/test-classes
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' > /dev/null 2>&1
  done
done
extra=$(IFS=:; echo "${packages[*]}")
# The API 29 framework-res.apk does not know android:dataExtractionRules (API 31): aapt gets a
# copy without it, Robolectric reads the manifest itself.
grep -v 'android:dataExtractionRules' src/main/AndroidManifest.xml > "$t/aar/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aar/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --extra-packages "$extra"
rm -rf "$t/generated-sources/r/com/fennovo"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.fennovo.huaxiSurgery.patient
PROPS
