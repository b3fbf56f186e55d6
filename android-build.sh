#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that Maven copied to TARGET/aar, puts their
# classes in the main (and, for androidx.test, the test) class folder, and links the app's
# resources with those of the AARs into TARGET/sms.ap_ and R.java, as the Android build would.
set -euo pipefail
target=$1 framework=$2
aar=$target/aar
cd "$(dirname "$0")"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for f in $(find "$aar" -name '*.aar'); do
  d=${f%.aar}
  [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && jar xf "$f"); }
  case "$f" in */androidx/test/*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
done
res() { echo "-S $(dirname "$(find "$aar" -path "*/$1-*/res/values" | head -1)")"; }
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res \
  $(res appcompat-v7) $(res coordinatorlayout) $(res support-compat) $(res support-media-compat) \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.fragment:android.support.coreui:android.support.graphics.drawable \
  -I "$framework" -F "$target/sms.ap_"
