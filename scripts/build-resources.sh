#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin does for a phone build: unpacks the
# library AARs, puts their classes beside the app's, links the app's and the libraries' resources
# with Debian's aapt into one resource APK, writes the library R classes, and tells Robolectric
# where the APK and the manifest are. Usage: build-resources.sh <build directory>
set -euo pipefail

target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aar-unpacked"

rm -rf "$unpacked" "$target/r-gen"
mkdir -p "$unpacked" "$target/r-gen" "$target/classes"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 wants <item type="id"> where some libraries write <id>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# src/main/res comes first, so the app's resources win; public.xml keeps R.java's ids.
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -F "$target/resources.ap_" \
    -J "$target/r-gen"
# The committed R.java is the app's R.
rm -f "$target/r-gen/com/renbenia/kaoqin/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.renbenia.kaoqin
PROPERTIES
