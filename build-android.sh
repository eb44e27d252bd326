#!/bin/bash
# Android build steps Maven has no plugin for: puts the classes of the AAR libraries on the
# class path, links the app's and the libraries' resources with aapt into R and a resource
# package for Robolectric, and lays out OpenCV's native library under the name the app loads.
set -e
cd "$(dirname "$0")"
T=${1:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/natives

for file in $T/aar/*.aar $T/aar-test/*.aar; do
    rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done
for aar in $T/aar/*/ $T/aar-test/*/; do
    case "$aar" in $T/aar-test/*) [ -d "$T/aar/$(basename "$aar")" ] && continue; out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out
    done
done

# The libraries' resources were compiled for aapt2; rewrite the few forms aapt does not read.
python3 - $T/aar/*/res <<'PY'
import re, sys, glob, shutil
for res in sys.argv[1:]:
    for newer in glob.glob(res + '/*-v3[0-9]*'):
        shutil.rmtree(newer)
    files = glob.glob(res + '/**/*.xml', recursive=True)
    macros = {}
    for f in files:
        text = open(f, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        # attributes newer than the framework aapt links against keep their R names as own attributes
        new = re.sub(r'<attr name="android:(lStar)"\s*/>', r'<attr name="android_\1" format="float"/>', new)
        if '/layout' in f:
            new = new.replace('"@id/', '"@+id/')
        new = re.sub(r'<id name="([^"]+)"\s*(/>|>[^<]*</id>)', r'<item type="id" name="\1"/>', new)
        def dedupe(m):
            seen = set()
            def one(a):
                if a.group(1) in seen:
                    return ''
                seen.add(a.group(1))
                return a.group(0)
            return re.sub(r'<attr name="(android:[A-Za-z]+)"\s*/>', one, m.group(0))
        new = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, new, flags=re.S)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)
PY

res_args=(-S src/main/res)
packages=()
for aar in $T/aar/*/; do
    if [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ]; then
        res_args+=(-S "${aar}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# aapt refuses the keyword folders' non-ASCII names, so the assets join the package afterwards.
jar --update --no-manifest --file $T/resources.ap_ -C src/main assets

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.sydalio.iscan
PROPS

find $T/native-jars -name '*.so*' -not -path '*/python/*' -exec cp -f {} $T/natives/ \;
ln -sf libopencv_java.so $T/natives/libopencv_java4.so
