#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class paths, links the app's
# and the libraries' resources with aapt into R and the resource apk that Robolectric loads, and
# makes the backend replacement's key store and the trust store that the app's JVM uses.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=() packages=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case $aar in */main/*) classes=$t/classes ;; *) classes=$t/aars/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# the app keeps its own dc/gpstracker/Manifest.java
rm -f $t/generated-sources/r/dc/gpstracker/Manifest.java

if [ ! -f $t/backend/truststore.p12 ]; then
    hosts=$(awk '{ printf "%sdns:%s", (NR > 1 ? "," : ""), $2 }' stubs/backend/hosts)
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
        -ext "SAN=$hosts" -keystore $t/backend/backend.p12 -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias backend -keystore $t/backend/backend.p12 -storepass changeit -file $t/backend/backend.cer
    keytool -importcert -noprompt -alias backend -file $t/backend/backend.cer \
        -keystore $t/backend/truststore.p12 -storetype PKCS12 -storepass changeit
fi
