#!/bin/sh
# Run by exec-maven-plugin (generate-sources), from the project folder.
# 1. unzips each AAR that maven-dependency-plugin copied to target/aar, and its classes.jar
#    into target/classes (test-only AARs into target/test-classes)
# 2. Debian's aapt: R.java for the app and each AAR with resources, and the resources apk
# 3. Robolectric's test_config.properties, pointing at the manifest and that apk
set -e
B=target
mkdir -p $B/generated-sources/r $B/classes $B/test-classes/com/android/tools
RES=""; PKGS=""
for aar in $B/aar/*.aar; do
  d=${aar%.aar}
  case "$d" in *androidx.test*) out=$B/test-classes ;; *) out=$B/classes ;; esac
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --extra-packages "${PKGS#:}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $B/generated-sources/r -F $B/resources.apk
cat > $B/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$B/resources.apk
android_custom_package=com.alrelix.developer.BluetoothReceiver
PROPS
