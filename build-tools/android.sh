#!/usr/bin/env bash
# Android steps of the Maven build (see pom.xml and README):
#   resources  unpack the AARs, put their classes on the class path, make R with aapt and the
#              resource package target/resources.ap_ that Robolectric loads
#   dex ALL    D8 the compiled classes into classes.dex and add it to target/resources.ap_, as
#              an installed APK holds it (ALL is the android-all jar to compile against)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
case "$1" in
resources)
    mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
    res_args=(); packages=()
    for aar in $T/aars/*.aar; do
        name=$(basename "$aar" .aar); dir=$T/aar/$name
        [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
        case "$name" in monitor-*|espresso-*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
        -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
    cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quavalio.barcodescanningapp
PROPS
    ;;
dex)
    mkdir -p $T/dex
    sum=$(cd $T/classes && find . -type f | sort | xargs cat | md5sum)
    if [ ! -f $T/dex/classes.dex ] || [ "$sum" != "$(cat $T/dex/classes.sum 2>/dev/null)" ]; then
        rm -f $T/dex/classes.dex && (cd $T/classes && jar cf ../dex/classes.jar .)
        java -cp $T/tools/r8.jar com.android.tools.r8.D8 --release --min-api 26 --lib "$2" \
            --output $T/dex $T/dex/classes.jar
        echo "$sum" > $T/dex/classes.sum
    fi
    (cd $T/dex && aapt remove ../resources.ap_ classes.dex >/dev/null 2>&1 || true; aapt add ../resources.ap_ classes.dex >/dev/null)
    ;;
esac
