#!/usr/bin/env bash
# Unpacks the AARs that the pom copied (classes onto the class path, res for aapt) and builds
# the resources with Debian's aapt: target/resources.ap_ (with the assets) and the libraries'
# R classes. The app's own R is the committed src/main/java/com/ellato/app/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/res-x $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/assets $t/aar-x $t/res-x $t/generated-sources/r
sources=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  classes=$t/classes
  case $aar in $t/aar-test/*) classes=$t/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ $classes = $t/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 (API 29) reads neither <id name=".."/>, android:lStar nor the API-31 values.
    cp -r "$dir/res" $t/res-x/$name
    rm -rf $t/res-x/$name/values-v31
    find $t/res-x/$name -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    sources+=(-S $t/res-x/$name)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" -A $t/assets \
  --extra-packages "$packages" -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/com/ellato/app/R.java
