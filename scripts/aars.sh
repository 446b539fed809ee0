#!/bin/sh
# Unpacks the AARs that Maven copied into $1 (one folder per artifact), puts their classes into
# $2, and for the main build ($3 = main) patches their resources for Debian's aapt v1 and links
# the app's resources with them: R sources in target/generated-sources/r, target/resources.ap_.
set -e
aars=$1; classes=$2; mode=$3; base=$(pwd); target=$base/target
mkdir -p "$classes"
for a in "$aars"/*/*.aar; do
  [ -e "$a" ] || continue
  x=$(dirname "$a")/x
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && (cd "$x" && jar xf "$a")
  fi
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j" && rm -rf META-INF/*.SF META-INF/*.RSA META-INF/*.DSA)
  done
done
[ "$mode" = main ] || exit 0
# aapt v1 knows neither <id name="x"/> nor attrs redeclared with a format, nor forward "@id/".
find "$aars" -path '*/x/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find "$aars" \( -path '*/x/res/layout*' -o -path '*/x/res/xml*' \) -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
res=""; pkgs=""
for x in "$aars"/*/x; do
  [ -d "$x/res" ] && res="$res -S $x/res"
  if [ -s "$x/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --no-crunch --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res $assets --extra-packages "$pkgs" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
