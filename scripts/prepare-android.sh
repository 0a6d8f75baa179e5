#!/usr/bin/env bash
# Unpacks the support-library aars (classes into the class path, res/ into aapt), runs Debian's aapt
# to make R and the resource apk, and writes Robolectric's test_config.properties.
set -euo pipefail
T=${1:-target}; GEN=$T/generated-sources/r
rm -rf $T/aar; mkdir -p $T/aar $T/classes $GEN $T/test-classes/com/android/tools
S=(); P=()
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n; mkdir -p $d; unzip -qo "$f" -d $d
  out=$T/classes; case $n in monitor-*|espresso-*) out=$T/test-classes;; esac
  [ -f $d/classes.jar ] && unzip -qqo $d/classes.jar -d $out -x 'META-INF/*' 2>/dev/null
  [ $out = $T/test-classes ] && continue
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && S+=(-S $d/res)
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -J $GEN -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$(cd $T && pwd)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > $T/test-classes/com/android/tools/test_config.properties
