#!/bin/sh
# Build step run by Maven (antrun) in generate-sources: unpacks each AAR that
# copy-dependencies put in target/aars, adds its classes to target/classes, then makes R
# and the resources apk (target/resources.ap_) with Debian's aapt.
# Argument: the framework-res.apk that aapt links against.
set -e
framework=$1
aars=target/aars
mkdir -p target/classes target/generated-sources/r
res_args=""
packages=""
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 knows neither <id name=...> nor the API 31 attribute android:lStar.
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
            grep -rl '"android:lStar"' "$dir/res" | xargs -r sed -i 's/"android:lStar"/"android:fontVariationSettings"/g'
        fi
    fi
    [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="${packages:+$packages:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_args \
    -I "$framework" -J target/generated-sources/r -F target/resources.ap_ \
    ${packages:+--extra-packages $packages}
# Put lStar back where the placeholder stood (attribute id 0x01010647).
find target/generated-sources/r -name R.java | xargs grep -l 'ColorStateListItem_android_fontVariationSettings' | while read -r r; do
    perl -0pi -e 's/(int\[\] ColorStateListItem = \{[^}]*?)0x01010570/${1}0x01010647/; s/ColorStateListItem_android_fontVariationSettings/ColorStateListItem_android_lStar/g' "$r"
done
