#!/usr/bin/env python3
"""Puts the AndroidX and Google AARs' classes on Maven's class path.

Plain Maven puts no AAR on a class path, and many AndroidX POMs name AAR-only modules without
<type>aar</type>. This step, run before `mvn`:
  1. reads the dependency graph of DEPENDENCIES with `dependency:tree` (POMs only);
  2. downloads every node as its POM's <packaging> says (aar or jar);
  3. installs each AAR's classes.jar (and libs/*.jar) into the local repository as a plain jar
     under the group `aar.<group>`;
  4. unpacks the AARs' resources, which the build's aapt packages with the app's (and so makes
     the libraries' R classes);
  5. writes the aggregate POMs local.android:main-deps and local.android:test-deps, which pom.xml
     depends on (type pom).
"""
import hashlib, json, os, re, shutil, subprocess, sys, tempfile, zipfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
WORK = ROOT / "target" / "android-deps"


def local_repository():
    """Maven's own answer, so a settings.xml or -Dmaven.repo.local in MAVEN_OPTS is followed."""
    out = subprocess.run(["mvn", "-B", "-q", "-Dstyle.color=never", "help:evaluate", "-DforceStdout",
                          "-Dexpression=settings.localRepository"], capture_output=True, text=True,
                         cwd=tempfile.gettempdir()).stdout
    found = re.search(r"/[^\x1b\s]+", out)
    return Path(found.group()) if found else Path.home() / ".m2" / "repository"


REPO = local_repository()
LIBRARY_RES = REPO / "local" / "android" / "library-res"

MAIN = [
    "androidx.activity:activity-compose:1.9.3",
    "androidx.compose.ui:ui:1.7.6",
    "androidx.compose.foundation:foundation:1.7.6",
    "androidx.compose.runtime:runtime:1.7.6",
    "androidx.compose.animation:animation:1.7.6",
    "androidx.compose.material:material-icons-core:1.7.6",
    "androidx.compose.material:material-icons-extended:1.7.6",
    "androidx.compose.material3:material3:1.3.1",
    "androidx.lifecycle:lifecycle-runtime-ktx:2.8.7",
    "androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7",
    "androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7",
    "androidx.lifecycle:lifecycle-runtime-compose:2.8.7",
    "androidx.core:core-ktx:1.15.0",
    "androidx.datastore:datastore-preferences:1.1.1",
    "androidx.media3:media3-exoplayer:1.5.1",
    "androidx.media3:media3-ui:1.5.1",
    "io.coil-kt:coil-compose:2.7.0",
    "io.ktor:ktor-client-core-jvm:3.1.3",
    "io.ktor:ktor-client-okhttp-jvm:3.1.3",
    "io.ktor:ktor-client-websockets-jvm:3.1.3",
    "org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2",
    "org.jetbrains.kotlinx:kotlinx-serialization-json-jvm:1.8.1",
    "org.java-websocket:Java-WebSocket:1.6.0",
    "com.google.firebase:firebase-messaging:24.1.0",
]
TEST = [
    "junit:junit:4.13.2",
    "org.robolectric:robolectric:4.18.1",
    "io.ktor:ktor-server-cio-jvm:3.1.3",
    "io.ktor:ktor-server-websockets-jvm:3.1.3",
]
# One version per group where POMs disagree or pin exact ranges this registry does not serve.
MANAGED = {
    "androidx.compose.ui": "1.7.6", "androidx.compose.foundation": "1.7.6",
    "androidx.compose.runtime": "1.7.6", "androidx.compose.animation": "1.7.6",
    "androidx.compose.material": "1.7.6", "androidx.compose.material3": "1.3.1",
    "androidx.activity": "1.9.3", "androidx.lifecycle": "2.8.7", "androidx.core": "1.15.0",
    "androidx.savedstate": "1.2.1", "androidx.annotation:annotation*": "1.9.1",
    "androidx.annotation:annotation-experimental": "1.4.1",
    "androidx.collection": "1.4.4", "androidx.datastore": "1.1.1", "androidx.media3": "1.5.1",
    "org.jetbrains.kotlin": "2.2.21", "org.jetbrains.kotlinx:kotlinx-coroutines*": "1.10.2",
    "org.jetbrains.kotlinx:kotlinx-serialization*": "1.8.1", "io.ktor": "3.1.3",
    "org.robolectric:nativeruntime-dist-compat": "1.0.19",
}
DEP_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"
NODE = re.compile(r"([\w.\-]+):([\w.\-]+):(\w+)(?::([\w.\-]+))?:([\w.\-]+):(compile|runtime|test|provided)")


