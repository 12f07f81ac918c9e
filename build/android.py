#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin; see pom.xml and README.md).

  prepare BASEDIR PACKAGE ANDROID_ALL_JAR
      Unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes), rewrites the
      AARs' res/ for Debian's aapt v1, builds a small "android" package with the framework names that
      framework-res.apk lacks, runs aapt (R.java into target/generated-sources/r, resources into
      target/resources.ap_), writes Robolectric's test_config.properties and copies src/main/java, less the
      pom's left-out list, to target/filtered-src.
  check BASEDIR FIXPOINT CLASSPATH
      Compiles every file of src/main/java and stubs/java (left-out list ignored) with kotlinc and javac, writes the errors
      left per file to target/whole-tree.txt and the files that compile together to target/compilable.txt.
      Never fails the build.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY_AARS = ("monitor-", "espresso-idling-resource-")


def read_left_out(base):
    pom = open(os.path.join(base, "pom.xml"), encoding="utf-8").read()
    m = re.search(r"<left\.out>(.*?)</left\.out>", pom, re.S)
    return {l.strip() for l in (m.group(1) if m else "").splitlines() if l.strip()}


def source_roots(base):
    """src/main/java and stubs/java (the stand-ins for outside code): one package tree."""
    return [r for r in (os.path.join(base, "src", "main", "java"), os.path.join(base, "stubs", "java")) if os.path.isdir(r)]


def sync_tree(roots, dst, skip):
    """Copies the source roots to dst less the relative paths in skip; only changed files are written."""
    wanted = {}
    for src in roots:
        for root, _, files in os.walk(src):
            for f in files:
                rel = os.path.relpath(os.path.join(root, f), src)
                if rel not in skip:
                    wanted[rel] = os.path.join(src, rel)
    for root, _, files in os.walk(dst):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), dst)
            if rel not in wanted:
                os.remove(os.path.join(root, f))
    for rel, s in wanted.items():
        d = os.path.join(dst, rel)
        if not os.path.exists(d) or os.path.getmtime(d) < os.path.getmtime(s) or os.path.getsize(d) != os.path.getsize(s):
            os.makedirs(os.path.dirname(d), exist_ok=True)
            shutil.copy(s, d)  # the copy's own time, so the compilers see it as newer than their classes


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith(".class") or (not n.endswith("/") and not n.startswith("META-INF/") and "/" in n):
                z.extract(n, dest)
            elif (n.startswith("META-INF/services/") and not n.endswith("/")) or n.endswith(".kotlin_module"):
                z.extract(n, dest)


