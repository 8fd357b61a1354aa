#!/bin/bash
# Android part of the Maven build (Maven can't put AARs on a class path, and there is no Android plugin here):
# 1. unpacks each copied AAR and puts its classes into target/classes (test AARs into target/test-classes),
# 2. runs Debian's aapt: R.java for com.quavatix.usagemonitor.androidui and the resource APK Robolectric reads.
# Usage: android-prep.sh <project dir> <build dir>
set -eo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # scope, classes dir
    mkdir -p "$out/aar/$1" "$2"
    for aar in "$out/aar-files/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$out/aar/$1/$(basename "$aar" .aar)"
        [ -d "$dir" ] && continue
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            # unzip exits 11 for an empty jar (support-v4 has one)
            unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
        done
    done
}
unpack main "$out/classes"
unpack test "$out/test-classes"

# aapt writes R.java anew on each run, and javac then compiles all sources again: run it only when the
# manifest, a resource or the set of unpacked AARs is newer than its last output.
if [ -e "$out/resources.ap_" ] && [ -z "$(find "$base/src/main/AndroidManifest.xml" "$base/src/main/res" "$out/aar/main" \
        -newer "$out/resources.ap_" -print -quit)" ]; then
    exit 0
fi
res=(-S "$base/src/main/res")
packages=()
for dir in "$out"/aar/main/*/; do
    name=$(basename "$dir")
    case $name in androidx.*) continue ;; esac  # AndroidX res clashes with the support library's
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
