#!/bin/bash
# Turns the AARs that maven-dependency-plugin copied to target/androidx/{main,test} into
#   - classes on the class path (classes.jar unpacked into target/classes or target/test-classes),
#   - one resource table target/resources.ap_ (aapt v1, linked against API-29 framework-res),
#   - non-final R classes for every AAR package (same ids as the table), compiled into target/classes,
#   - target/test-classes/com/android/tools/test_config.properties for Robolectric's binary resource mode.
# It also checks that the checked-in src/main/java/.../R.java matches the ids aapt assigned.
set -euo pipefail
cd "$(dirname "$0")"
APP_PKG=com.quavelia.maps
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T"/androidx/$scope/*; do
    name=$(basename "$f"); name=${name%.*}
    case "$f" in
      *.jar) unzip -qo "$f" -d "$out" ;;
      *.aar)
        d=$T/aar/$name
        unzip -qo "$f" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
          res_args+=(-S "$d/res"); pkgs+=("$pkg")
        fi ;;
    esac
  done
  rm -f "$out/module-info.class" "$out/META-INF/MANIFEST.MF"
done

# aapt v1 predates the <id name=".."/> shorthand that newer AARs use
grep -rlZ '<id name=' "$T/aar" --include='*.xml' | xargs -0 -r sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g'
# aapt v1 + API-29 framework-res know no android:lStar (API 31): drop it from the copied library resources
grep -rlZ 'android:lStar' "$T/aar" --include='*.xml' | xargs -0 -r sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g'

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# the app's R is checked in (src/main/java); aapt's copy is only used to verify the fixed ids
GEN_R=$T/gen/${APP_PKG//.//}/R.java
ids() { awk '/ class [A-Za-z_]+/{for(i=1;i<NF;i++) if($i=="class"){c=$(i+1); sub(/\{.*/,"",c)}} match($0,/int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/){s=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",s); print c"."s}' "$1" | sort; }
missing=$(comm -23 <(ids src/main/java/${APP_PKG//.//}/R.java) <(ids "$GEN_R"))
if [ -n "$missing" ]; then echo "R.java ids differ from aapt's table (add them to res/values/public.xml):"; echo "$missing"; exit 1; fi
rm "$GEN_R"

javac -nowarn --release 8 -d "$T/classes" $(find "$T/gen" -name R.java) 2>&1 | grep -v 'warning: \[options\]' || true

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: ${#pkgs[@]} library R classes, resource table $T/resources.ap_"
