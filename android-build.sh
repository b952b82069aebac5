#!/usr/bin/env bash
# Called by the pom before compiling: unpacks the AARs that it copied to target/aar (classes into
# target/classes, the test AARs' into target/test-classes), then runs Debian's aapt over this app's
# res and theirs for R (this package's and each AAR's) and the resource apk that Robolectric loads.
set -e
target=$1 gen=$2
res=() pkgs=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar} out=classes
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  case $dir in */androidx.test.*) out=test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/$out" -x 'META-INF/*'; fi
  done
  if [ $out = classes ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/fillups.ap_"
