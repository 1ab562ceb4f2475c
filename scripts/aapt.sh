#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, where javac, kotlinc and
# the tests find them; aapt compiles their resources with the SDK's into R classes for every package the code
# imports, and into the resource APK (with the host's assets) that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
# One R class per SDK module; all of them come from src/main/res.
pkgs="com.ixriza.sdk.core:com.ixriza.sdk.report.base:com.ixriza.sdk.user.base:com.ixriza.sdk.user.google:com.ixriza.sdk.social:com.ixriza.chat:com.ixriza.chat.core:com.ixriza.chat.res.common"
res=(-S src/main/res) assets=()
[ -d target/assets ] && assets=(-A target/assets)
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$a")" classes.jar AndroidManifest.xml res 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    # aapt reads the older resource syntax: <item type="id">, and no format on attributes of the android package
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g; s/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --non-constant-id -J target/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F target/resources.ap_
