#!/bin/bash
# Run by Maven (antrun, generate-sources) after maven-dependency-plugin copied every AAR into target/aars.
#  1. each AAR's classes.jar + libs/*.jar -> target/classes (on the compile AND the test class path)
#  2. aapt (v1) links the app's res + every AAR's res -> R.java for the app + every library package,
#     and target/resources.ap_ (resources.arsc + binary XML + assets)
#  3. R.java compiled into target/classes; Robolectric finds the APK through test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
T=target X=target/aar FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $X $T/r-src && mkdir -p $X/app $T/classes $T/r-src $T/test-classes/com/android/tools
fix() {  # aapt2-only syntax -> aapt1
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g
    s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g
    s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +  # API-31 attr unknown to API-29 aapt (core>=1.7 ColorStateListItem); R field name stays ColorStateListItem_android_lStar
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}
cp -r src/main/res $X/app/res && fix $X/app/res
res=(-S $X/app/res) pkgs=(net.dorrilin.common)
for aar in $T/aars/*.aar; do
  d=$X/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && fix "$d/res" && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I $FW -J $T/r-src -F $T/resources.ap_ --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
javac -nowarn -d $T/classes $(find $T/r-src -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.melnofen.community.wcs\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
