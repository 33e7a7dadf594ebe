#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy put in target/aar, puts their
# classes in target/classes and links all resources with aapt into target/shensu.ap_ and the R classes in target/gen.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S $cap/res"
pkgs=com.getcapacitor.android
mkdir -p target/classes target/gen
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt v1 takes neither <id name="x"/> nor the API 31 attribute android:lStar
sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A $cap/assets \
  --extra-packages "$pkgs" -J target/gen -F target/shensu.ap_
# the app's R is src/main/java/com/jalnodex/shensu/R.java
rm target/gen/com/jalnodex/shensu/R.java
# androidx.core reads this styleable index when it inflates a colour state list on SDK 31+
sed -i -E 's/^(\s*public static final int ColorStateListItem_)lStar( = [0-9]+;)$/&\n\1android_lStar\2/' target/gen/androidx/core/R.java
