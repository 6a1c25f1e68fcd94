#!/usr/bin/env bash
# Run by Maven before compiling (see pom.xml). Maven puts no AAR on a class path, so this
# unpacks each AAR's classes.jar into target/classes, writes each library's R class from its
# R.txt (distinct 0x7f ids, one per type and name), packages the app's resources with Debian's
# aapt, and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-work
rdir=$target/generated-sources/library-r
rm -rf "$work" "$rdir"
mkdir -p "$work" "$rdir" "$target/classes" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d "$work/$name"
    unzip -qo "$work/$name/classes.jar" -d "$target/classes"
    package=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
    unzip -p "$aar" R.txt > "$work/$package.txt" 2>/dev/null || true
done
awk -v out="$rdir" '
FNR == 1 { package = FILENAME; sub(/.*\//, "", package); sub(/\.txt$/, "", package) }
NF < 4 { next }
{
    type = $2; name = $3
    if (type == "styleable" && $1 == "int[]") {
        value = $0; sub(/^[^{]*/, "", value); line = "int[] " name " = " value ";"
    } else if (type == "styleable") {
        line = "int " name " = " $4 ";"
    } else {
        key = type "/" name
        if (!(key in ids)) {
            if (!(type in typeIds)) typeIds[type] = 64 + length(typeIds)
            ids[key] = sprintf("0x7f%02x%04x", typeIds[type], ++entries[type])
        }
        line = "int " name " = " ids[key] ";"
    }
    if (!((package, type) in body)) types[package] = types[package] " " type
    body[package, type] = body[package, type] "        public static " line "\n"
}
END {
    for (package in types) {
        dir = package; gsub(/\./, "/", dir); dir = out "/" dir
        system("mkdir -p \"" dir "\"")
        file = dir "/R.java"
        print "package " package ";\n\npublic final class R {" > file
        n = split(substr(types[package], 2), list, " ")
        for (i = 1; i <= n; i++)
            printf "    public static final class %s {\n%s    }\n", list[i], body[package, list[i]] > file
        print "}" > file
        close(file)
    }
}' "$work"/*.txt
aapt package -f -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ro.renvarex.qrsend
PROPERTIES
