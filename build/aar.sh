#!/bin/bash
# Build step run by Maven (generate-sources): puts each AAR's classes.jar on the class paths and
# compiles the app's and the libraries' res/ with Debian's aapt, which writes the libraries' R
# classes, the resource package Robolectric loads and the APK file the update stub serves.
set -e
cd "$(dirname "$0")/.."
T=target
if [ "$1" = apk ]; then
    # After compiling: the resource package plus the app's own classes make the APK file that
    # the update stand-in offers.
    cp $T/resources.ap_ $T/galvozo-mobile.apk
    (cd $T/classes && zip -q -r ../galvozo-mobile.apk com/galvozo)
    exit 0
fi
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-libs $T/generated-sources/r $T/test-classes/com/android/tools
RES=(-S src/main/res)
PKGS=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    case $name in
        monitor-*) cp "$dir/classes.jar" $T/test-libs/monitor.jar; continue ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Android 10's framework knows no resource qualifier or attribute newer than API 29.
        mkdir -p "$dir/res29"
        for r in "$dir"/res/*; do
            v=$(basename "$r" | grep -o -- '-v[0-9]*$' | tr -dc 0-9)
            [ -z "$v" ] || [ "$v" -le 29 ] && cp -r "$r" "$dir/res29/"
        done
        grep -rl 'android:lStar' "$dir/res29" | xargs -r sed -i '/android:lStar/d'
        # This aapt knows an id only in its <item type="id"> form.
        grep -rl '<id name=' "$dir/res29" | xargs -r sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g'
        RES+=(-S "$dir/res29")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ "$pkg" != androidx.recyclerview ] && PKGS+=("$pkg")
    fi
done
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I $FW \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
# Core's ColorStateListItem_android_lStar (an API 31 attribute that aapt dropped above) reads the
# library's own lStar slot, so that core's colour-state-list code finds its field.
find $T/generated-sources/r -name R.java -exec sed -i \
    's/^\( *public static \(final \)\?int ColorStateListItem_\)lStar\( *= *[0-9]*;\)/&\n\1android_lStar\3/' {} +
rm -rf $T/generated-sources/r/androidx/recyclerview
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galvozo.mobile
PROPS
