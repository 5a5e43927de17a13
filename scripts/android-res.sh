#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, their resources (made readable for Debian's aapt v1) are compiled together with
# src/main/res into target/resources.apk and the R classes in target/generated-sources/r.
# Robolectric finds the result through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
stamp=$T/res.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml "$T/aars" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$T/libres" "$T/generated-sources/r"
mkdir -p "$T/libres" "$T/generated-sources/r" "$T/classes/com/android/tools"
python3 - "$T" <<'PY'
import os, re, sys, zipfile, shutil
T = sys.argv[1]
pkgs = []
for name in sorted(os.listdir(T + "/aars")):
    if not name.endswith(".aar"):
        continue
    z = zipfile.ZipFile(os.path.join(T, "aars", name))
    base = name[:-4]
    for entry in z.namelist():
        if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
            inner = zipfile.ZipFile(z.open(entry))
            for c in inner.namelist():
                if c.endswith(".class") and not c.startswith("META-INF/"):
                    inner.extract(c, T + "/classes")
    manifest = z.read("AndroidManifest.xml").decode()
    pkgs.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
    if not res:
        continue
    out = os.path.join(T, "libres", base)
    macros = {}
    for e in res:
        if e.startswith("res/values") and e.endswith(".xml"):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(e).decode()):
                macros[m.group(1)] = m.group(2)
    for e in res:
        folder = e.split("/")[1]
        v = re.search(r"-v(\d+)(?:-|$)", folder)
        if v and int(v.group(1)) > 29:
            continue
        data = z.read(e)
        target = os.path.join(out, e)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        if e.endswith(".xml"):
            text = data.decode("utf-8")
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'<attr (format="[^"]+"\s+)?name="(android:[^"]+)"(\s+format="[^"]+")?', r'<attr name="\2"', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            if not folder.startswith("values"):
                text = text.replace('"@id/', '"@+id/')
            if "ColorStateListItem" in text:
                text = re.sub(r'(<declare-styleable name="ColorStateListItem">.*?)<attr name="android:lStar"\s*/>', r"\1", text, flags=re.S)
            data = text.encode("utf-8")
        with open(target, "wb") as f:
            f.write(data)
open(T + "/packages.txt", "w").write(":".join(p for p in pkgs if p != "com.example.exchangeautomation"))
PY
args=()
for d in "$T"/libres/*/res; do args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --extra-packages "$(cat "$T/packages.txt")" -F "$T/resources.apk"
# androidx.core reads ColorStateListItem_android_lStar on SDK 31+; the attribute was left out above.
core="$T/generated-sources/r/androidx/core/R.java"
lstar=$(grep -o 'ColorStateListItem_lStar *= *[0-9x]*' "$core" | head -1 | sed 's/.*= *//')
sed -i "s/\(public static final int ColorStateListItem_lStar *= *[0-9x]*;\)/\1 public static final int ColorStateListItem_android_lStar = $lstar;/" "$core"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.exchangeautomation
PROPS
touch "$stamp"
