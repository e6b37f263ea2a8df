#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (their classes into target/classes, their res
# for aapt), then has Debian's aapt build the resource apk and the R classes.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --ignore-scripts --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/aar-unpacked
mkdir -p "$out" target/classes target/generated-sources/r
# Packages whose R.java is hand-written in src/main/java: aapt must not generate them.
own=" com.zaldeno.quanorex androidx.coordinatorlayout androidx.recyclerview androidx.lifecycle.runtime com.android.billingclient "
packages=com.getcapacitor.android
res=(-S src/main/res -S "$cap/res")
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'; done
    # aapt v1 does not read <id name="..."/>.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    case "$own" in *" $pkg "*) ;; *) packages="$packages:$pkg" ;; esac
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
  --custom-package io.fenteno --extra-packages "$packages" \
  -J target/generated-sources/r -F target/resources.ap_
