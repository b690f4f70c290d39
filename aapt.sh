set -e
# Links src/main/res with every AAR's res/ into R classes and the resource APK that Robolectric reads
# run from app/
R=..; A=../support/target/aar
mkdir -p target/generated-sources/r
S=""; P="cn.com.betalk"
for d in $A/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -d "$d/assets" ] && S="$S -A $d/assets"   # library assets go into the app's assets, as a Gradle build merges them
  pk=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); P="$P:$pk"
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M $R/src/main/AndroidManifest.xml -S $R/src/main/res -A $R/src/main/assets $S -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$P" -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.belrazo.binder\n' "$PWD/target/resources.ap_" "$(cd $R; pwd)/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
