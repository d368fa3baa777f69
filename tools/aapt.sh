#!/bin/bash
# Called by exec-maven-plugin in generate-sources:  aapt.sh BASEDIR APP_PACKAGE
# Inputs : target/aar-files/main/*.aar  (AARs of the compile+runtime scopes, copied by maven-dependency-plugin)
#          target/aar-files/all/*.aar   (the same plus test-scope AARs, e.g. androidx.test:monitor from Robolectric)
# Outputs: target/classes/**            classes of the main AARs (so kotlinc, javac and surefire see them)
#          target/test-classes/**       classes of the test-only AARs
#          target/generated-sources/r/       R.java of the app package
#          target/generated-sources/r-libs/  R.java of every library package whose R is referenced (compiled here)
#          target/resources.ap_         resource APK (compiled resources + manifest) for Robolectric
#          target/test-classes/com/android/tools/test_config.properties  (tells Robolectric where they are)
set -euo pipefail
B="$1"; PKG="$2"; T="$B/target"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }
unz() { # unz ARCHIVE DEST [entries...] ; exit code 11 = none of the named entries exists
  unzip -q -o "$1" "${@:3}" -d "$2" 2>/dev/null || [ $? -eq 11 ]
}
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
# up to date? (nothing newer than the last resource APK among the inputs)
if [ -f "$T/resources.ap_" ] && [ -f "$T/test-classes/com/android/tools/test_config.properties" ] && [ -f "$T/classes/.aar-stamp" ] \
   && [ -z "$(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" "$T/aar-files" "$B/tools" "$B/pom.xml" $( [ -d "$B/src/main/assets" ] && echo "$B/src/main/assets" ) -newer "$T/resources.ap_" -print -quit)" ]; then
  echo "aapt: up to date"; exit 0
fi
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/generated-sources/r-libs" "$T/generated-sources/r-all"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/generated-sources/r-libs" "$T/generated-sources/r-all"
for f in "$T"/aar-files/all/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  unz "$f" "$d" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt
  if [ -f "$T/aar-files/main/$n.aar" ]; then out="$T/classes"; else out="$T/test-classes"; touch "$d/.test-only"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$out" -x 'META-INF/MANIFEST.MF'; done
done
# packages whose R class is referenced by some library class or by the app's own sources
refd=$( { for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do [ -f "$j" ] && unzip -p "$j" '*.class' 2>/dev/null; done \
          | grep -a -o -E '[A-Za-z0-9_/]+/R\$[a-z]+' | sed 's#/R\$.*##' | tr / . ;
        grep -rhoE '[a-z][A-Za-z0-9_.]*\.R\b' "$B/src" 2>/dev/null | sed 's#\.R$##' ; } | sort -u || true)
resargs=(); pkgs=()
for d in "$T"/aar/*/; do
  n=$(basename "$d"); [ -f "$d/.test-only" ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$n"; bash "$B/tools/fixres.sh" "$T/aar-res/$n"; resargs+=(-S "$T/aar-res/$n")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$p" ] && [ "$p" != "$PKG" ] && grep -qxF "$p" <<<"$refd"; then pkgs+=("$p"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
ASSETS="$B/src/main/assets"; [ -d "$ASSETS" ] || { ASSETS="$T/empty-assets"; mkdir -p "$ASSETS"; }
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${resargs[@]}" -A "$ASSETS" \
  -I "$FW" --extra-packages "$extra" \
  -J "$T/generated-sources/r-all" -F "$T/resources.ap_"
# app R -> generated-sources/r (a Maven source root: kotlinc + javac); library R classes -> generated-sources/r-libs
pdir=$(echo "$PKG" | tr . /)
mkdir -p "$T/generated-sources/r/$pdir"; mv "$T/generated-sources/r-all/$pdir/R.java" "$T/generated-sources/r/$pdir/"
cat > "$T/generated-sources/r/$pdir/BuildConfig.java" <<J
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$PKG";
}
J
cp -r "$T/generated-sources/r-all/." "$T/generated-sources/r-libs/"; rm -rf "$T/generated-sources/r-all"
# compile the (big, dependency-free) library R classes once here, straight into target/classes,
# so that kapt, kotlinc and the Maven javac runs never see them
JAVAC=javac; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javac" ] && JAVAC="$JAVA_HOME/bin/javac"
find "$T/generated-sources/r-libs" -name R.java > "$T/r-libs.list"
if [ -s "$T/r-libs.list" ]; then
  "$JAVAC" -nowarn -Xlint:-options -encoding UTF-8 --release 8 -d "$T/classes" @"$T/r-libs.list" \
    || { echo "javac of library R classes failed" >&2; exit 1; }
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
P
touch "$T/classes/.aar-stamp"
echo "aapt: R classes for $PKG and $(echo "$extra" | tr ':' '\n' | wc -l) library packages; $(ls "$T"/aar-files/all/*.aar | wc -l) AARs"
