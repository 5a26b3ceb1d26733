#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar (classes into target/classes) and compiles
# src/main/res with their resources through aapt into R.java and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar-unpacked
rm -rf "$out" && mkdir -p "$out" target/classes target/generated-sources/r
res_args=() packages=()
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$extra"
