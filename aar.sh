# Puts each given AAR's classes in target/classes; aapt builds R and the resource apk.
set -e
t=target/aar; rm -rf $t; mkdir -p $t/gen target/classes
res= pkgs=
for a in "$@"; do
  d=$t/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res="$res -S $d/res" && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -J $t/gen -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/bleproofcentral.apk
javac -d target/classes $(find $t/gen -name R.java)
