#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR's classes.jar (runtime ones into
# target/classes, test-only ones into target/test-classes), makes one R with aapt for the app,
# its library and the support packages, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aars/unpacked"
res=()
pkgs=com.bralenor.hypelibrary.android
for kind in runtime test; do
    out=$t/classes
    [ "$kind" = test ] && out=$t/test-classes
    for aar in "$t/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$kind" = test ] && [ -e "$t/aars/runtime/$(basename "$aar")" ] && continue
        dir=$t/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
        if [ "$kind" = runtime ]; then
            [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
            pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$pkgs" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.bralenor.hype.android
PROPS
