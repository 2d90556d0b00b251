#!/bin/sh
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the support
# libraries' AARs that it copied to target/aar, adds their classes.jar to target/classes, and has
# Debian's aapt compile their res/ with the project's into R (for the project and for each library
# package) and a resource apk, which Robolectric reads through test_config.properties.
set -e
cd target
res=""
packages=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J generated-sources/r -F resources.ap_
