#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR dependency to target/aar/<scope>/. It
#  1. unpacks each AAR and unzips its classes.jar (and libs/*.jar) into target/classes
#     (compile scope) or target/test-classes (test scope: androidx.test:monitor, ...);
#  2. runs aapt once: R.java for the app and for each library package that has resources
#     (their code reads R fields of their own package), and the resources apk;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
base=$1 target=$2
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
  echo "build.sh: first run: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1"; }

res=(-S "$base/src/main/res") packages=()
for scope in compile test; do
  if [ "$scope" = compile ]; then classes=$target/classes; else classes=$target/test-classes; fi
  mkdir -p "$classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$scope" = compile ]; then
      if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
      if [ -s "$dir/R.txt" ]; then packages+=("$(package_of "$dir/AndroidManifest.xml")"); fi
    fi
  done
done

assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
echo "build.sh: $((${#res[@]} / 2)) res folders; R.java for $(package_of "$manifest") and $extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$(package_of "$manifest")
PROPS
