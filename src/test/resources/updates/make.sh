#!/bin/sh
# Makes the two update APKs the update test serves: the app's package at version 999, one signed with key
# "same" (the test gives the installed app that signer) and one with key "other". Needs Debian's aapt and
# android-framework-res, and the JDK's keytool and jarsigner. Run: sh make.sh (writes same.apk, other.apk here).
set -e
cd "$(dirname "$0")"
work=$(mktemp -d)
cat > "$work/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.zenberex.shell"
    android:versionCode="999" android:versionName="9.9.9">
  <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35"/>
  <application android:label="Security"/>
</manifest>
XML
for key in same other; do
  keytool -genkeypair -keystore "$work/$key.jks" -storepass secret -keypass secret -alias "$key" -keyalg EC \
    -groupname secp256r1 -dname "CN=$key" -validity 10000 >/dev/null 2>&1
  aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$key.apk"
  jarsigner -keystore "$work/$key.jks" -storepass secret "$key.apk" "$key" >/dev/null
done
rm -rf "$work"
