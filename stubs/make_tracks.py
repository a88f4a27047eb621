#!/usr/bin/env python3
"""Stand-in for the album's track server, which cannot be had here: makes one small MP3 file for
each track of the album arrays in src/main/res/values/arrays.xml, with ID3 tags (title, artist,
album, genre, year), under stubs/tracks/, where `python3 -m http.server` serves them at the URLs
that the arrays name. The audio is silence."""
import os
import re
import struct
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, "..", "src", "main", "res", "values")

# MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: a 4-byte header and 413 bytes of silence
FRAME = bytes([0xFF, 0xFB, 0x90, 0x00]) + bytes(413)


def text_frame(frame_id, text):
    data = b"\x00" + text.encode("latin-1")
    return frame_id.encode() + struct.pack(">I", len(data)) + b"\x00\x00" + data


def id3(tags):
    body = b"".join(text_frame(k, v) for k, v in tags.items())
    size = len(body)
    syncsafe = bytes([(size >> 21) & 0x7F, (size >> 14) & 0x7F, (size >> 7) & 0x7F, size & 0x7F])
    return b"ID3\x03\x00\x00" + syncsafe + body


def arrays():
    root = ET.parse(os.path.join(RES, "arrays.xml")).getroot()
    return {a.get("name"): [i.text for i in a] for a in root.findall("string-array")}


def main():
    strings = {s.get("name"): s.text for s in ET.parse(os.path.join(RES, "strings.xml")).getroot()}
    data = arrays()
    for name, files in data.items():
        album = re.fullmatch(r"(audio\d+)_files", name)
        if not album:
            continue
        titles = data[album.group(1) + "_titles"]
        for url, title in zip(files, titles):
            path = os.path.join(HERE, "tracks", *re.sub(r"^https?://[^/]+/", "", url).split("/"))
            os.makedirs(os.path.dirname(path), exist_ok=True)
            tags = {"TIT2": title, "TPE1": "Stand-in Artist",
                    "TALB": strings.get(album.group(1) + "_title", album.group(1)),
                    "TCON": "Pop", "TYER": "2000"}
            with open(path, "wb") as f:
                f.write(id3(tags) + FRAME * 20)


if __name__ == "__main__":
    main()
