#!/usr/bin/env bash
# Puts the classes of the AARs that Maven resolved on the class path and makes R with Debian's aapt.
# Run by Maven (exec-maven-plugin, generate-sources) from the project root: android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
aars=$target/aars
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"

res=(-S src/main/res)
packages=com.caldatro.tempbuddygraphicslibrary
unpack() { # $1 = AAR, $2 = folder its classes go to
    local dir=$aars/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ "$2" = "$target/classes" ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    fi
}
IFS=: read -ra main <<< "$(cat $target/aars-main.txt)"
for aar in "${main[@]}"; do unpack "$aar" "$target/classes"; done
IFS=: read -ra test <<< "$(cat $target/aars-test.txt)"
for aar in "${test[@]}"; do
    case ":$(cat $target/aars-main.txt):" in *":$aar:"*) ;; *) unpack "$aar" "$target/test-aar-classes" ;; esac
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"

# Robolectric finds the app's manifest and resources through this file
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.caldatro.monarch.workerapp
PROPS
