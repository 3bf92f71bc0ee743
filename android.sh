#!/usr/bin/env bash
# Android glue for the Maven build (needs: mvn, unzip, aapt + android-framework-res from apt).
#   bash android.sh [mvn args]   seed, then mvn (default args: -B test)   <- the one command
#   bash android.sh seed         only step 1
#   bash android.sh prep         step 2; pom.xml runs it (generate-sources)
set -euo pipefail
cd "$(dirname "$0")"
REPO="${MAVEN_REPO:-$HOME/.m2/repository}"
T=target/android
MVN="mvn -B -q -Dmaven.repo.local=$REPO"

# Step 1, before Maven resolves anything: many POMs (androidx, coil) name an AAR without
# <type>aar</type>, so Maven asks for a .jar that no repository has. For each such node of
# the dependency graph, fetch the .aar and put its classes.jar beside it in the local
# repository as the missing .jar. dependency:tree only collects, so it works before this.
seed() {
  mkdir -p "$T"
  $MVN dependency:tree -DoutputFile="$T/tree.txt"
  local need=() g a v d pom
  while read -r g a v; do
    d="$REPO/${g//.//}/$a/$v"; pom="$d/$a-$v.pom"
    [ -f "$d/$a-$v.jar" ] && continue
    grep -q '<packaging>aar</packaging>' "$pom" || continue
    grep -q "<artifactId>$a-android</artifactId>" "$pom" && continue  # KMP root name: has a real jar
    need+=("$g:$a:$v")
  done < <(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[^: ]+:' "$T/tree.txt" | awk -F: '{print $1, $2, $4}' | sort -u)
  [ ${#need[@]} -eq 0 ] && return 0
  echo "android.sh: ${#need[@]} AARs named without <type>aar</type>: installing their classes.jar as jar"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aar-fetch</artifactId><version>0</version><dependencies>'
    for c in "${need[@]}"; do IFS=: read -r g a v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > "$T/fetch-pom.xml"
  $MVN -f "$T/fetch-pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve
  for c in "${need[@]}"; do IFS=: read -r g a v <<<"$c"; d="$REPO/${g//.//}/$a/$v"
    if unzip -l "$d/$a-$v.aar" classes.jar >/dev/null 2>&1; then unzip -p "$d/$a-$v.aar" classes.jar > "$d/$a-$v.jar.part"
    else printf 'PK\x05\x06%018d' 0 | tr 0 '\000' > "$d/$a-$v.jar.part"; fi   # no classes: empty zip
    mv "$d/$a-$v.jar.part" "$d/$a-$v.jar"
  done
}

# Step 2, inside the build: $T/deps.txt comes from dependency:list. Unpack every AAR; the
# classes of those resolved as type aar (not on Maven's class path) go to target/classes or
# target/test-classes. Then aapt makes R.java for the app and, with --extra-packages, for
# every library package (classes.jar holds no R), plus the resources apk for Robolectric.
prep() {
  : "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
  command -v "$AAPT" >/dev/null || { echo "android.sh: no $AAPT; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  rm -rf target/build-src; cp -r src/main/java target/build-src
  for f in ${EXCLUDED_SOURCES:-}; do rm -f "target/build-src/$f"; done
  rm -rf "$T/aar" target/generated-sources/aapt; mkdir -p "$T/aar" target/generated-sources/aapt target/classes target/test-classes
  local res=() pkgs=() seen=" " g a type v scope path aar dir dest pkg
  while IFS=: read -r g a type v scope path; do
    path="${path%% *}"
    case "$type" in
      aar) aar="$path" ;;
      jar) aar="${path%.jar}.aar"; [ -f "$aar" ] || continue ;;   # a seeded AAR (step 1)
      *) continue ;;
    esac
    [[ "$seen" == *" $g:$a "* ]] && continue; seen+="$g:$a "
    dir="$T/aar/$g/$a"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    if [ "$type" = aar ]; then
      dest=target/classes; [ "$scope" = test ] && dest=target/test-classes
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    fi
    if [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      # aapt v1 knows no <id name=".."/> shorthand, and framework-res (API 29) has no android:lStar
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  done < <(sed -n 's/^ *\([^ :]*:[^ :]*:\(aar\|jar\):.*\)$/\1/p' "$T/deps.txt")

  # manifest for Robolectric = app manifest + what ui-test-manifest merges in (ComponentActivity)
  sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
    src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
  "$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
    -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$FRAMEWORK_RES" \
    -J target/generated-sources/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$T/resources.ap_"

  mkdir -p target/test-classes/com/android/tools
  cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalvatro.btv11
EOF
  echo "android.sh: ${#pkgs[@]} AARs, R classes for $(( ${#pkgs[@]} + 1 )) packages"
}

case "${1:-}" in
  seed) seed ;;
  prep) prep ;;
  *) seed; exec mvn -B -Dmaven.repo.local="$REPO" "${@:-test}" ;;
esac