# ---- resources of the libraries, rewritten for aapt v1 ----
ID_RE = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ID2_RE = re.compile(r'<id\s+name="([^"]+)"\s*>\s*</id>')
ANDROID_ATTR_FMT_RE = re.compile(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"|<attr\s+format="[^"]*"\s+(name="android:[^"]+")')
PERCENT_DIMEN_RE = re.compile(r'<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%)\s*</dimen>')
MACRO_RE = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
FORWARD_ID_RE = re.compile(r'(?<![\w:+])@id/')


def rewrite_res(res_dir):
    macros = {}
    for root, _, files in os.walk(res_dir):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                p = os.path.join(root, f)
                text = open(p, encoding="utf-8").read()
                for name, value in MACRO_RE.findall(text):
                    macros[name] = value.strip()
    for root, _, files in os.walk(res_dir):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            new = text
            if os.path.basename(root).startswith("values"):
                new = ID_RE.sub(r'<item type="id" name="\1"/>', new)
                new = ID2_RE.sub(r'<item type="id" name="\1"/>', new)
                new = ANDROID_ATTR_FMT_RE.sub(lambda m: m.group(1) or "<attr " + m.group(2), new)
                new = PERCENT_DIMEN_RE.sub(r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
                new = MACRO_RE.sub("", new)
            else:
                new = FORWARD_ID_RE.sub("@+id/", new)
            for name, value in macros.items():
                new = new.replace("@macro/" + name + '"', value + '"').replace("@macro/" + name + "<", value + "<")
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


ANDROID_REF_RE = re.compile(r'[@?]android:(?:(attr|color|dimen|drawable|style|string|id|integer|bool|layout|anim|interpolator)/)?([A-Za-z0-9_.]+)')
ANDROID_ATTRNAME_RE = re.compile(r'(?:\s|<item\s+name="|<attr\s+name=")android:([A-Za-z0-9_]+)')


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK_RES], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/[\w.]+):", out))


def android_r_ids(android_all, rtype):
    out = subprocess.run(["javap", "-cp", android_all, "-constants", "android.R$" + rtype],
                         capture_output=True, text=True).stdout
    return {n: int(v) for n, v in re.findall(r"public static final int (\w+) = (-?\d+);", out)}


def build_android_stub(res_dirs, android_all, work):
    """A resource package named android that declares, at their real SDK 35 ids, the framework names the
    libraries use and Debian's framework-res.apk (API 29) lacks: lStar and the system_* colours among them."""
    have = framework_names()
    used = set()
    for d in res_dirs:
        for root, _, files in os.walk(d):
            for f in files:
                if not f.endswith(".xml"):
                    continue
                text = open(os.path.join(root, f), encoding="utf-8").read()
                for t, n in ANDROID_REF_RE.findall(text):
                    used.add((t or "attr") + "/" + n)
                for n in ANDROID_ATTRNAME_RE.findall(text):
                    used.add("attr/" + n)
    missing = sorted(u for u in used if u not in have)
    ids = {}
    values, public = [], []
    for entry in missing:
        t, n = entry.split("/", 1)
        if t not in ids:
            ids[t] = android_r_ids(android_all, t)
        rid = ids[t].get(n.replace(".", "_"))
        if rid is None:
            continue
        if t == "attr":
            values.append(f'<attr name="{n}" format="float|color|reference|dimension|integer|boolean|string|enum|flags"/>')
        elif t == "color":
            values.append(f'<color name="{n}">#ff808080</color>')
        elif t == "dimen":
            values.append(f'<dimen name="{n}">0dp</dimen>')
        elif t == "style":
            values.append(f'<style name="{n}"/>')
        else:
            values.append(f'<item type="{t}" name="{n}">@null</item>' if t != "id" else f'<item type="id" name="{n}"/>')
        public.append(f'<public type="{t}" name="{n}" id="0x{rid & 0xffffffff:08x}"/>')
    stub = os.path.join(work, "android-stub")
    shutil.rmtree(stub, ignore_errors=True)
    os.makedirs(os.path.join(stub, "res", "values"))
    open(os.path.join(stub, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(stub, "res", "values", "values.xml"), "w").write(
        "<resources>\n" + "\n".join(values) + "\n</resources>\n")
    open(os.path.join(stub, "res", "values", "public.xml"), "w").write(
        "<resources>\n" + "\n".join(public) + "\n</resources>\n")
    apk = os.path.join(work, "android-stub.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(stub, "AndroidManifest.xml"),
                    "-S", os.path.join(stub, "res"), "-I", FRAMEWORK_RES, "-F", apk], check=True)
    return apk


# -S order after the app's own res: first wins
RES_PRIORITY = ["material-", "preference-", "appcompat-1", "appcompat-resources-", "fragment-1", "activity-1", "core-1"]


def prepare(base, package, android_all):
    target = os.path.join(base, "target")
    aar_dir = os.path.join(target, "aars")
    aars = sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar"))
    digest = hashlib.sha1()
    for f in aars:
        digest.update(f.encode())
    for root, _, files in os.walk(os.path.join(base, "src", "main")):
        if "/java" in root[len(base):]:
            continue
        for f in sorted(files):
            p = os.path.join(root, f)
            digest.update(p.encode() + str(os.path.getmtime(p)).encode())
    digest.update(open(__file__, "rb").read())
    stamp = os.path.join(target, "android.stamp")
    classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
    fresh = os.path.exists(stamp) and open(stamp).read() == digest.hexdigest() and os.path.isdir(classes)
    if not fresh:
        lib_res, packages = [], []
        res_root = os.path.join(target, "aar-res")
        shutil.rmtree(res_root, ignore_errors=True)
        for f in aars:
            dest = test_classes if f.startswith(TEST_ONLY_AARS) else classes
            os.makedirs(dest, exist_ok=True)
            with zipfile.ZipFile(os.path.join(aar_dir, f)) as z:
                names = z.namelist()
                for n in names:
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        unpack_jar(z.read(n), dest)
                if dest != classes:
                    continue
                manifest = z.read("AndroidManifest.xml").decode("utf-8", "replace") if "AndroidManifest.xml" in names else ""
                m = re.search(r'package="([^"]+)"', manifest)
                rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
                has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
                if m and (rtxt.strip() or has_res or m.group(1) == "androidx.loader"):
                    packages.append(m.group(1))
                if has_res:
                    d = os.path.join(res_root, f[:-4])
                    for n in names:
                        if n.startswith("res/") and not n.endswith("/"):
                            z.extract(n, d)
                    rewrite_res(os.path.join(d, "res"))
                    lib_res.append(f[:-4])
        order = sorted(lib_res, key=lambda n: next((i for i, p in enumerate(RES_PRIORITY) if n.startswith(p)), len(RES_PRIORITY)))
        res_dirs = [os.path.join(res_root, n, "res") for n in order]
        stub_apk = build_android_stub(res_dirs, android_all, target)
        gen = os.path.join(target, "generated-sources", "r")
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        extra = ["com.pelsavio.mars.marssdk"] + sorted(set(packages) - {package})
        cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"), "-J", gen,
               "-F", os.path.join(target, "resources.ap_"), "--custom-package", package,
               "--extra-packages", ":".join(extra), "-I", FRAMEWORK_RES, "-I", stub_apk]
        app_res = os.path.join(base, "src", "main", "res")
        if os.path.isdir(app_res):
            cmd += ["-S", app_res]
        for d in res_dirs:
            cmd += ["-S", d]
        assets = os.path.join(base, "src", "main", "assets")
        if os.path.isdir(assets):
            cmd += ["-A", assets]
        subprocess.run(cmd, check=True)
        tc = os.path.join(test_classes, "com", "android", "tools")
        os.makedirs(tc, exist_ok=True)
        with open(os.path.join(tc, "test_config.properties"), "w") as out:
            out.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
            out.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
            out.write("android_custom_package=%s\n" % package)
        open(stamp, "w").write(digest.hexdigest())
    sync_tree(source_roots(base), os.path.join(target, "filtered-src"), read_left_out(base))


