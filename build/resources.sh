#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of every AAR that Maven copied to target/aars
# (target/test-aars for the tests) on the class path, and compiles the app's resources with those of
# the AARs using Debian's aapt v1 into target/warmedly.apk, which Robolectric reads through
# test_config.properties. aapt writes the libraries' R classes; the app's R and androidx.viewpager's
# are the committed ones.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
res=()
packages=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=$T/classes
    [[ $aar == $T/test-aars/* ]] && classes=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows only the <item type="id" .../> form of aapt2's <id .../>.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
done
aapt package -f -x -M stubs/android-lstar/AndroidManifest.xml -S stubs/android-lstar/res -F $T/android-lstar.apk
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FRAMEWORK -I $T/android-lstar.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/aapt -F $T/warmedly.apk 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
rm -r $T/generated-sources/aapt/com/solnomex
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/warmedly.apk
PROPS
