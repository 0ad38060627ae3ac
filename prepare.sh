#!/bin/bash
# Build step run by Maven (generate-sources): fetches Capacitor's Android core from npm, puts the
# Android libraries' classes on the class path and compiles the resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"

if [ ! -d capacitor ]; then
  npm pack --silent @capacitor/android@7.6.10 >/dev/null
  mkdir capacitor && tar xzf capacitor-android-7.6.10.tgz -C capacitor --strip-components=1
fi

# Maven puts no AAR on a class path: their classes go into target/classes, their res/ to aapt.
if [ ! -e aar.done ]; then
  mkdir -p aar
  for lib in libs/*; do
    name=$(basename "$lib")
    case $lib in
      *.jar) unzip -qqo "$lib" -d classes ;;
      *.aar) unzip -qqo "$lib" -d "aar/${name%.aar}"
             unzip -qqo "aar/${name%.aar}/classes.jar" -d classes
             for jar in "aar/${name%.aar}"/libs/*.jar; do [ -e "$jar" ] && unzip -qqo "$jar" -d classes; done ;;
    esac
  done
  # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31), unknown to API 29.
  sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' \
    $(grep -rlE '<id name=|android:lStar' aar/*/res)
  touch aar.done
fi

res=(-S capacitor/capacitor/src/main/res) packages=com.getcapacitor.android
for dir in aar/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
rm -rf r && mkdir r
aapt package -f --auto-add-overlay --non-constant-id -m -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J r -F resources.ap_
# The app's R is the first commit's R.java; the generated copy is left out.
rm r/com/talberel/app/R.java
# Puts android:lStar (0x01010647, after android:alpha) back into ColorStateListItem for AndroidX.
perl -0pi -e 's/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f)/$1, 0x01010647/;
  s/(ColorStateListItem_(?!android_)\w+ = )(\d+)/$1.($2+1)/ge;
  s/(\n(\s*)public static int ColorStateListItem_android_alpha)/\n$2public static int ColorStateListItem_android_lStar = 2;$1/' \
  $(grep -rl 'ColorStateListItem =' r)

config=test-classes/com/android/tools
mkdir -p $config
cat > $config/test_config.properties <<PROPS
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/capacitor/capacitor/src/main/assets
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.talberel.app
PROPS
