#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that Maven resolved, puts
# their classes on the class path and compiles the app's resources with Debian's aapt into R and
# target/resources.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
IFS=: read -r -a main < $t/aar-main.txt || true
IFS=: read -r -a all < $t/aar-all.txt || true
cat $t/aar-main.txt $t/aar-all.txt > $t/res.key
if [ -f $t/res.stamp ] && cmp -s $t/res.key $t/res.stamp && [ -f $t/resources.ap_ ] \
   && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $t/res.stamp)" ]; then
  exit 0
fi
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(); pkgs=()
for aar in "${all[@]}"; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  dest=$t/test-classes
  case " ${main[*]} " in *" $aar "*) dest=$t/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.brileno.confcalldialerstd
PROPS
cp $t/res.key $t/res.stamp
