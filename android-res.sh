#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied into target/aars (classes into
# target/classes), makes R with Debian's aapt against framework-res.apk, writes BuildConfig and
# Robolectric's test config (com/android/tools/test_config.properties).
set -eu
cd "$(dirname "$0")"
T=$PWD/target
AARS=$T/aars
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN/com/raltavik/face/us" "$AARS/ids/values"

res=()
pkgs=()
for aar in "$AARS"/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 knows neither <id name=.../> nor a format on a re-declared android: attr.
        grep -rlZ -e '<id name=' -e '<attr format="[^"]*" name="android:' "$d/res" |
            xargs -0 -r sed -i -e 's/<id name=/<item type="id" name=/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# Some library layouts use @id/x before any @+id/x: declare every such id once, as the last -S.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$AARS"/*/res | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$AARS/ids/values/ids.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -S "$AARS/ids" -I "$FRAMEWORK" -J "$GEN" \
    -F "$T/resources.ap_" --extra-packages "$extra"

cat > "$GEN/com/raltavik/face/us/BuildConfig.java" <<JAVA
package com.raltavik.face.us;

public final class BuildConfig {
    public static final String FLAVOR = "us";
}
JAVA

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.raltavik.face.us
PROPS
