#!/usr/bin/env bash
# Called by Maven (pom.xml) after it copied the AARs into target/aar/<scope>/. Unpacks them, puts
# their classes on the class paths, links the app's and the AARs' resources with Debian's aapt into
# R.java and target/resources.ap_, and tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/compile-only $t/generated-sources/r

for f in $t/aar/*/*.aar; do unzip -qo "$f" -d "${f%.aar}"; done
# aapt reads ids in values as <item type="id" .../>, not in the short form <id .../>.
sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' $t/aar/runtime/*/res/values/values.xml

res=() packages=()
for d in $t/aar/runtime/*/; do
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for d in $t/aar/provided/*/; do unzip -qo "$d/classes.jar" -d $t/compile-only; done
for d in $t/aar/test/*/; do unzip -qo "$d/classes.jar" -d $t/test-classes; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_

top=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=oblevan.greetingscards
EOF