def mvn(args, cwd, check=True):
    res = subprocess.run(["mvn", "-B", "-q", *args], cwd=cwd, capture_output=True, text=True)
    if res.returncode != 0 and check:
        sys.stdout.write(res.stdout[-20000:])
        sys.exit(f"mvn {' '.join(args)} failed")
    return res


def dep_xml(g, a, v, typ="jar", scope=None, excl=True):
    s = f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{typ}</type>"
    if scope:
        s += f"<scope>{scope}</scope>"
    if excl:
        s += "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
    return s + "</dependency>\n"


def pom(g, a, v, deps, packaging="pom", extra=""):
    return f"""<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><packaging>{packaging}</packaging>
{extra}<dependencies>
{''.join(deps)}</dependencies></project>
"""


def managed_versions(nodes):
    """Pins every managed group (and the modules of a managed prefix) to one version."""
    out = []
    for g, a in sorted(nodes):
        for key, v in MANAGED.items():
            kg, _, ka = key.partition(":")
            if g == kg and (not ka or a == ka or ka.endswith("*") and a.startswith(ka[:-1]) and a != "annotation-experimental"):
                out += [dep_xml(g, a, v, typ=t, excl=False) for t in ("jar", "aar")]
                break
    return out


def tree(main, test):
    """Returns [(group, artifact, version, scope)] of the whole graph, resolved with pins."""
    known = set()
    for c in main + test:
        g, a, _ = c.split(":")
        known.add((g, a))
    for attempt in range(12):
        deps = [dep_xml(*c.split(":"), excl=False) for c in main]
        deps += [dep_xml(*c.split(":"), scope="test", excl=False) for c in test]
        dm = "<dependencyManagement><dependencies>" + "".join(managed_versions(known)) + "</dependencies></dependencyManagement>\n"
        d = WORK / "resolve"
        d.mkdir(parents=True, exist_ok=True)
        (d / "pom.xml").write_text(pom("local.android", "resolve", "1", deps, extra=dm))
        out = d / "tree.txt"
        res = mvn([f"{DEP_PLUGIN}:tree", f"-DoutputFile={out}", "-DoutputType=text"], d, check=attempt == 11)
        if res.returncode != 0:
            # A conflict names modules the pins do not cover yet: pin them too and try again.
            known |= {(g, a) for g, a in re.findall(r"([\w.\-]+):([\w.\-]+):(?:jar|aar):", res.stdout)}
            continue
        nodes = []
        for line in out.read_text().splitlines()[1:]:
            m = NODE.search(line)
            if m:
                g, a, typ, cls, v, scope = m.groups()
                nodes.append((g, a, v, scope))
        fresh = {(g, a) for g, a, _, _ in nodes} - known
        if not fresh:
            return dedupe(nodes)
        known |= fresh
    return dedupe(nodes)


def version_key(v):
    return [(0, int(x), "") if x.isdigit() else (1, 0, x) for x in re.split(r"[.\-]", v)]


def dedupe(nodes):
    """The graph may hold one module twice (as jar and as aar): keep the newest, in main if either is."""
    best = {}
    for g, a, v, scope in nodes:
        old = best.get((g, a))
        if old is None:
            best[(g, a)] = (v, scope)
        else:
            keep_v = max(old[0], v, key=version_key)
            best[(g, a)] = (keep_v, "test" if old[1] == scope == "test" else "compile")
    return [(g, a, v, scope) for (g, a), (v, scope) in best.items()]


def packaging(g, a, v):
    p = REPO / g.replace(".", "/") / a / v / f"{a}-{v}.pom"
    m = re.search(r"<packaging>\s*([\w.\-]+)\s*</packaging>", p.read_text()) if p.exists() else None
    kind = m.group(1) if m else "jar"
    return {"bundle": "jar", "maven-plugin": "jar"}.get(kind, kind)


