#!/usr/bin/env bash
# Resource step, run by Maven in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class
# path (target/classes; androidx.test's into target/test-classes), compiles
# src/main/res with every AAR's res into R and target/resources.ap_, and writes
# the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aars
packages="com.solmeria.facade:com.solmeria.lib:com.solmeria.sclaksdk"
res_args=()
for aar in $T/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  dest=$T/classes
  case "$(basename "$aar")" in androidx.test.*) dest=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  # androidx.core's resources are support-compat's under the same names: its classes alone are used
  case "$(basename "$aar")" in androidx.core.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$packages"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solmeria.solmeria
PROPS
