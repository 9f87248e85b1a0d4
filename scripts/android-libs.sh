#!/usr/bin/env bash
# Unpacks the Android libraries that maven-dependency-plugin copied into target/android-libs (their
# classes into target/classes), then links the app's and the libraries' resources with aapt, which
# writes the R classes and the resource table (target/dama-a.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."

libs=target/android-libs
aars=target/aars
classes=target/classes
rdir=target/generated-sources/r
mkdir -p "$aars" "$classes" "$rdir"

res_args=()
packages=()
for aar in "$libs"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$aars/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
done
for jar in "$libs"/*.jar; do
    unzip -q -o "$jar" -d "$classes"
done

extra=$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$rdir" -F target/dama-a.ap_
# src/main/java/com/cyrebex/app/R.java stays the app's R.
rm -f "$rdir/com/cyrebex/app/R.java"