def install(g, a, v, jar_bytes):
    d = REPO / g.replace(".", "/") / a / v
    d.mkdir(parents=True, exist_ok=True)
    (d / f"{a}-{v}.jar").write_bytes(jar_bytes)
    (d / f"{a}-{v}.pom").write_text(pom(g, a, v, [], packaging="jar"))


def unpack_resources(z, name):
    """Unpacks an AAR's res/ for aapt; answers the folder, or None when it has no resources.
    aapt 10 wants <item type="id"> for <id>, and its API 29 framework lacks android:lStar (API 31),
    so that attribute leaves androidx.core's ColorStateListItem styleable (pom.xml keeps its R field)."""
    files = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
    for n in files:
        data = z.read(n)
        if n.startswith("res/values") and n.endswith(".xml"):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', data.decode())
            data = re.sub(r'<attr name="android:lStar"\s*/>', "", text).encode()
        f = LIBRARY_RES / name / n
        f.parent.mkdir(parents=True, exist_ok=True)
        f.write_bytes(data)
    return LIBRARY_RES / name / "res" if files else None


def main():
    stamp_key = hashlib.sha256(json.dumps([MAIN, TEST, MANAGED], sort_keys=True).encode()).hexdigest()
    stamp = REPO / "local" / "android" / "stamp.txt"
    outputs = [REPO / "local/android" / n / "1.0" / f"{n}-1.0.pom" for n in ("main-deps", "test-deps")]
    outputs.append(LIBRARY_RES / "aapt-args.txt")
    if stamp.exists() and stamp.read_text() == stamp_key and all(p.exists() for p in outputs):
        print("android deps: up to date")
        return
    nodes = tree(MAIN, TEST)
    kinds = {(g, a, v): packaging(g, a, v) for g, a, v, _ in nodes}
    fetch = [dep_xml(g, a, v, typ=kinds[(g, a, v)]) for g, a, v, _ in nodes if kinds[(g, a, v)] in ("jar", "aar")]
    d = WORK / "fetch"
    d.mkdir(parents=True, exist_ok=True)
    (d / "pom.xml").write_text(pom("local.android", "fetch", "1", fetch))
    mvn([f"{DEP_PLUGIN}:resolve"], d)
    main_deps, test_deps, packages, folders = [], [], [], []
    shutil.rmtree(LIBRARY_RES, ignore_errors=True)
    LIBRARY_RES.mkdir(parents=True)
    for g, a, v, scope in nodes:
        kind = kinds[(g, a, v)]
        target = test_deps if scope == "test" else main_deps
        if kind == "jar":
            target.append(dep_xml(g, a, v))
        elif kind == "aar":
            aar = REPO / g.replace(".", "/") / a / v / f"{a}-{v}.aar"
            with zipfile.ZipFile(aar) as z:
                names = z.namelist()
                if "classes.jar" in names:
                    install("aar." + g, a, v, z.read("classes.jar"))
                    target.append(dep_xml("aar." + g, a, v))
                for n in names:
                    if n.startswith("libs/") and n.endswith(".jar"):
                        lib = a + "-" + Path(n).stem
                        install("aar." + g, lib, v, z.read(n))
                        target.append(dep_xml("aar." + g, lib, v))
                if "R.txt" in names and "AndroidManifest.xml" in names:
                    m = re.search(rb'package="([\w.]+)"', z.read("AndroidManifest.xml"))
                    if m and z.read("R.txt").strip():
                        packages.append(m.group(1).decode())
                folder = unpack_resources(z, f"{g}.{a}")
                if folder:
                    folders.append(folder)
    # aapt packages the libraries' resources with the app's: one -S each, and --extra-packages, which
    # also writes every library package's R class with the ids of the one resource table.
    args = "".join(f"-S {f} " for f in folders) + "--auto-add-overlay --extra-packages " + ":".join(packages)
    (LIBRARY_RES / "aapt-args.txt").write_text(args)
    for name, deps in (("main-deps", main_deps), ("test-deps", test_deps)):
        p = REPO / "local/android" / name / "1.0"
        p.mkdir(parents=True, exist_ok=True)
        (p / f"{name}-1.0.pom").write_text(pom("local.android", name, "1.0", deps))
    stamp.write_text(stamp_key)
    print(f"android deps: {len(main_deps)} main, {len(test_deps)} test, {len(folders)} library res folders")


if __name__ == "__main__":
    main()
