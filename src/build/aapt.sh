#!/usr/bin/env bash
# Unpacks the AARs that Maven leaves off the class path (monitor's classes.jar goes on the tests' class path in the pom) and makes R and the resource APK with aapt.
# Arguments: framework-res.apk, the ActionBarSherlock AAR, the Facebook SDK AAR, androidx.test monitor AAR.
set -e
framework=$1; abs=$2; fb=$3; monitor=$4
out=target/aar
rm -rf $out; mkdir -p $out/abs $out/fb $out/monitor target/classes target/test-classes/com/android/tools target/generated-sources/r
unzip -qo "$abs" -d $out/abs
unzip -qo "$fb" -d $out/fb
unzip -qo "$monitor" -d $out/monitor
unzip -qo $out/abs/classes.jar -d target/classes
unzip -qo $out/fb/classes.jar -d target/classes
aapt package -f -m --auto-add-overlay --extra-packages com.actionbarsherlock:com.facebook.android \
	-M src/main/AndroidManifest.xml -S src/main/res -S $out/abs/res -S $out/fb/res -A src/main/assets \
	-I "$framework" -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=si.brimenix.smartlink
PROPS
