#!/usr/bin/env bash
# Build step that the Android tools do on a phone build, run by Maven in generate-sources:
# unpacks the AARs that Maven copied into target/aar (classes into the class output, test ones
# into the test class output), builds the resource table with Debian's aapt (R classes of the
# libraries into target/generated-sources/r; app.syvedex.R stays src/main/java/app/syvedex/R.java)
# and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for dir in aar aar-test; do
  out=$t/classes; [ $dir = aar-test ] && out=$t/test-classes
  for f in $t/$dir/*.[aj]ar; do
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
        if [ $dir = aar ] && [ -d "$d/res" ]; then
          # aapt1 knows neither <id name=.../> nor android:lStar (API 31; framework-res is API 29).
          find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
          res+=(-S "$d/res")
          pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
        fi ;;
    esac
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
rm $t/generated-sources/r/app/syvedex/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.syvedex
PROPS
