#!/usr/bin/env python3
"""Packages the manifest and string resources with Debian's aapt into target/probe.ap_ and tells
Robolectric where they are (com/android/tools/test_config.properties).

aapt (1) always gives type id 1 to attr, so public.xml pins the strings at type 2; this swaps
types 1 and 2 in resources.arsc, which puts the strings at R.java's ids (0x7F01xxxx).
"""
import os
import struct
import subprocess
import zipfile

root = os.path.realpath(os.path.join(os.path.dirname(__file__), ".."))
target = os.path.join(root, "target")
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
linked = os.path.join(target, "probe-aapt.ap_")
apk = os.path.join(target, "probe.ap_")


def swap_types(table):
    table = bytearray(table)
    pos = struct.unpack_from("<H", table, 2)[0]
    while pos < len(table):
        kind, header, size = struct.unpack_from("<HHI", table, pos)
        if kind == 0x0200:
            # The package's type-string pool names type id i at offset i - 1.
            offsets = pos + struct.unpack_from("<I", table, pos + 268)[0] + 28
            table[offsets:offsets + 8] = table[offsets + 4:offsets + 8] + table[offsets:offsets + 4]
            inner = pos + header
            while inner < pos + size:
                kind, _, inner_size = struct.unpack_from("<HHI", table, inner)
                # Type-spec (0x0202) and type (0x0201) chunks hold their type id at byte 8.
                if kind in (0x0201, 0x0202) and table[inner + 8] in (1, 2):
                    table[inner + 8] = 3 - table[inner + 8]
                inner += inner_size
        pos += size
    return bytes(table)


os.makedirs(target, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-M", manifest, "-S", os.path.join(root, "src/main/res"),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", linked], check=True)
with zipfile.ZipFile(linked) as source, zipfile.ZipFile(apk, "w") as out:
    for item in source.infolist():
        data = source.read(item)
        out.writestr(item, swap_types(data) if item.filename == "resources.arsc" else data)
config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
              "android_custom_package=dev.briledor.probe\n")
