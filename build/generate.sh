#!/usr/bin/env bash
# Generates what the Android tool chain would: R and the resource package (Debian's aapt), the AIDL
# stubs (Debian's aidl) and the app's native libraries (gcc, for this machine). Called by pom.xml.
set -euo pipefail
target=$(realpath -m "$1")
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl" "$target/native" \
    "$target/test-classes/com/android/tools"

# The AARs' classes go straight onto the class path; their res and packages go to aapt.
res=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" classes.jar 'res/*' AndroidManifest.xml -d "$aar" || true
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath -m src/main/assets)
android_custom_package=com.cydevia.hudcontrol
PROPS

find stubs src/main/java -name '*.aidl' | while read -r file; do
    if grep -q '^ *interface ' "$file"; then
        aidl -I stubs -I src/main/java -o "$target/generated-sources/aidl" "$file"
    fi
done

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for source in src/main/jni/*.c; do
    [ -f "$source" ] || continue
    gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$(basename "$source" .c).so" "$source" -lpthread
done
