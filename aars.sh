#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aars
# (and the test-only ones in target/test-aars), puts their classes on the class paths, and makes
# R and the resource table with Debian's aapt from the app's and the libraries' resources.
set -euo pipefail
T=target
JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aapt"
res=() pkgs=()
unpack() { # aar, classes folder
  local d="$T/unpacked/$(basename "$1" .aar)"
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && "$JAR" xf "$OLDPWD/$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && "$JAR" xf "$OLDPWD/$j")
  done
  if [ "$2" = "$T/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_"
