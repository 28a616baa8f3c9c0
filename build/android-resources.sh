#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes into target/classes), runs Debian's aapt for R and
# the resources apk, and writes the test_config.properties that Robolectric reads.
# Arguments: Capacitor's src/main folder, the folder for the generated R sources.
set -euo pipefail
capacitor=$1 rdir=$2
target=$PWD/target aars=$PWD/target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$rdir"
res=(-S "$capacitor/res") packages=com.getcapacitor.android
for aar in $(tr ':' '\n' < "$target/classpath.txt" | grep '\.aar$'); do
  dir=$aars/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt1 does not read <id name=".."/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M "$PWD/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quavolix.tienlenvietnam
PROPS
