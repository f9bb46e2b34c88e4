#!/usr/bin/env bash
# Maven cannot put an Android library (AAR) on javac's classpath: this unpacks each AAR that
# maven-dependency-plugin copied into target/aars (classes.jar and libs/*.jar into target/classes;
# test-only ones into target/test-libs, which surefire adds to the classpath), then runs Debian's
# aapt once over the app's resources and every library's, which writes R for the app and for each
# library and the compiled target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t="${1:-target}"
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-libs" "$t/generated-sources/aapt"
skip=('META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA')
res=(); pkgs=()
unpack() { # $1: the aar, $2: where its classes go
  local d="$t/aar-x/$(basename "$1" .aar)"
  mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2" -x "${skip[@]}" 2>/dev/null || [ $? -eq 11 ]
  done
  if [ "$2" = "$t/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    case "$d" in *material*) res=(-S "$d/res" "${res[@]}") ;; *) res+=(-S "$d/res") ;; esac
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  return 0
}
for a in "$t"/aars/main/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" "$t/test-libs"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
