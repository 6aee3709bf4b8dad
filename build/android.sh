#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run by pom.xml's antrun executions:
#   resources: unpack the AARs, compile all resources with Debian's aapt into R and an apk for Robolectric
#   compile KOTLINC CLASSPATH OUT DIR...: Kotlin (with Android Extensions), then Java, of DIR... into OUT
set -euo pipefail
T=target
case "$1" in
resources)
  rm -rf $T/aar $T/aar-classes $T/r
  mkdir -p $T/aar $T/aar-classes $T/r $T/classes $T/test-classes/com/android/tools
  res=(-S src/main/res) packages=()
  for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/aar-classes
    [ ! -d "$d/res" ] || res+=(-S "$d/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  done
  # constraintlayout re-declares android:alpha and others with a format, which this aapt rejects
  sed -i -E 's#<attr format="[a-z|]+" name="(android:[A-Za-z]+)"#<attr name="\1"#g' $T/aar/constraintlayout-*/res/values/values.xml
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/r -F $T/resources.ap_
  javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obnonia.token\n' \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
  ;;
compile)
  kotlinc=$2 out=$4
  cp="$3:$PWD/$T/aar-classes:$PWD/$T/classes"
  shift 4
  mkdir -p "$out"
  extensions=$(tr : '\n' <<<"$kotlinc" | grep /kotlin-android-extensions-)
  java -cp "$kotlinc" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 11 \
    -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:ignore \
    -Xplugin="$extensions" -P plugin:org.jetbrains.kotlin.android:package=com.obnonia.token \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" -cp "$cp" -d "$out" "$@"
  java=$(find "$@" -name '*.java')
  [ -z "$java" ] || javac -nowarn -encoding UTF-8 -cp "$cp:$out" -d "$out" $java
  ;;
esac
