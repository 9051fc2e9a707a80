#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt2; pom.xml runs it in generate-sources.
# In:  target/aars-main.txt and target/aars-all.txt, the AAR paths that dependency:build-classpath
#      lists (':'-separated) for the app and for the app with its tests.
# Out: target/resources.apk; R classes of the libraries in target/generated-sources/r (the app's
#      own R.java and androidx/cardview/R.java are kept and their ids are checked); the AARs'
#      classes in target/classes (test-only AARs in target/test-classes); Robolectric's
#      com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$1" && pwd)
t=$base/target
work=$t/aapt2
gen=$t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
app=com.norlara.bluedvconnect
rm -rf "$work" "$gen"
mkdir -p "$work/lib" "$work/lstar/res/values" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

# API 29's framework-res.apk lacks android:attr/lStar (API 31), which androidx.core uses.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$work/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$work/lstar/res/values/public.xml"
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
aapt2 link -x -o "$work/lstar.apk" --manifest "$work/lstar/AndroidManifest.xml" "$work/lstar.zip"

# Stable ids from the kept R classes: "type/name = id" (style names with '.', ids in hex).
r_ids() {
    awk -v pkg="$app" '
        /static final class/ { for (i = 1; i < NF; i++) if ($i == "class") type = $(i + 1) }
        type != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *[0-9a-fA-Fx]+/) {
            split(substr($0, RSTART + 4, RLENGTH - 4), kv, / *= */)
            name = kv[1]; value = kv[2]
            if (type == "style") gsub(/_/, ".", name)
            if (value !~ /^0x/) value = sprintf("0x%08x", value)
            printf "%s:%s/%s = %s\n", pkg, type, name, tolower(value)
        }' "$@"
}
kept=("$base/src/main/java/com/norlara/bluedvconnect/R.java" "$base/src/main/java/androidx/cardview/R.java")
r_ids "${kept[@]}" | sort -u > "$work/stable-ids.txt"

IFS=: read -r -a main_aars < "$t/aars-main.txt" || true
IFS=: read -r -a all_aars < "$t/aars-all.txt" || true
overlays=()
packages=()
for aar in "${all_aars[@]}"; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/lib/$name
    unzip -q -o "$aar" -d "$dir"
    dest=$t/test-classes
    if [[ " ${main_aars[*]} " == *" $aar "* ]]; then
        dest=$t/classes
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            aapt2 compile --dir "$dir/res" -o "$work/$name.zip"
            overlays=(-R "$work/$name.zip" "${overlays[@]}")
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
done

aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
aapt2 link -o "$t/resources.apk" -I "$framework" -I "$work/lstar.apk" \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    "${overlays[@]}" -R "$work/app.zip" --stable-ids "$work/stable-ids.txt" \
    --java "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Every resource that the kept R classes name and the link made must have kept its id.
moved=$(r_ids "$gen/com/norlara/bluedvconnect/R.java" "$gen/androidx/cardview/R.java" \
    | awk 'NR == FNR { kept[$1] = $3; next } ($1 in kept) && kept[$1] != $3 { print $1, kept[$1], $3 }' \
        "$work/stable-ids.txt" -)
if [ -n "$moved" ]; then
    printf 'Resource ids differ from the kept R classes (name, kept, made):\n%s\n' "$moved" >&2
    exit 1
fi
rm "$gen/com/norlara/bluedvconnect/R.java" "$gen/androidx/cardview/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=$app
EOF
