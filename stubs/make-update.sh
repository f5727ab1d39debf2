#!/usr/bin/env bash
# Part of the own-server stand-in: publishes a preview update into the server's folder the way the
# real mirror does: a signed APK of ru.teldanor.player.preview, version 1.0.N-preview (code 1000+N),
# over 1 MiB, and the mirror's manifest TELDANOR-PLAYER-native-version.json naming its url, sha256
# and signer. The signing key is made once per folder; update-cert.der is its certificate.
# Usage: make-update.sh FOLDER N
set -euo pipefail
DIR=$1; N=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
WORK=$(mktemp -d); trap 'rm -rf "$WORK"' EXIT
if [ ! -f "$DIR/update-key.p12" ]; then
  keytool -genkeypair -keystore "$DIR/update-key.p12" -storetype PKCS12 -storepass updatekey \
    -alias update -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Music App Preview" >/dev/null 2>&1
  keytool -exportcert -keystore "$DIR/update-key.p12" -storepass updatekey -alias update -file "$DIR/update-cert.der" >/dev/null 2>&1
fi
cat > "$WORK/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.teldanor.player.preview"
    android:versionCode="$((1000 + N))" android:versionName="1.0.$N-preview">
    <uses-sdk android:minSdkVersion="24" />
</manifest>
XML
mkdir -p "$WORK/assets"; head -c 1200000 /dev/urandom > "$WORK/assets/payload.bin"
aapt package -f -0 bin -M "$WORK/AndroidManifest.xml" -I "$FRAMEWORK" -A "$WORK/assets" -F "$WORK/unsigned.apk"
APK="$DIR/TELDANOR-PLAYER-Preview-1.0.$N.apk"
apksigner sign --ks "$DIR/update-key.p12" --ks-pass pass:updatekey --v1-signing-enabled true --v4-signing-enabled false --out "$APK" "$WORK/unsigned.apk"
SHA=$(sha256sum "$APK" | cut -d' ' -f1)
SIGNER=$(sha256sum "$DIR/update-cert.der" | cut -d' ' -f1)
cat > "$DIR/TELDANOR-PLAYER-native-version.json" <<JSON
{"version":"1.0.$N-preview","version_code":$((1000 + N)),"url":"https://updates.example/apk/TELDANOR-PLAYER-Preview-1.0.$N.apk","sha256":"$SHA","signer_sha256":"$SIGNER"}
JSON
