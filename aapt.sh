#!/bin/sh
# Run by Maven: unpacks the AARs' classes, makes R and the resources with aapt, and points Robolectric at them.
set -e
res="-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res"
pkgs=
for aar in target/dependency/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d" && unzip -qo "$d/classes.jar" -d target/classes
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p target/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -A src/main/assets -F target/resources.ap_ -J target/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_merged_assets=%s/src/main/assets\nandroid_resource_apk=%s/target/resources.ap_\n' \
  "$PWD" "$PWD" "$PWD" > target/test-classes/com/android/tools/test_config.properties
