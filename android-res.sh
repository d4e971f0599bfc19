#!/bin/sh
# Run by the pom before compiling: puts the AARs' classes on the class paths, makes R and the resource apk
# with Debian's aapt, and tells Robolectric where the app's manifest, resources and assets are.
set -e
t=$PWD/target; cap=node_modules/@capacitor/android/capacitor/src/main
res=; pkgs=com.getcapacitor.android
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  case $d in *aar-test*) out=$t/test-classes;; *) out=$t/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/res ] || continue
  # aapt v1 reads no <id name="x"/> shorthand.
  find $d/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' {} +
  res="$res -S $d/res"; pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# Android 10's framework-res lacks android:lStar (API 31), which androidx.core uses: a package that holds it alone.
l=$t/lstar; mkdir -p $l/res/values
echo '<manifest package="android"/>' > $l/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $l/res/values/attrs.xml
aapt package -f -x -M $l/AndroidManifest.xml -S $l/res -F $l.apk
rm -rf $t/assets; mkdir -p $t/assets $t/generated-sources/r; cp -r $cap/assets/. src/main/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $l.apk -J $t/generated-sources/r --extra-packages $pkgs -F $t/res.apk \
  2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
c=$t/test-classes/com/android/tools; mkdir -p $c
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.brarera.app\n' \
  $PWD/src/main/AndroidManifest.xml $t/assets $t/res.apk > $c/test_config.properties
