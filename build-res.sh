#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and puts their classes on the main class path
# (androidx.test ones on the test class path); runs aapt over the project's, the AARs' and the
# stand-ins' resources: R classes into $1, resources into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar/unpacked
rm -rf "$out" "$1"
mkdir -p "$out" "$1" target/classes target/test-classes
res=() pkgs=(android.support.v7.mediarouter)
for aar in target/aar/*.aar; do
  dir=$out/$(basename "$aar" .aar) test=$([[ $aar == */androidx.test* ]] && echo test- || true)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "target/${test}classes"
  if [ -d "$dir/res" ] && [ -z "$test" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# aapt 1 refuses a second full definition of an enum attr that support-compat defines too.
perl -0pi -e 's{<attr (?:format="\w+" )?name="(font\w+)">.*?</attr>}{<attr name="$1"/>}sg' "$out"/androidx.core.core-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -S stubs/res \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$1" -F target/resources.ap_
