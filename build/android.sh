#!/usr/bin/env bash
# The Android part of the Maven build, run by exec-maven-plugin in generate-sources from the project root.
# Maven puts no AAR on a class path and compiles no Android resources, so this script
#  1. unzips each AAR (copied to target/aars by copy-dependencies) and its classes.jar and libs/*.jar
#     into target/classes, which kotlinc, javac and surefire all see;
#  2. builds target/android/resources.ap_ with Debian's aapt from src/main/res and every AAR's res
#     (Robolectric loads it: src/test/resources/com/android/tools/test_config.properties);
#  3. compiles the libraries' R classes into target/classes. The app's R is the checked-in R.java.
set -euo pipefail

framework=/usr/share/android-framework-res/framework-res.apk
work=target/android
# Up to date when nothing it reads changed since the last run (mvn clean removes all of target/).
if [ -f "$work/resources.ap_" ] && [ -d target/classes/androidx ] && [ -z "$(find build pom.xml \
    src/main/AndroidManifest.xml src/main/res target/aars -newer "$work/resources.ap_" -print -quit)" ]; then
  echo "Android classes and resources are up to date"
  exit 0
fi
rm -rf "$work"
mkdir -p "$work/gen" "$work/aar" target/classes

res_dirs=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
  dir="$work/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 reads no aapt2 <id name="x"/>, and API 29's framework has no android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework" \
  -F "$work/resources.ap_" -J "$work/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$work/gen/app/valbefen/music/R.java"
find "$work/gen" -name R.java -print0 | xargs -0 javac --release 17 -nowarn -d target/classes
