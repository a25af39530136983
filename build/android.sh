#!/usr/bin/env bash
# Run by Maven (exec, generate-sources; see BUILD-NOTES in the shared notes): unpacks the AARs'
# classes into target/classes (main) and target/test-classes (test), links the app's and the
# AARs' res/ with aapt into target/resources.ap_ plus the library R classes, and fails when the
# checked-in R.java's ids differ from aapt's (target/R.txt).
set -euo pipefail
shopt -s nullglob
t=target gen=target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen" $t/classes/META-INF $t/test-classes/META-INF $t/robolectric
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for f in $(tr ':' ' ' < $t/aar/$kind.txt); do
    n=$(basename "$f" .aar) d=$t/aar/$(basename "$f" .aar)
    rm -rf "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      rm -rf "$d/cls" && unzip -qo "$j" -d "$d/cls"
      # kotlin_module names clash between libraries (core_release...): keep each under its AAR's name
      for m in "$d"/cls/META-INF/*.kotlin_module; do mv "$m" "${m%/*}/${n}_${m##*/}"; done
      cp -r "$d/cls/." $out/
    done
    if [ -d "$d/res" ]; then
      # Debian's aapt 1 (framework API 29) knows no android:lStar and no <id name=.../> shorthand
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
# aapt's framework (API 29) knows neither dataExtractionRules nor the type remoteMessaging: the
# copy for aapt and Robolectric drops both; it adds createComposeRule's host (ui-test-manifest's)
sed -e 's/ *android:\(dataExtractionRules\|foregroundServiceType\)="[^"]*"//' -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > $t/robolectric/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/robolectric/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" --output-text-symbols $t -F $t/resources.ap_
rm "$gen/app/brivano/R.java"  # the checked-in R.java is the app's R class
awk '/class [a-z_]+ \{/ { k = $5 } /static int/ { sub(";", ""); print k, $4, $6 }' src/main/java/app/brivano/R.java | sort > $t/r-java.txt
awk '$1 == "int" { print $2, $3, $4 }' $t/R.txt | sort > $t/r-aapt.txt
bad=$(comm -23 $t/r-java.txt $t/r-aapt.txt)
[ -z "$bad" ] || { printf 'R.java differs from target/R.txt (type name id):\n%s\n' "$bad"; exit 1; }
