#!/usr/bin/env python3
"""Writes the placeholder images and sounds into src/main/resources (stdlib only).

Run from anywhere: python3 src/data/mkmedia.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'main', 'resources')
CLEAR = (0, 0, 0, 0)
RED = (192, 0, 0)  # 0xC00000: the colour the stage palette tables swap in the indexed fighter sheets


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(name, w, h, pal, px, rgba=False):
    """pal: list of (r,g,b) or (r,g,b,a); px(x, y) -> palette index.
    Writes colour type 3 (8-bit indexed, tRNS if any alpha < 255) or, with rgba, colour type 6."""
    if rgba:
        rows = b''.join(b'\0' + b''.join(bytes((tuple(pal[px(x, y)]) + (255,))[:4]) for x in range(w))
                        for y in range(h))
        head, extra = struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0), b''
    else:
        rows = b''.join(b'\0' + bytes(px(x, y) for x in range(w)) for y in range(h))
        head = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
        extra = chunk(b'PLTE', b''.join(bytes(c[:3]) for c in pal))
        alpha = [c[3] if len(c) > 3 else 255 for c in pal]
        if min(alpha) < 255:  # tRNS only as long as the last translucent entry
            last = max(i for i, a in enumerate(alpha) if a < 255)
            extra += chunk(b'tRNS', bytes(alpha[:last + 1]))
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + extra
        + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def solid(name, w, h, colour):
    png(name, w, h, [colour], lambda x, y: 0)


def cells(name, w, h, cw, ch, inset, colour, rgba=False):
    """Transparent sheet of cw x ch cells, each filled with colour except an inset-px margin."""
    inside = lambda x, y: inset <= x % cw < cw - inset and inset <= y % ch < ch - inset
    png(name, w, h, [CLEAR, colour], lambda x, y: 1 if inside(x, y) else 0, rgba)


def wav(name, freq, secs=0.15, rate=8000):
    n = int(rate * secs)
    period = rate / freq
    pcm = bytes(128 + (1 if (i % period) < period / 2 else -1) * int(48 * (n - i) / n) for i in range(n))
    put(name, b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt '
        + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', n) + pcm)


def midi(name, note):
    events = (b'\x00\xff\x51\x03\x07\xa1\x20'            # tempo 500000 us per quarter (120 bpm)
              + b'\x00\xc0\x00'                         # program 0, channel 0
              + bytes((0, 0x90, note, 100))             # note on
              + b'\x83\x00' + bytes((0x80, note, 0))    # note off after 384 ticks (two quarters)
              + b'\x00\xff\x2f\x00')                    # end of track
    put(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 192) + b'MTrk' + struct.pack('>I', len(events)) + events)


# Tile sheets: tile 0 (x 0..9) floor, tile 1 (x 10..19) wall, everything else one fill colour.
for i, (floor, wall, fill) in enumerate([((150, 130, 100), (110, 90, 70), (40, 40, 48)),
                                         ((110, 120, 130), (70, 80, 100), (30, 36, 50)),
                                         ((120, 100, 130), (80, 50, 70), (50, 30, 40))], 1):
    png('st%d.png' % i, 128, 58, [fill, floor, wall], lambda x, y: (x // 10 + 1) if x < 20 and y < 10 else 0)

solid('spl.png', 176, 208, (20, 40, 90))
solid('lgo.png', 125, 81, (200, 160, 40))
solid('ovr.png', 125, 81, (130, 30, 30))
solid('csr.png', 18, 19, (255, 220, 0))
solid('fce.png', 46, 46, (230, 180, 140))
solid('scr.png', 112, 10, (255, 255, 255))

# Fighter sheets 48x48: two 24x48 poses, a rectangle inset 2 px on a transparent background.
for n in ('bil', 'zak', 'abo', 'lin'):
    cells(n + '.png', 48, 48, 24, 48, 2, RED)            # indexed, index 0 transparent, index 1 = 0xC00000
cells('bur.png', 48, 48, 24, 48, 2, (0, 140, 60), True)  # truecolour + alpha
cells('wil.png', 48, 48, 24, 48, 2, (110, 0, 170), True)

cells('wl3.png', 16, 16, 16, 16, 1, (160, 110, 60))
cells('efx.png', 48, 16, 16, 16, 2, (255, 255, 120))
cells('itm.png', 64, 16, 16, 16, 2, (0, 200, 220))

for n, f in (('hit_p', 880), ('hit_k', 660), ('special', 1320), ('drumcan', 330), ('toge', 1760)):
    wav(n + '.wav', f)
put('muti.amr', b'#!AMR\n' + b'\x7c' * 10)  # AMR-NB, ten NO_DATA frames (0.2 s)
for n, note in (('title', 60), ('st1', 62), ('st2', 64), ('st3', 65), ('boss', 55), ('clear', 72)):
    midi(n + '.mid', note)
