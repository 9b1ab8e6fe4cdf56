#!/bin/sh
set -e
cd "$(dirname "$0")"
T=target A=target/aar
[ -f $T/resources.ap_ ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer $T/resources.ap_)" ] && exit 0
mkdir -p $T/classes $T/r
for f in $A/*.aar; do unzip -qo $f classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d ${f%.aar} 2>/dev/null || true; done
for j in $A/*/classes.jar $A/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
rm -rf $A/*/res/*-v3[0-9]
cat $A/*/res/values/values.xml | sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\([<"]\\)|\2\\1|g#p' > $T/macros.sed
grep -rl '@macro/' $A/*/res | xargs -r sed -i -f $T/macros.sed
find $A/*/res -name '*.xml' | xargs sed -i -e '/<macro /d' -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e 's#"@id/#"@+id/#g' \
  -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#'
S= P=
for d in $A/*; do
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
P=$(echo $P | tr ' ' '\n' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$P" -J $T/r -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
