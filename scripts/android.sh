#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies put under
# target/aar, makes R and the resources APK with aapt, and builds the native-lib stand-in.
# Arguments: the build directory and the JDK's home.
set -euo pipefail
target=$1
java_home=$2
framework=/usr/share/android-framework-res/framework-res.apk

res_args=()
for kind in main test; do
    classes=$target/classes
    # Kept out of test-classes, where surefire looks for tests
    [ $kind = test ] && classes=$target/test-aar-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$kind/*.aar; do
        dir=$target/aar/$kind/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -qo "$jar" -d "$classes"
        done
        if [ $kind = main ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
        fi
    done
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/native"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libnative-lib.so" stubs/native-lib.c
