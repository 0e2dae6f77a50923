#!/usr/bin/env python3
"""Build step run by pom.xml (generate-sources): puts the classes of every AAR
on the class path, links the app's and the AARs' resources with Debian's aapt into the R classes
and the resource package, and writes Robolectric's test config."""
import os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Packages whose R the files import besides the manifest's own.
OWN_PACKAGES = ['res', 'app.boardingpass']


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar = os.path.join(TARGET, 'aar', 'jars', os.path.basename(aar) + '-' + name.replace('/', '_'))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                        if not entry.startswith('META-INF/') or entry.endswith('.kotlin_module'):
                            j.extract(entry, into)


def unpack_res(aar):
    """Returns the AAR's package when it has resources, after copying them aapt-ready."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return None
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        out = os.path.join(TARGET, 'aar', 'res', os.path.basename(aar))
        for name in names:
            data = z.read(name)
            if name.endswith('.xml'):
                text = data.decode('utf-8')
                text = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
                text = '\n'.join(l for l in text.split('\n') if 'android:lStar' not in l)
                data = text.encode('utf-8')
            dest = os.path.join(out, name)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(data)
        return package, os.path.join(out, 'res')


def main():
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    main_dir = os.path.join(TARGET, 'aar', 'main')
    test_dir = os.path.join(TARGET, 'aar', 'test')
    main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
    test_aars = [a for a in (sorted(os.listdir(test_dir)) if os.path.isdir(test_dir) else []) if a not in main_aars]
    packages, res_dirs = [], []
    for aar in main_aars:
        unpack_classes(os.path.join(main_dir, aar), classes)
        found = unpack_res(os.path.join(main_dir, aar))
        if found:
            packages.append(found[0])
            res_dirs.append(found[1])
    for aar in test_aars:
        unpack_classes(os.path.join(test_dir, aar), test_classes)

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(TARGET, 'app.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', FRAMEWORK, '-J', gen, '--extra-packages', ':'.join(packages + OWN_PACKAGES), '-F', apk]
    subprocess.run(cmd, check=True)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cyvovo.cyvovo\n'
                % (manifest, apk))


main()
