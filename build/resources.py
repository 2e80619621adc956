#!/usr/bin/env python3
"""The build's resource step (Maven runs it in generate-sources): python3 build/resources.py TARGET

1. Each AAR in TARGET/aars: classes.jar and libs/*.jar go into TARGET/classes (their R classes dropped:
   aapt's replace them), res into TARGET/aar-res/NAME, mended where aapt 1 can't read it.
2. src/main/res is copied to TARGET/res with values/public.xml: each resource that the given R sources
   name and res defines keeps the id those sources give it.
3. aapt writes R.java for the app, the extra packages and each AAR's package into
   TARGET/generated-sources/r, compiled here into TARGET/classes (the given R sources share their
   paths, and pom.xml keeps those out), and the resource apk TARGET/resources.ap_.
4. TARGET/test-classes/com/android/tools/test_config.properties tells Robolectric where they are.
5. The Kotlin sources that pom.xml's compiler excludes don't name are linked into
   TARGET/generated-sources/kotlin, so that one list keeps files out of both compilers.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
MAIN = os.path.join(ROOT, "src", "main")
PACKAGE = "com.syrerix.v720"
# Packages whose R the code imports beside the app's own; aapt makes each from the same resources.
EXTRA = ["com.syrerix.sdk", "com.welnolor.sdk", "com.welnolor.sdk.adx", "com.syrerix.circlespread", "sg.bigo.ads"]
GIVEN_R = ["com/syrerix/v720", "com/welnolor/sdk/adx", "com/syrerix/circlespread"]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_CLASS = re.compile(r"(^|/)R(\$[^/]*)?\.class$")


def unpack_aars():
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    found = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, "aar-res", name)
        with zipfile.ZipFile(aar) as z:
            package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in z.namelist())
            if not os.path.isdir(out):
                for entry in z.namelist():
                    if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                        with zipfile.ZipFile(z.open(entry)) as jar:
                            for c in jar.namelist():
                                if not c.endswith("/") and not R_CLASS.search(c):
                                    jar.extract(c, classes)
                    elif entry.startswith(("res/", "assets/")) and not entry.endswith("/"):
                        z.extract(entry, out)
                os.makedirs(out, exist_ok=True)
                mend_aar_res(os.path.join(out, "res"))
        found.append((package, os.path.join(out, "res") if has_res else None))
    return found


def mend_aar_res(res):
    """aapt 1 wants <item type="id"> for <id>, no format on a framework attr, ids made where they are named, and its framework (API 29) has no android:lStar (androidx.core still reads its styleable index)."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        # the styleable keeps its index under the name androidx.core reads (ColorStateListItem_android_lStar)
        new = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', new)
        new = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", new)
        new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
        new = new.replace('"@id/', '"@+id/')
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def given_ids():
    """(type, name) -> id from the given R sources."""
    ids = {}
    for folder in GIVEN_R:
        for path in glob.glob(os.path.join(MAIN, "java", folder, "R*.java")):
            kind = None
            for line in open(path, encoding="utf-8"):
                m = re.search(r"class (\w+)\s*\{", line)
                if m and m.group(1) != "R":
                    kind = m.group(1)
                for m in re.finditer(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", line):
                    if kind != "styleable":
                        ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def defined(res):
    """(type, name) of each resource that res defines, and the ids that only layouts make (@+id)."""
    have, made = set(), set()
    for d in os.listdir(res):
        kind = d.split("-")[0]
        for path in glob.glob(os.path.join(res, d, "*")):
            name = os.path.basename(path)
            if kind != "values":
                have.add((kind, name.split(".")[0]))
            if not name.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            made.update(re.findall(r'@\+id/(\w+)', text))
            if kind != "values":
                continue
            for tag, attrs in re.findall(r"<([\w-]+)((?:\s+[\w:]+=\"[^\"]*\")*)\s*/?>", text):
                name = re.search(r'\bname="([^"]+)"', attrs)
                if not name or ":" in name.group(1):
                    continue
                if tag == "item":
                    t = re.search(r'\btype="([^"]+)"', attrs)
                    tag = t.group(1) if t else None
                tag = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
                if tag and tag not in ("declare-styleable", "public", "style-item", "enum", "flag"):
                    have.add((tag, name.group(1).replace(".", "_")))
    made -= {n for t, n in have if t == "id"}
    return have | {("id", n) for n in made}, made


def ant_pattern(pattern):
    out = ""
    for part in re.split(r"(\*\*/|\*\*|\*|\?)", pattern):
        out += {"**/": "(.*/)?", "**": ".*", "*": "[^/]*", "?": "[^/]"}.get(part, re.escape(part))
    return re.compile(out + "$")


def link_kotlin():
    pom = open(os.path.join(ROOT, "pom.xml"), encoding="utf-8").read()
    left_out = [ant_pattern(p.strip()) for p in re.findall(r"<exclude>([^<]+)</exclude>", pom)]
    out = os.path.join(TARGET, "generated-sources", "kotlin")
    shutil.rmtree(out, ignore_errors=True)
    java = os.path.join(MAIN, "java")
    for path in glob.glob(os.path.join(java, "**", "*.kt"), recursive=True):
        rel = os.path.relpath(path, java)
        if not any(p.match(rel) for p in left_out):
            os.makedirs(os.path.dirname(os.path.join(out, rel)), exist_ok=True)
            os.symlink(path, os.path.join(out, rel))


def main():
    link_kotlin()
    aars = unpack_aars()
    res = os.path.join(TARGET, "res")
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(os.path.join(MAIN, "res"), res)
    have, made = defined(res)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    # aapt 1 pins only what values define: the ids that layouts make are declared here too
    lines += [f'    <item type="id" name="{name}"/>' for name in sorted(made)]
    for (kind, name), value in sorted(given_ids().items()):
        # aapt 1 wants attr as the package's first type: attrs are left to it (the code reads
        # them through R.styleable, whose order follows the declared order)
        if (kind, name) in have and kind != "attr":
            lines.append(f'    <public type="{kind}" name="{name}" id="0x{value:08x}"/>')
    lines.append("</resources>")
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages = EXTRA + sorted({p for p, _ in aars} - {PACKAGE})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-S", res]
    for _, aar_res in aars:
        if aar_res:
            cmd += ["-S", aar_res]
    if os.path.isdir(os.path.join(MAIN, "assets")):
        cmd += ["-A", os.path.join(MAIN, "assets")]
    # the AARs' assets (ML Kit's barcode models) go into the app's, as a merged APK has them
    for assets in sorted(glob.glob(os.path.join(TARGET, "aar-res", "*", "assets"))):
        cmd += ["-A", assets]
    cmd += ["--extra-packages", ":".join(packages), "-I", FRAMEWORK,
            "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)
    sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(TARGET, "classes")] + sources, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={os.path.join(MAIN, 'AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
