#!/usr/bin/env bash
# Unpacks the support-library AARs (classes onto the class path, resources for aapt) and runs
# Debian's aapt, which writes R for the app and each library package and the resource package
# (target/resources.ap_) that Robolectric reads through test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
main=$base/src/main
gen=$target/generated-sources/aapt
unpacked=$target/aar-unpacked
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$unpacked"

res_args=()
packages=()
unpack() { # aar, destination of its classes
    local aar=$1 dest=$2 dir=$unpacked/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/classes"; done
if ls "$target"/aar-test/*.aar >/dev/null 2>&1; then
    for aar in "$target"/aar-test/*.aar; do unpack "$aar" "$target/test-classes"; done
fi

assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# the first commit holds its own com.dalravex.wally.Manifest
rm -f "$gen/com/dalravex/wally/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
