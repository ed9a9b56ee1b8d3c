#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes, or target/test-classes for the test-only ones),
# and runs Debian's aapt over the app's and the libraries' resources. It writes the resource
# table Robolectric reads (target/app.ap_) and the libraries' R classes; the app's own R.java
# stays the one in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x generated-sources/r
res=()
for a in aar/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "aar-x/$n"
  case $n in monitor|espresso-idling-resource) out=test-classes ;; *) out=classes
    [ -d "aar-x/$n/res" ] && res+=(-S "aar-x/$n/res") ;; esac
  unzip -qo "aar-x/$n/classes.jar" -d "$out"
done
# aapt 10 (API 29) rejects forms that newer tools accept: patch the unpacked copies, not the AARs.
sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/; s/name="android:lStar"/format="float" name="android_lStar"/' aar-x/*/res/values/values.xml
sed -i 's|"@id/|"@+id/|g' aar-x/*/res/layout*/*.xml
# aapt gets a manifest copy without the service type that API 29 lacks; Robolectric reads src/main's.
sed 's/ android:foregroundServiceType="specialUse"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay \
  --extra-packages androidx.core:androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:com.google.android.material:androidx.cardview:androidx.coordinatorlayout \
  -M AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_
rm generated-sources/r/com/example/tiltalert/R.java
