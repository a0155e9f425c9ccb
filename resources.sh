#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that pom.xml copied into target/aars, puts
# their classes into the class output, builds R and the resource table with Debian's aapt, and
# writes the test config Robolectric reads. Needs: apt-get install aapt android-framework-res
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=()
pkgs=()
for f in "$T"/aars/*.aar; do
    name=$(basename "$f" .aar)
    dir="$T/aar/$name"
    unzip -qo "$f" -d "$dir"
    skip=('META-INF/*')
    case "$name" in androidx.*) skip+=('android/*') ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit code 11: a left-out pattern matched nothing
        if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$T/classes" -x "${skip[@]}" 2>/dev/null || [ $? -eq 11 ]; fi
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # androidx.core's resources clash with support-compat's
    case "$name" in androidx.core.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.fb.mes.android
EOF
