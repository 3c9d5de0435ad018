"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Each AAR's classes.jar and libs/*.jar go into target/classes (test-only AARs into
   target/test-classes), so both class paths hold them.
2. Debian's aapt packages src/main/res with the libraries' resources against framework-res.apk and
   writes R.java for the app; every library with an R.txt gets its own R class with the app's ids.
3. Robolectric finds the manifest and the packaged resources through test_config.properties.
4. The server stand-in's certificate (keytool) and the hosts file that maps its names here.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

TARGET = "target"
AAR_MAIN, AAR_ALL = f"{TARGET}/aar/main", f"{TARGET}/aar/all"
WORK = f"{TARGET}/android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"
# Attributes and folders that aapt (Android 10) cannot compile.
NEW_ATTRIBUTES = re.compile(r'<item name="android:(lStar|windowSplashScreen\w*)">.*?</item>|\s+android:lStar="[^"]*"|<attr name="android:lStar"/>', re.S)
NEW_FOLDER = re.compile(r"-v(3\d|[4-9]\d)\b")


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as archive:
        jars = [n for n in archive.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            path = f"{WORK}/jar.tmp"
            with open(path, "wb") as handle:
                handle.write(archive.read(name))
            with zipfile.ZipFile(path) as jar:
                for entry in jar.namelist():
                    if entry.endswith("/"):
                        continue
                    data = jar.read(entry)
                    if entry.endswith(".kotlin_module"):
                        entry = entry.replace(".kotlin_module", f"-{os.path.basename(aar)}.kotlin_module")
                    dest = os.path.join(out, entry)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    mode = "ab" if entry.startswith("META-INF/services/") and os.path.exists(dest) else "wb"
                    with open(dest, mode) as handle:
                        handle.write(data if mode == "wb" else b"\n" + data)


def unpack_resources(aar):
    name = os.path.basename(aar)[:-4]
    res_dir = f"{WORK}/res/{name}"
    with zipfile.ZipFile(aar) as archive:
        package = re.search(r'package="([^"]+)"', archive.read("AndroidManifest.xml").decode()).group(1)
        symbols = archive.read("R.txt").decode() if "R.txt" in archive.namelist() else ""
        for entry in archive.namelist():
            if not entry.startswith("res/") or entry.endswith("/") or NEW_FOLDER.search(entry.split("/")[1]):
                continue
            dest = os.path.join(res_dir, entry[4:])
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            data = archive.read(entry)
            if entry.endswith(".xml"):
                text = data.decode()
                text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                data = NEW_ATTRIBUTES.sub("", text).encode()
            with open(dest, "wb") as handle:
                handle.write(data)
    return package, symbols, (res_dir if os.path.isdir(res_dir) else None)


def r_java(package, wanted, app_symbols):
    classes = {}
    for (kind, name), (java_type, value) in app_symbols.items():
        if (kind, name) in wanted:
            classes.setdefault(kind, []).append(f"    public static {java_type} {name} = {value};")
    body = "".join(f"  public static final class {kind} {{\n" + "\n".join(lines) + "\n  }\n" for kind, lines in classes.items())
    return f"package {package};\n\npublic final class R {{\n{body}}}\n"


def parse_symbols(text):
    symbols = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            java_type, kind, name, value = parts
            value = value.replace("{", "{ ").replace("}", " }") if java_type == "int[]" else value
            symbols[(kind, name)] = ("final " + java_type, value)
    return symbols


def main():
    os.makedirs(WORK, exist_ok=True)
    stamp = f"{WORK}/unpacked"
    main_aars = sorted(glob.glob(f"{AAR_MAIN}/*.aar"))
    all_aars = sorted(glob.glob(f"{AAR_ALL}/*.aar"))
    main_names = {os.path.basename(a) for a in main_aars}
    if not os.path.exists(stamp):
        for aar in all_aars:
            unpack_classes(aar, f"{TARGET}/classes" if os.path.basename(aar) in main_names else f"{TARGET}/test-classes")
        open(stamp, "w").close()

    libraries = [unpack_resources(aar) for aar in main_aars]
    gen = f"{WORK}/gen"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
               "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", WORK, "-F", f"{TARGET}/resources.ap_",
               "-S", "src/main/res"]
    for _, _, res_dir in libraries:
        if res_dir:
            command += ["-S", res_dir]
    subprocess.run(command, check=True)

    app_symbols = parse_symbols(open(f"{WORK}/R.txt").read())
    for package, symbols, _ in libraries:
        wanted = set(parse_symbols(symbols))
        if wanted and package != "com.weltazo.chat":
            path = os.path.join(gen, package.replace(".", "/"), "R.java")
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "w") as handle:
                handle.write(r_java(package, wanted, app_symbols))
    sources = glob.glob(f"{gen}/**/*.java", recursive=True)
    subprocess.run(["javac", "-nowarn", "-d", f"{TARGET}/classes", *sources], check=True)

    config_dir = f"{TARGET}/test-classes/com/android/tools"
    os.makedirs(config_dir, exist_ok=True)
    with open(f"{config_dir}/test_config.properties", "w") as handle:
        handle.write(f"android_merged_manifest={os.path.abspath(MANIFEST)}\n"
                     f"android_resource_apk={os.path.abspath(TARGET + '/resources.ap_')}\n"
                     "android_custom_package=com.weltazo.chat\n")

    stub = f"{TARGET}/stub"
    os.makedirs(stub, exist_ok=True)
    if not os.path.exists(f"{stub}/truststore.p12"):
        store = ["-storetype", "PKCS12", "-storepass", "changeit"]
        subprocess.run(["keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=community-chat.example", "-ext",
                        "san=dns:community-chat.example,dns:*.community-chat.example,dns:localhost",
                        "-keystore", f"{stub}/keystore.p12", *store], check=True)
        subprocess.run(["keytool", "-exportcert", "-alias", "stub", "-keystore", f"{stub}/keystore.p12", *store,
                        "-file", f"{stub}/stub.crt"], check=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", f"{stub}/stub.crt",
                        "-keystore", f"{stub}/truststore.p12", *store], check=True)
    with open(f"{stub}/hosts", "w") as handle:
        handle.write("127.0.0.1 localhost www.community-chat.example community-chat.example\n")


if __name__ == "__main__":
    main()
