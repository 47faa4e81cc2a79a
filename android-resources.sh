#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the classes of the AARs that Maven copied
# into target/aar-files on the class path (target/classes), then runs Debian's aapt over the app's
# and the libraries' resources, giving the libraries' R classes and target/resources.apk.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/generated-sources/aapt
packages=()
res=()
for aar in $(find $T/aar-files -name '*.aar' | sort); do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    # aapt v1 knows no android:lStar (API 31) and no <id name=.../> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<attr name="android:lStar"\s*/>##' -e 's#android:lStar="[^"]*"##' \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
rm -f $T/classes/META-INF/MANIFEST.MF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $FRAMEWORK --custom-package dev.qualatia.companion.app \
  --extra-packages "$extra" -J $T/generated-sources/aapt -F $T/resources.apk
# The first commit's R.java is the one compiled; aapt's must give every field the same id.
generated=$T/generated-sources/aapt/dev/qualatia/companion/app/R.java
mv $generated $T/aapt-R.java
src=src/main/java/dev/qualatia/companion/app/R.java
awk '/class [a-z]+ /{t=$5} /static int [A-Za-z_0-9]+ *=/{sub(";","",$NF); print t, $4, sprintf("0x%08x", $NF)}' $src |
  while read -r type name id; do
    grep -q "static final int $name=$id;" $T/aapt-R.java ||
      { echo "R.java: $type.$name is not $id in aapt's R (res/values/public.xml)" >&2; exit 1; }
  done
