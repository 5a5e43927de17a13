#!/usr/bin/env bash
# Makes what the servers' stand-ins need in target/stubs: a hosts file that points the app's
# server names at this machine, a TLS key and certificate for those names with a trust store
# holding the certificate, and the release file the update stand-in serves (this app at
# version 2, packed by aapt and signed with the stand-in's release key, which Phone installs the
# app with).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
[ -f "$out/trust.p12" ] && [ -f "$out/arnab-2.apk" ] && [ -f "$out/release.crt" ] && exit 0
echo "127.0.0.1 acmesoft.example reports.example updates.example" > "$out/hosts"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt" "$out/release.p12" "$out/release.crt"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=reports.example" \
  -ext "SAN=dns:acmesoft.example,dns:reports.example,dns:updates.example" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stubs -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file "$out/server.crt" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
cat > "$out/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.example.exchangeautomation" android:versionCode="2" android:versionName="2.0">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="29" />
    <application android:label="Arnab" />
</manifest>
XML
aapt package -f -M "$out/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$out/arnab-2.apk"
keytool -genkeypair -alias release -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Arnab release stand-in" \
  -keystore "$out/release.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias release -keystore "$out/release.p12" -storepass changeit -file "$out/release.crt" >/dev/null 2>&1
apksigner sign --v4-signing-enabled false --ks "$out/release.p12" --ks-pass pass:changeit --ks-key-alias release "$out/arnab-2.apk"
