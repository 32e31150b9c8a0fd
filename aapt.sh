#!/usr/bin/env bash
# Unpacks the .aar files copied by maven-dependency-plugin (target/aar-files/<scope>/*.aar),
# puts their classes.jar (+ libs/*.jar) on the classpath by extracting them into
# target/classes (compile/runtime scope) or target/test-classes (test scope),
# then runs Debian's aapt once to produce R.java for our package and for every aar
# package that has an R.txt, plus the resource apk that Robolectric loads.
set -euo pipefail
BASE=${1:-$(pwd)}
T="$BASE/target"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
GEN="$T/generated-sources/r"
APK="$T/plot-res.apk"

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

res_args=()
pkgs=()
for scope in compile runtime test; do
  src="$T/aar-files/$scope"
  [ -d "$src" ] || continue
  case $scope in test) cls="$T/test-classes" ;; *) cls="$T/classes" ;; esac
  mkdir -p "$cls"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar/$scope/$name"
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$cls" && jar xf "$j")
      done
      rm -f "$cls/META-INF/MANIFEST.MF"
      # aapt2-era aars declare ids as <id name="x"/>, which aapt (v1) rejects
      # ("Found tag id where item is expected"): rewrite to <item type="id" name="x"/>
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
      touch "$dir/.unpacked"
    fi
    # test-scope aars (androidx.test, work-testing) carry no resources their code uses:
    # keep them out of the resource table and out of the generated (main) R classes
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
      p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done

rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FW" \
  -J "$GEN" \
  --extra-packages "$extra" \
  $( [ -d "$T/test-assets" ] && echo -A "$T/test-assets" ) \
  -F "$APK"