# ---- whole-tree check ----
JAVAC_ERR_RE = re.compile(r"^(/\S+?\.java):\d+: error:", re.M)
KOTLINC_ERR_RE = re.compile(r"^(?:e: )?(?:file://)?(\S+?\.kt):\d+:\d+: error:", re.M)


def run_kotlinc(cp, kt_files, java_roots, out):
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    if not kt_files:
        return "", True
    compose = next(p for p in cp.split(os.pathsep) if "kotlin-compose-compiler-plugin-embeddable" in p)
    args = ["java", "-Xmx2g", "-cp", cp, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "-no-stdlib", "-no-reflect",
            "-jvm-target", "17", "-Xplugin=" + os.path.abspath(compose), "-Xnullability-annotations=@android.annotation:warn",
            "-cp", cp, "-d", out] + ["-Xjava-source-roots=" + r for r in java_roots] + kt_files
    r = subprocess.run(args, capture_output=True, text=True)
    return r.stdout + r.stderr, r.returncode == 0


def run_javac(cp, java_files, out):
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    listf = out + ".files"
    open(listf, "w").write("\n".join(java_files) + "\n")
    r = subprocess.run(["javac", "-J-Xmx2g", "-nowarn", "-proc:none", "-implicit:none", "-Xmaxerrs", "100000",
                        "-XDshould-stop.ifError=FLOW", "--release", "17", "-encoding", "UTF-8", "-cp", cp,
                        "-d", out, "@" + listf], capture_output=True, text=True)
    return r.stdout + r.stderr


