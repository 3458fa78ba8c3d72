#!/usr/bin/env python3
"""Run by android-res.sh after aapt. Gives the resource table the type ids of the committed R
classes where aapt v1 can't: it insists that type 1 be attr, while androidx.fragment.R gives anim
0x7f01 and attr 0x7f04. public.xml therefore pins attr under type 1 and anim under type 4 (entry
ids as committed), and this script swaps the two type ids everywhere they occur: the package's
type chunks and type names in resources.arsc, every reference in its values and styles, every
compiled XML in the .ap_ (resource maps and attribute values), and the generated R.java files.
Usage: android-res-types.py RESOURCES_AP GEN_R_DIR"""
import os, re, struct, sys, zipfile

SWAP = {0x01: 0x04, 0x04: 0x01}
REFERENCE_TYPES = {0x01, 0x02, 0x07, 0x08}  # reference, attribute, dynamic reference/attribute


def remap(res_id):
    if res_id >> 24 == 0x7f and (res_id >> 16) & 0xff in SWAP:
        return (res_id & 0xff00ffff) | SWAP[(res_id >> 16) & 0xff] << 16
    return res_id


def patch_u32(buf, off):
    struct.pack_into('<I', buf, off, remap(struct.unpack_from('<I', buf, off)[0]))


def patch_value(buf, off):
    """A Res_value: size(2) res0(1) dataType(1) data(4)."""
    if buf[off + 3] in REFERENCE_TYPES:
        patch_u32(buf, off + 4)


def patch_arsc(buf):
    _, header_size, _ = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < len(buf):
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            patch_package(buf, pos, chsize, csize)
        pos += csize


def patch_package(buf, start, header_size, size):
    type_strings = struct.unpack_from('<I', buf, start + 268)[0]
    swap_type_names(buf, start + type_strings)
    pos = start + header_size
    while pos < start + size:
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype in (0x0201, 0x0202):  # type, typeSpec: the id is the first byte after the header
            buf[pos + 8] = SWAP.get(buf[pos + 8], buf[pos + 8])
        if ctype == 0x0201:
            patch_type(buf, pos, chsize)
        pos += csize


def swap_type_names(buf, pool):
    """Type name i names type id i+1: swapping two string offsets swaps the names."""
    _, header_size, _, count = struct.unpack_from('<HHII', buf, pool)
    offsets = pool + header_size
    for a, b in SWAP.items():
        if a < b and b <= count:
            oa, ob = offsets + 4 * (a - 1), offsets + 4 * (b - 1)
            va, vb = struct.unpack_from('<I', buf, oa)[0], struct.unpack_from('<I', buf, ob)[0]
            struct.pack_into('<I', buf, oa, vb)
            struct.pack_into('<I', buf, ob, va)


def patch_type(buf, pos, header_size):
    entry_count, entries_start = struct.unpack_from('<II', buf, pos + 12)
    for i in range(entry_count):
        offset = struct.unpack_from('<I', buf, pos + header_size + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        entry = pos + entries_start + offset
        entry_size, flags = struct.unpack_from('<HH', buf, entry)
        if flags & 0x0001:  # a bag: key, parent, count, then (name, Res_value) pairs
            patch_u32(buf, entry + 8)
            count = struct.unpack_from('<I', buf, entry + 12)[0]
            item = entry + entry_size
            for _ in range(count):
                patch_u32(buf, item)
                patch_value(buf, item + 4)
                item += 12
        else:
            patch_value(buf, entry + entry_size)


def patch_xml(buf):
    _, header_size, _ = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < len(buf):
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:  # resource map: the attribute names' ids
            for off in range(pos + chsize, pos + csize, 4):
                patch_u32(buf, off)
        elif ctype == 0x0102:  # start element: its attributes' typed values
            ext = pos + chsize
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                patch_value(buf, ext + attr_start + i * attr_size + 12)
        elif ctype == 0x0104:  # CDATA
            patch_value(buf, pos + chsize + 4)
        pos += csize


def main(ap, gen_r):
    with zipfile.ZipFile(ap) as z:
        items = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(ap + '.tmp', 'w') as out:
        for info, data in items:
            buf = bytearray(data)
            if info.filename == 'resources.arsc':
                patch_arsc(buf)
            elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
                patch_xml(buf)
            out.writestr(info, bytes(buf))
    os.replace(ap + '.tmp', ap)
    hex_id = re.compile(r'0x7f0([14])([0-9a-f]{4})')
    for root, _, files in os.walk(gen_r):
        for name in files:
            path = os.path.join(root, name)
            with open(path) as f:
                text = f.read()
            with open(path, 'w') as f:
                f.write(hex_id.sub(lambda m: '0x7f0%d%s' % (SWAP[int(m.group(1))], m.group(2)), text))


if __name__ == '__main__':
    main(*sys.argv[1:])
