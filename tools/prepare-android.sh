#!/usr/bin/env bash
# Android build step for Maven (run in generate-sources): unpacks the AAR libraries, puts their
# classes on the class path, runs Debian's aapt over the app's and the libraries' resources
# (R classes and the resource APK that Robolectric reads) and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aars" "$GEN"
mkdir -p "$T/aars" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
libs=()
unpack() { # $1: aar path, $2: folder its classes go to
    local aar=$1 out=$2 dir
    dir=$T/aars/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qqo "$aar" -x 'jni/*' -d "$dir" 2>/dev/null || [ $? -eq 1 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 1 ]; }
    done
    if [ -d "$dir/res" ]; then
        # aapt(1) reads neither aapt2's short forms nor API 31's lStar, which framework-res 29 lacks.
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
            -e 's# android:lStar="[^"]*"##g'
        find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
        res_args+=(-S "$dir/res")
    fi
    libs+=("$dir")
}

main_aars=$(tr ':' '\n' < "$T/aar-main.txt"; echo)
while read -r aar; do
    [ -n "$aar" ] && unpack "$aar" "$T/classes"
done <<< "$main_aars"
while read -r aar; do
    [ -n "$aar" ] && ! grep -qxF "$aar" <<< "$main_aars" && unpack "$aar" "$T/test-classes"
done <<< "$(tr ':' '\n' < "$T/aar-test.txt"; echo)"

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" -J "$GEN" --output-text-symbols "$T" \
    -F "$T/resources.ap_"

# One R per library package, holding that library's symbols with the app's ids.
for dir in "${libs[@]}"; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ "$pkg" = io.pellalix.openlive ] && continue
    mkdir -p "$GEN/${pkg//.//}"
    awk -v pkg="$pkg" '
        FNR == NR { key = $1 " " $2 " " $3; $1 = $2 = $3 = ""; app[key] = substr($0, 4); next }
        FNR == 1 { print "package " pkg ";\npublic final class R {" }
        { key = $1 " " $2 " " $3; if (!(key in app)) next
          if ($2 != type) { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
          print "public static " ($1 == "int" ? "final int " : "int[] ") $3 " = " app[key] ";" }
        END { if (type != "") print "}"; print "}" }
    ' "$T/R.txt" <(sort -k2,2 -s "$dir/R.txt") > "$GEN/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=io.pellalix.openlive
EOF