def check(base, cp, fixpoint):
    target = os.path.join(base, "target")
    work = os.path.join(target, "whole-tree")
    src = os.path.join(work, "all-src")
    shutil.rmtree(src, ignore_errors=True)
    sync_tree(source_roots(base), src, set())
    cp = os.path.join(target, "classes") + os.pathsep + cp
    files = sorted(os.path.join(r, f) for r, _, fs in os.walk(src) for f in fs if f.endswith((".java", ".kt")))
    # 1. everything at once: errors per file
    kt = [f for f in files if f.endswith(".kt")]
    java = [f for f in files if f.endswith(".java")]
    klog, kok = run_kotlinc(cp, kt, [src], os.path.join(work, "kt"))
    jlog = run_javac(cp + os.pathsep + os.path.join(work, "kt"), java, os.path.join(work, "java"))
    errors = {}
    for path in KOTLINC_ERR_RE.findall(klog) + JAVAC_ERR_RE.findall(jlog):
        path = os.path.abspath(path)
        errors[path] = errors.get(path, 0) + 1
    open(os.path.join(work, "kotlinc.log"), "w").write(klog)
    open(os.path.join(work, "javac.log"), "w").write(jlog)
    # 2. the files that compile together: drop failing files until none fails
    cand = set(files) - set(errors) if fixpoint != "true" else set(files)
    while fixpoint == "true":
        k = sorted(f for f in cand if f.endswith(".kt"))
        j = sorted(f for f in cand if f.endswith(".java"))
        # kotlinc reads only the candidate Java files: copy them to a scratch root
        scratch = os.path.join(work, "cand-src")
        shutil.rmtree(scratch, ignore_errors=True)
        for f in j:
            d = os.path.join(scratch, os.path.relpath(f, src))
            os.makedirs(os.path.dirname(d), exist_ok=True)
            shutil.copy(f, d)
        log, ok = run_kotlinc(cp, k, [scratch], os.path.join(work, "cand-kt"))
        bad = {os.path.abspath(p) for p in KOTLINC_ERR_RE.findall(log)} if not ok else set()
        if not ok and not bad:
            bad = set(k)
        if not bad:
            log = run_javac(cp + os.pathsep + os.path.join(work, "cand-kt"),
                            [os.path.join(scratch, os.path.relpath(f, src)) for f in j], os.path.join(work, "cand-java"))
            bad = {os.path.join(src, os.path.relpath(p, scratch)) for p in JAVAC_ERR_RE.findall(log)}
        bad &= cand
        if not bad:
            break
        cand -= bad
    rel = lambda p: os.path.relpath(p, src)
    left_out = sorted(rel(f) for f in files if f not in cand)
    with open(os.path.join(target, "whole-tree.txt"), "w") as out:
        out.write("# errors per file (whole tree, left-out list ignored)\n")
        for p, n in sorted(errors.items(), key=lambda x: (-x[1], x[0])):
            out.write("%d\t%s\n" % (n, rel(p)))
    with open(os.path.join(target, "compilable.txt"), "w") as out:
        out.write("# files that do not compile together with the rest: the left-out list these imply\n")
        out.write("\n".join(left_out) + "\n")
    print("whole-tree: %d errors in %d of %d files (kotlinc %d, javac %d); %d files compile together, %d don't"
          % (sum(errors.values()), len(errors), len(files), len(KOTLINC_ERR_RE.findall(klog)),
             len(JAVAC_ERR_RE.findall(jlog)), len(cand), len(left_out)))
    if fixpoint != "true":
        print("whole-tree: quick run (-Dwhole.tree.fixpoint=false): target/compilable.txt lists only the files with errors")
    print("whole-tree: per-file report in target/whole-tree.txt, implied left-out list in target/compilable.txt")


if __name__ == "__main__":
    if sys.argv[1] == "prepare":
        prepare(sys.argv[2], sys.argv[3], sys.argv[4])
    elif sys.argv[1] == "check":
        check(sys.argv[2], sys.argv[4], sys.argv[3])
