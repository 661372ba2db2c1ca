#!/usr/bin/env bash
# Makes R for both R packages the code imports, the resource APK Robolectric reads, and its test config.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/generated-sources/r target/test-classes/com/android/tools src/main/assets
aapt package -f -m --auto-add-overlay --extra-packages com.renvozo.library.gamecenter \
    -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renvozo.library.openaccount
PROPS
