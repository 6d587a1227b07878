#!/bin/sh
# Appelé par exec-maven-plugin en generate-sources, après que maven-dependency-plugin a copié
# chaque dépendance AAR dans target/aar.
#  1. chaque AAR est dépaqueté ; son classes.jar (et libs/*.jar) va dans target/classes, qui est
#     sur le class path de javac et de surefire ;
#  2. aapt (v1, Debian) lie les ressources de l'appli et des bibliothèques contre le
#     framework-res d'Android 10 : R.java pour l'appli et chaque paquet de bibliothèque qui a des
#     ressources (--extra-packages), et target/resources.ap_ pour Robolectric.
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"
RES=""; PKGS=""
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  # Les AAR sont construits par aapt2 ; on réécrit ce qu'aapt v1 refuse : <id name=".."/> et
  # format="" sur un attribut android: redéclaré (values), et les références @id/ en avant
  # (layouts).
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
    -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' {} +
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" \
  -F "$T/resources.ap_"
