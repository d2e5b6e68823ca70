#!/bin/bash
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR of the dependency graph to target/aar. Needs: aapt android-framework-res unzip (Debian).
#  1. unpacks each AAR; its classes.jar (+ libs/*.jar) go into target/classes, which is on the
#     compile and test class paths;
#  2. makes the aapt2-era library resources acceptable to aapt v1;
#  3. compiles app + library resources into target/app-res.apk (read by Robolectric), with the
#     ids written in the hand-written R.java files pinned through a generated public.xml;
#  4. compiles the R classes of the library packages (not the app's nor androidx.recyclerview's,
#     which are hand-written sources) into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target; X=$T/aar-x; G=$T/aar-gen
aapt_() { aapt "$@" 2>&1 | { grep -v '^ResourceType W\|Package not found for resource #010' || true; }; }  # keeps aapt's status
IN="$0 $T/aar src/main/AndroidManifest.xml src/main/res src/main/android-stub src/main/java/com/quabeto/walkietalkie/R.java src/main/java/androidx/recyclerview/R.java"
[ -f $T/app-res.apk ] && [ -z "$(find $IN -newer $T/app-res.apk | head -1)" ] && exit 0   # up to date
rm -rf $X $G $T/app-res.apk && mkdir -p $X $G/r $G/pub/values $T/classes
for a in $T/aar/*.aar; do
  d=$X/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
done
V=$(ls $X/*/res/values/values.xml)
sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\([<"]\\)|\2\\1|g#p' $V > $G/macros.sed
grep -rl '@macro/' $X/*/res | xargs -r sed -i -f $G/macros.sed                  # inline <macro>s
sed -i -e '/<macro /d' -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' $V
sed -i 's#"@id/#"@+id/#g' $X/*/res/layout*/*.xml                               # forward id refs
echo '<manifest package="android"/>' > $G/AndroidManifest.xml                  # API 30+ framework ids
aapt_ package -f -x -M $G/AndroidManifest.xml -S src/main/android-stub -F $G/android-stub.apk
# API 29's attr foregroundServiceType has no "microphone" flag (API 30), and the first -I's definition
# wins, so aapt gets a copy without it; Robolectric reads the manifest itself (test_config.properties).
mkdir -p $G/m && sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > $G/m/AndroidManifest.xml
FW="-I /usr/share/android-framework-res/framework-res.apk -I $G/android-stub.apk"
RES="-S src/main/res $(printf -- '-S %s ' $X/*/res)"
aapt_ package -f --auto-add-overlay -M $G/m/AndroidManifest.xml $RES $FW -J $G --output-text-symbols $G
# Pin the ids written in the hand-written R.java files. aapt v1 aborts ("First type is not attr!")
# unless type 0x01 is attr or empty, so every other type (listed in R.txt) is pinned too. Pinned
# ids are also declared as <item type="id">: aapt v1 creates @+id ids only after it assigns ids.
{ echo '<resources>'; awk 'function pin(t, n, id) { printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, id
    if (t == "id") printf "<item type=\"id\" name=\"%s\"/>\n", n }
  BEGIN { used[1] = 1 }  FNR == 1 { txt = FILENAME ~ /R[.]txt$/ }
  !txt && /class [a-z]+ *\{/ { for (i = 1; i < NF; i++) if ($i == "class") t = $(i + 1) }
  !txt && t != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *[0-9]+/) {
    split(substr($0, RSTART + 4, RLENGTH - 4), kv, / *= */); n = kv[1]; if (t == "style") gsub("_", ".", n)
    pin(t, n, kv[2]); used[int(kv[2] / 65536) % 256] = 1; typed[t] = 1 }
  txt && $2 != "styleable" && !($2 in typed) { typed[$2] = 1; while ((++free) in used); pin($2, $3, 2130706432 + free * 65536) }' \
  src/main/java/com/quabeto/walkietalkie/R.java src/main/java/androidx/recyclerview/R.java $G/R.txt; echo '</resources>'; } > $G/pub/values/public.xml
PKGS=$(for d in $X/*; do [ ! -s $d/R.txt ] || sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | grep -vx androidx.recyclerview | paste -sd:)
aapt_ package -f -m --auto-add-overlay -M $G/m/AndroidManifest.xml -S $G/pub $RES $FW \
    -J $G/r --custom-package androidx.appcompat --extra-packages $PKGS -F $T/app-res.apk
javac -nowarn -d $T/classes $(find $G/r -name R.java)
