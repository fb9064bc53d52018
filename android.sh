#!/bin/sh
# Build step for Maven (exec-maven-plugin): unpacks the AARs' classes onto the class path, which
# Maven leaves off, and links the app's, Capacitor's and the AARs' resources and assets with
# Debian's aapt into the resource apk that Robolectric reads, writing the libraries' R classes.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar/x $T/assets $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/assets $T/generated-sources/r
res=""
pkgs=com.getcapacitor.android
for kind in main test; do
  dest=$T/classes
  [ $kind = test ] && dest=$T/test-classes
  for a in $T/aar/$kind/*.aar; do
    d=$T/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $dest
    done
    [ $kind = main ] || continue
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    [ -d "$d/res" ] || continue
    # aapt1 does not know aapt2's shorthand <id name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' {} +
    res="$res -S $d/res"
  done
done
cp -r $CAP/assets/. $T/assets/
[ ! -d src/main/assets ] || cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res $res \
  -A $T/assets -I $T/android-all-14.jar --extra-packages "$pkgs" -F $T/resources.apk -J $T/generated-sources/r
# The app's own R class is the committed one.
rm -f $T/generated-sources/r/mx/ixdalin/app/R.java
