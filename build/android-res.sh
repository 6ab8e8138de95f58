#!/bin/bash
# Run by Maven in generate-sources. Unpacks the support library's AARs (classes onto the class
# paths, res/ for aapt) and compiles the app's resources with Debian's aapt into R.java and
# target/resources.ap_, the resource apk that Robolectric loads.
set -e
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/generated-sources/r
mkdir -p target/classes target/test-classes target/generated-sources/r
res=(-S src/main/res)
pkgs=()
for scope in main test; do
    classes=target/classes
    [ $scope = test ] && classes=target/test-classes
    for aar in target/aars/$scope/*.aar; do
        dir=target/aar/$(basename "$aar" .aar)
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $classes
        done
        if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${res[@]}" \
    --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
