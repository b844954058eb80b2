#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved and runs aapt once, making R for the app and for each
# library package, and the resources file (resources.ap_) that Robolectric reads.
# Usage: aar.sh TARGET_DIR "COMPILE_AARS" "TEST_AARS" (run from the project root)
set -euo pipefail
target=$1
res=()
packages=""

# Unpacks AAR $1 into target/aar and its classes into $2; sets dir.
unpack() {
    dir=$target/aar/$(basename "$1" .aar)
    mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$1")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
}

for aar in $2; do
    unpack "$aar" "$target/classes"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
# Robolectric's own AARs: their classes go on the test class path only.
for aar in $3; do
    unpack "$aar" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
