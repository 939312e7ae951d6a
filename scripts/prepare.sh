#!/usr/bin/env bash
# Unzips the AARs (classes onto the class path, res into aapt) and makes the binary resources and every R with aapt.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res) packages=com.valdazo
for kind in main test; do
  [ "$kind" = main ] && out=$t/classes || out=$t/test-classes
  for aar in $t/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x "META-INF/*" || [ $? = 11 ]
    for jar in "$d"/libs/*.jar; do [ -e "$jar" ] && { unzip -qo "$jar" -d "$out" -x "META-INF/*" || [ $? = 11 ]; }; done
    [ "$kind" = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J $t/generated-sources/r -F $t/resources.ap_
# The stub server's TLS key for 127.0.0.1, and a trust store holding its certificate for the test JVM.
if [ ! -f $t/stub-server.p12 ]; then
  keytool -genkeypair -keystore $t/stub-server.p12 -storepass stubserver -alias stub -keyalg RSA -validity 3650 \
    -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -noprompt >/dev/null
  keytool -exportcert -keystore $t/stub-server.p12 -storepass stubserver -alias stub -file $t/stub-server.cer
  keytool -importcert -keystore $t/stub-trust.p12 -storepass stubserver -alias stub -file $t/stub-server.cer -noprompt
fi
