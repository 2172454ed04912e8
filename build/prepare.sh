#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: AAR classes and resources, R and the resource
# table from Debian's aapt, the tokenizer model as an asset, the KDlib stand-in, and the config
# through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
mkdir -p "$T/classes" "$T/aar-res" "$T/aar-tmp" "$T/test-aar-classes" "$T/generated-sources/r" "$T/assets" "$T/native" \
    "$T/test-config/com/android/tools"
libres=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    case $name in monitor-*|espresso-*) dest=$T/test-aar-classes ;; *) dest=$T/classes ;; esac
    rm -rf "$T/aar-tmp"/*
    unzip -qo "$aar" -d "$T/aar-tmp"
    [ -f "$T/aar-tmp/classes.jar" ] && unzip -qo "$T/aar-tmp/classes.jar" -d "$dest"
    if [ -d "$T/aar-tmp/res" ]; then
        rm -rf "$T/aar-res/$name" && cp -r "$T/aar-tmp/res" "$T/aar-res/$name"
        libres+=(-S "$T/aar-res/$name")
    fi
done
cp "$(find "$T/token-model" -name en-token.bin | head -n 1)" "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition:android.support.constraint:com.airbnb.lottie \
    -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/native/KDlib.c -o "$T/native/libKDlib.so"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.ixlavio.SubTrans
PROPS
