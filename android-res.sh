#!/usr/bin/env bash
# Run by the pom (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR of the build into target/aar-files. Makes what javac, kotlinc and Robolectric need:
#   target/classes       <- classes.jar (+ libs/*.jar) of every AAR, and the library R classes
#   target/resources.ap_ <- aapt v1: app res + every AAR's res, ids pinned by res/values/public.xml
#   target/test-classes/com/android/tools/test_config.properties  <- read by Robolectric
# Usage: android-res.sh BASEDIR BUILDDIR R_PACKAGE   (the manifest's package is the applicationId)
set -euo pipefail
B=$1 T=$2 RPKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }

rm -rf "$T/aar" "$T/gen-r"
mkdir -p "$T/aar" "$T/gen-r" "$T/classes" "$T/test-classes/com/android/tools" "$T/tmp"
S=() P=()
for f in "$T"/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  # a library whose R.txt lists symbols needs its own R class, unless src/main/java commits one
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -e "$B/src/main/java/${pkg//.//}/R.java" ] || P+=("$pkg")
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"

# aapt v1 knows <item type="id" name=".."/>, not the short form <id name=".."/> of newer AARs
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$T"/aar/*/res/values*/*.xml
# androidx.core declares <attr name="android:lStar"/> (API 31), unknown to API-29 framework-res
sed -i '/<attr name="android:lStar"\/>/d' "$T"/aar/androidx.core.core/res/values/values.xml

aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" \
  -I "$FRAMEWORK" --custom-package "$RPKG" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/gen-r" -F "$T/resources.ap_"
# aapt v1 needs attr as type 1; the committed R classes give it 0x7f04 and anim 0x7f01
python3 "$B/android-res-types.py" "$T/resources.ap_" "$T/gen-r"

rm "$T/gen-r/${RPKG//.//}/R.java"   # the committed src/main/java R.java is the one compiled
# ...and androidx.core's code still reads R.styleable.ColorStateListItem_android_lStar:
# give it back as an alias of ColorStateListItem_lStar (what pre-31 devices use anyway)
sed -i 's/\(public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' \
  "$T/gen-r/androidx/core/R.java"
grep -q ColorStateListItem_android_lStar "$T/gen-r/androidx/core/R.java" || { echo "android-res.sh: lStar alias not added" >&2; exit 1; }
"$JAVAC" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen-r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=$RPKG
PROPS
