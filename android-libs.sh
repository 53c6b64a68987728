#!/usr/bin/env bash
# Run by Maven in the initialize phase: fetches the androidx libraries (AARs that Maven can't put on
# a class path), unpacks their classes into target/classes, and makes the R classes with aapt.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/r" "$t/aar"
c=1.7.6 l=2.8.3
libs="androidx.compose.runtime:runtime-android:$c androidx.compose.runtime:runtime-saveable-android:$c
androidx.compose.ui:ui-android:$c androidx.compose.ui:ui-geometry-android:$c androidx.compose.ui:ui-graphics-android:$c
androidx.compose.ui:ui-text-android:$c androidx.compose.ui:ui-unit-android:$c androidx.compose.ui:ui-util-android:$c
androidx.compose.ui:ui-test-android:$c androidx.compose.ui:ui-test-junit4-android:$c
androidx.compose.foundation:foundation-android:$c androidx.compose.foundation:foundation-layout-android:$c
androidx.compose.animation:animation-android:$c androidx.compose.animation:animation-core-android:$c
androidx.compose.material:material-android:$c androidx.compose.material:material-ripple-android:$c
androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3 androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1
androidx.savedstate:savedstate:1.2.1 androidx.lifecycle:lifecycle-runtime-android:$l androidx.lifecycle:lifecycle-viewmodel-android:$l
androidx.lifecycle:lifecycle-runtime-compose-android:$l androidx.lifecycle:lifecycle-viewmodel-savedstate:$l
androidx.arch.core:core-runtime:2.2.0 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0
androidx.tracing:tracing:1.1.0 androidx.test:monitor:1.8.0 androidx.test:core:1.7.0 androidx.test.ext:junit:1.3.0
androidx.test.espresso:espresso-core:3.7.0 androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.lifecycle:lifecycle-common-jvm:$l:jar androidx.arch.core:core-common:2.2.0:jar androidx.collection:collection-jvm:1.4.4:jar
org.hamcrest:hamcrest-library:1.3:jar org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.8.1:jar
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1:jar org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1:jar"
if [ ! -f "$t/libs.done" ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for d in $libs; do
      IFS=: read -r g a v p <<<"$d"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${p:-aar}</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } >"$t/libs-pom.xml"
  mvn -q -B -f "$t/libs-pom.xml" dependency:copy-dependencies -DoutputDirectory="$t/libs"
  for f in "$t"/libs/*; do
    if [[ $f == *.aar ]]; then
      a=$t/aar/$(basename "$f" .aar)
      unzip -q -o "$f" -d "$a"
      unzip -q -o "$a/classes.jar" -d "$t/classes"
      # Debian's aapt 10 reads neither <id name=...> nor android:lStar.
      [ ! -f "$a/res/values/values.xml" ] || sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$a/res/values/values.xml"
    else
      unzip -q -o "$f" -d "$t/classes"
    fi
  done
  touch "$t/libs.done"
fi
res=() pkgs=()
for a in "$t"/aar/*; do
  [ ! -d "$a/res" ] || res+=(-S "$a/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$a/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt p -m -f -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/r.apk" -J "$t/r"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
