#!/usr/bin/env bash
# Build step that Maven runs before compiling: unpacks the AARs copied to target/aar, puts
# their classes beside the module's own (javac and Robolectric read no AAR), and links their
# res, Capacitor's and the app's with Debian's aapt2 into the R classes and the resource apk
# that Robolectric reads through test_config.properties.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for aar in "$t"/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$d-res.zip"; fi
done
aapt2 compile --dir node_modules/@capacitor/android/capacitor/src/main/res -o "$t/aar-unpacked/capacitor-res.zip"
aapt2 compile --dir src/main/res -o "$t/app-res.zip"
aapt2 link -o "$t/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --java "$t/generated-sources/r" \
  --extra-packages com.getcapacitor.android:com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.coordinatorlayout:androidx.fragment:androidx.transition:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.cardview:androidx.constraintlayout.widget \
  "$t"/aar-unpacked/*-res.zip -R "$t/app-res.zip"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=jp.evrivel.wordquest\n' \
  "$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
