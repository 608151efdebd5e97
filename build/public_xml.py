#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the code's resource-id constant classes.

Each constant whose resource the app or a library defines is pinned to the number the code holds. Every ViewIds
name that no library's values declare goes into ids.xml: aapt can't pin an id that only a layout's @+id makes.
AnimResources is left out: aapt v1 keeps type 0x01 for attr, so it takes its ids from R.
Run it after a build (it reads target/resources.ap_ and the unpacked AARs), then build again:
python3 build/public_xml.py
"""
import glob, re, subprocess

JAVA = "src/main/java/"
CLASSES = {  # constant class -> resource type
    "com/zalvatro/omnigif/ViewIds.java": "id",
    "com/zalvatro/omnigif/StringResourceIds.java": "string",
    "com/zalvatro/omnigif/IntegerIds.java": "integer",
    "com/zalvatro/omnigif/MenuIds.java": "menu",
    "com/zalvatro/omnigif/ArrayResources.java": "array",
    "com/zalvatro/omnigif/RawResourceIds.java": "raw",
    "com/zalvatro/omnigif/StyleIds.java": "xml",
    "app/resources/ResourceIds.java": "animator",
}
ASSIGN = re.compile(r"\b(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;")


def constants(path):
    return [(name, int(value, 0)) for name, value in ASSIGN.findall(open(JAVA + path).read())]


def defined():
    dump = subprocess.run(["aapt", "dump", "resources", "target/resources.ap_"], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ [\w.]+:(\w+)/(\w+):", dump))


def library_ids():
    names = set()
    for xml in glob.glob("target/aar-unpacked/*/res/values*/*.xml"):
        text = open(xml, encoding="utf-8").read()
        names.update(re.findall(r'<item type="id" name="(\w+)"', text))
        names.update(re.findall(r'<item name="(\w+)" type="id"', text))
    return names


have = defined()
view_ids = [name for name, _ in constants("com/zalvatro/omnigif/ViewIds.java")]
with open("src/main/res/values/ids.xml", "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/public_xml.py: the ViewIds names that no '
              "library's values declare. -->\n<resources>\n")
    out.writelines('    <item type="id" name="%s"/>\n' % n for n in sorted(set(view_ids) - library_ids()))
    out.write("</resources>\n")
have.update(("id", n) for n in view_ids)
with open("src/main/res/values/public.xml", "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/public_xml.py: the numbers the code\'s '
              'constant classes hold. -->\n<resources>\n')
    for path, rtype in CLASSES.items():
        for name, value in constants(path):
            if (rtype, name) in have:
                out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (rtype, name, value))
    out.write("</resources>\n")
