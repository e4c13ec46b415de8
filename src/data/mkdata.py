#!/usr/bin/env python3
"""Writes src/main/resources/dd.dat and src/main/resources/stmaps (stdlib only).

Run from anywhere: python3 src/data/mkdata.py
Formats: shared data.md, sections 1 (dd.dat) and 2 (stmaps). Labels come from labels.tsv
beside this file (header `idx en fr it de es`, tab separated, UTF-8).
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'main', 'resources')

# ---------------------------------------------------------------- dd.dat: scripts (data.md 1.4-1.6)
# A script is a list of ints: -3 hurt box, -4 attack box + index, -7 index, -5 move, frame
# `wait flags p1 p2 p3 p4`, -1 end, -2 t jump. Records must come in the order -2 -3 -4 -7 -5 frame.
BOX = [-15, 30, 30, 30, -5, 10]        # slot1 = slot2, so every box slot reading gives one box
H = [-3] + BOX
END = [-1]
LOOP = [-2, 0]


def A(r): return [-4] + BOX + [r]
def I(r): return [-7, r]
def F(w, f, p): return [w, f, p, -1, -1, p]   # p is both the drawn part and the hold row
def MOVE(dx): return [-5, dx, 0, 0]


# frame flags: 1 end of action, 4 attack active, 8 hittable, 16 event, 32 flicker
L = H + F(6, 8, 0) + F(6, 8, 1) + LOOP
E = H + F(6, 8, 1) + F(6, 8, 0) + END
def E2(r): return H + A(r) + I(r) + F(6, 8, 1) + F(6, 8, 0) + END
D = F(12, 0, 1) + END
def ATK(r): return H + A(r) + I(r) + F(3, 8, 1) + F(3, 12, 1) + F(3, 8, 0) + END
def M(r): return H + A(r) + I(r) + F(10, 28, 1) + END
def W(r): return H + A(r) + I(r) + F(3, 12, 1) + F(0, 24, 1) + F(3, 8, 0) + END
T = F(2, 16, 1) + END
V = F(20, 0, 1) + END
G = F(2, 16, 1) + F(4, 16, 0) + END
def K(r): return A(r) + I(r) + F(6, 0, 1) + F(0, 4, 1) + F(6, 16, 1) + END

FIGHTER_STATES = {   # state -> script, the same for types 0..5 except states 34 and 35
    3: ATK(0), 4: ATK(1), 5: ATK(2), 26: ATK(2), 33: ATK(2), 40: ATK(2), 41: ATK(2), 42: ATK(3),
    8: M(3), 38: M(3), 39: M(3), 43: M(3), 50: M(3),
    25: W(3), 27: W(3), 29: W(3), 48: W(2),
    21: T, 22: V, 46: G, 47: E2(2),
}
for s in (0, 1, 2, 6, 20, 23, 30, 31, 32, 49, 51):
    FIGHTER_STATES[s] = L
for s in (7, 9, 10, 11, 12, 24, 28, 36, 37, 44, 45):
    FIGHTER_STATES[s] = E
for s in range(13, 20):
    FIGHTER_STATES[s] = D
STATE_34 = [D, E, ATK(3), E, M(3), ATK(3)]    # death (0), dash (4), attacks (2, 5)
STATE_35 = [E, E, E2(2), E, K(2), E]          # guard (0), grab-throw (2), grab-kick (4)


def fighter(t):
    s = dict(FIGHTER_STATES)
    s[34], s[35] = STATE_34[t], STATE_35[t]
    if t == 3:                         # type 3 uses state 33 for any weapon, so it must release it
        s[33] = W(3)
    return [s[i] for i in range(52)]


def WALK(dx, w, f): return A(4) + I(4) + MOVE(dx) + F(w, f, 0) + LOOP   # type 6 walkers
WALK_R, WALK_L, RUN_R, RUN_L = WALK(2, 2, 0), WALK(-2, 2, 0), WALK(4, 1, 4), WALK(-4, 1, 4)
POP_UP = A(4) + I(4) + F(4, 0, 0) + F(4, 4, 0) + F(4, 0, 0) + END
SCRIPTS = [fighter(t) for t in range(6)] + [
    [POP_UP, WALK_R, RUN_R, WALK_L, RUN_L, RUN_R, RUN_L, RUN_R, RUN_L],   # 6 level-3 objects
    [F(3, 0, 0) + END,                                                    # 7 hit spark
     (F(8, 0, 1) + F(8, 0, -1)) * 3 + END,                                #   GO arrow
     F(30, 0, 2) + END],                                                  #   boss marker
    [],                                                                   # 8 weapons: none
]

# ---------------------------------------------------------------- dd.dat: sprite parts, hold points
# part = (x, y, w, h, anchor x, anchor y) in the type's image
FIGHTER_PARTS = [(0, 0, 24, 48, 12, 48), (24, 0, 24, 48, 12, 48)]   # 48x48 sheets
WEAPON_BASE = [0, 8, 17, 26]           # yOffsets: part = base[subKind] + step
PARTS = [FIGHTER_PARTS] * 6 + [
    [(0, 0, 16, 16, 8, 16)],                                               # wl3.png 16x16
    [(0, 0, 16, 16, 8, 8), (16, 0, 16, 16, 0, 0), (32, 0, 16, 16, 8, 64)],  # efx.png 48x16
    [(16 * sum(p >= b for b in WEAPON_BASE[1:]), 0, 16, 16, 8, 8) for p in range(34)],  # itm 64x16
]
# hold rows [depth, dx, dy, weapon part] per grip (= weapon subKind); rows 0 and 1 are the same
HOLD = [[[(1, 10, -20, WEAPON_BASE[g])] * 2 for g in range(4)]] * 6 + [[[]] * 4] * 3


# ---------------------------------------------------------------- dd.dat: packing (data.md 1.1-1.3)
def chunk(tag, payload):
    payload += b'\0' * (-len(payload) % 4)
    return struct.pack('>ii', tag, len(payload)) + payload


def table(tag, counts, words):
    values = [len(counts)] + list(counts) + list(words)
    return chunk(tag, struct.pack('>%di' % len(values), *values))


def words_of(data, pad):
    data += bytes([pad]) * (-len(data) % 4)
    return list(struct.unpack('>%di' % (len(data) // 4), data))


def tables():
    sums, sum_counts, code, code_counts = [], [], [], []
    for scripts in SCRIPTS:
        pool, start, offsets = [], {}, []
        for s in scripts:                  # states with equal scripts share one copy
            if tuple(s) not in start:
                start[tuple(s)] = len(pool)
                pool += s
            offsets.append(start[tuple(s)])
        sums += [b - a for a, b in zip([0] + offsets, offsets)]
        sum_counts.append(len(offsets))
        w = words_of(bytes(v + 100 for v in pool), 100)
        code += w
        code_counts.append(len(w))
    shapes, shape_counts = [], []
    for parts in PARTS:
        w = words_of(bytes(v + 64 * (i >= 4) for p in parts for i, v in enumerate(p)), 0)
        shapes += w
        shape_counts.append(len(w))
    grids, grid_counts = [], []
    for grips in HOLD:
        for rows in grips:
            grids += words_of(bytes(v + 128 for r in rows for v in r), 0)
            grid_counts.append(len(rows))
    return (table(911470546, sum_counts, sums) + table(878698705, code_counts, code)
            + table(887091153, shape_counts, shapes) + table(966262737, grid_counts, grids))


LANG_TAGS = [-30106927, -30106926, -30106924, -30106920, -30106913]   # en fr it de es


def labels():
    path = os.path.join(HERE, 'labels.tsv')
    if not os.path.exists(path):            # a few rows to test with; never replaces a real file
        with open(path, 'w', encoding='utf-8') as f:
            f.write('idx\ten\tfr\tit\tde\tes\n0\tLoading...\n3\tOK\n4\tBack\n205\tSTAGE \n')
    with open(path, encoding='utf-8') as f:
        rows = [line.rstrip('\r\n').split('\t') for line in f][1:]
    text = {int(r[0]): r[1:] for r in rows if r and r[0].strip()}
    out = b''
    for lang, tag in enumerate(LANG_TAGS):
        strings = [(text.get(i, []) + [''] * 5)[lang] for i in range(max([205] + list(text)) + 1)]
        data = b''.join(s.encode('latin-1') + b'\1' for s in strings)
        assert data.count(b'\1') == len(strings), 'byte 0x01 inside a label'
        out += chunk(tag, data)
    return out


# ---------------------------------------------------------------- stmaps (data.md 2)
WIDTHS = [80, 107, 99]
TILE_COLUMN = [0] * 6 + [1] * 8        # row 0 = bottom: floor tile 0, wall tile 1
PALETTE_TO = [[0xFF0000], [0x00C000], [0x00C0C0], [0x800080], [0xC0C000], [0x0080FF]]  # 0xBBGGRR
PALETTE_FROM = [[0xC00000]] * 6        # 0xRRGGBB in the sprite PLTE
DIGITS = ([(6 * d, 0, 5, 9, 0, 0) for d in range(10)] * 3
          + [(60, 0, 20, 9, 0, 0), (80, 0, 12, 9, 0, 0), (92, 0, 9, 9, 0, 0), (101, 0, 5, 9, 0, 0)])
POP_POINTS = [(x, 0) for x in range(620, 800, 20)]   # 9 [map x, height] in the L3 segment 610..800
DAMAGE = [[16] * 8] * 4
CHECKPOINTS = [(300, 1, 4, 340, 20), (300, 2, 5, 340, 20), (300, 1, 3, 340, 20)]
SPAWNS = [(1, 15, -1), (2, 50, -1), (3, 15, 0), (8, 0, 1), (4, 70, -1), (5, 100, -1)]
CHAIN = [(1, 260, 40, 0, 0)]
SPEEDS = [(131072, 65536, -524288, 196608, 65536)] + [(65536, 65536, -524288, 131072, 65536)] * 5
BLOCK_MAP = [(1, 10, 8, 19, 0), (1, 11, 8, 19, 0), (2, 12, 8, 19, 0),
             (3, 13, 3, 13, 0), (8, 19, 8, 19, 0), (3, 13, 3, 13, 0)]
BLOCK_ATTRS = [(4, 100, 0), (4, 100, 0), (6, 200, 1), (8, 300, 1), (4, 0, 3), (10, 500, 1)]
PICKUP_BOXES = [(-15, -10, 30, 20)] * 4
PICKUP_MASKS = [15] * 6
THROWN_BOXES = [(-6, 30, 12, 30, -5, 10, 3, 3)] * 4   # x -6..6: clear of the thrower's box
EVENTS = [  # [trigger, cmd, x, lane, flags, arg]; last trigger < 0
    [(0, -2, 0, 0, 8, 7), (0, -1, 2, 0, 1, 10), (0, 0, 200, 20, 2, 0), (0, 3, 120, 40, 0, 0),
     (291, -2, 0, 0, 8, 7), (291, -1, 1, 0, 33, 10), (291, 2, 450, 30, 0, 0),
     (601, -1, 1, 0, 1, 0), (601, 1, 700, 30, 12, 10), (-1, 0, 0, 0, 0, 0)],
    [(0, -2, 0, 0, 8, 8), (0, -1, 1, 0, 1, 10), (0, 0, 120, 20, 16, 0),
     (181, -1, 1, 0, 1, 10), (181, 2, 300, 30, 0, 0),
     (341, -2, 0, 0, 8, 8), (341, -1, 1, 0, 33, 10), (341, 4, 450, 30, 0, 0),
     (551, -1, 1, 0, 1, 10), (551, 0, 650, 20, 0, 0),
     (761, -1, 1, 0, 1, 0), (761, 4, 950, 30, 12, 10), (-1, 0, 0, 0, 0, 0)],
    [(0, -2, 0, 0, 8, 9), (0, -1, 1, 0, 1, 10), (0, 0, 130, 20, 0, 0),
     (177, -2, 0, 0, 8, 9), (177, -1, 1, 0, 33, 10), (177, 1, 420, 30, 0, 0),
     (177, -3, 300, 10, 0, 0), (177, -4, 500, 50, 0, 0),
     (521, -1, 1, 0, 1, 10), (521, -5, 700, 0, 0, 0), (521, -6, 700, 0, 0, 0),
     (521, 1, 700, 30, 0, 0),
     (801, -1, 1, 0, 1, 0), (801, 5, 900, 30, 12, 10), (-1, 0, 0, 0, 0, 0)],
]
FLOOR_CELL = 0                         # cell byte (type index << 3) | height index: free, height 0


def shorts(values):                    # code 0
    return struct.pack('>h%dH' % len(values), len(values), *values)


def byte_list(values):                 # code 2
    return struct.pack('>h%db' % len(values), len(values), *values)


def rows(code, table):                 # codes 5 (int), 6 (short), 7 (byte)
    fmt = {5: 'i', 6: 'h', 7: 'b'}[code]
    return struct.pack('b', len(table)) + b''.join(
        struct.pack('>b%d%s' % (len(r), fmt), len(r), *r) for r in table)


def grid(columns):                     # code 8: a repeated column refers back to its first copy
    out, first = [len(columns)], {}
    for k, col in enumerate(columns):
        if tuple(col) in first:
            out.append(-first[tuple(col)] - 1)
        else:
            first[tuple(col)] = k
            out += col
    return struct.pack('%db' % len(out), *out)


def tile_map(width):
    ids = TILE_COLUMN * width
    return shorts([ids[i] << 8 | ids[i + 1] for i in range(0, len(ids), 2)])


def stmaps():
    return b''.join([tile_map(w) for w in WIDTHS] + [
        rows(5, PALETTE_TO), rows(5, PALETTE_FROM), rows(7, DIGITS),
        rows(5, POP_POINTS), rows(5, POP_POINTS), rows(6, DAMAGE), rows(6, CHECKPOINTS),
        rows(7, SPAWNS), rows(6, CHAIN), rows(5, SPEEDS), rows(7, BLOCK_MAP), rows(6, BLOCK_ATTRS),
        rows(7, PICKUP_BOXES), byte_list(PICKUP_MASKS), rows(7, THROWN_BOXES)]
        + [rows(6, e) for e in EVENTS] + [grid([[FLOOR_CELL] * 6] * w) for w in WIDTHS])


def main():
    dd = labels() + tables()
    assert len(dd) <= 20480, 'dd.dat is %d bytes, the game reads 20480' % len(dd)
    os.makedirs(OUT, exist_ok=True)
    for name, data in (('dd.dat', dd), ('stmaps', stmaps())):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%s: %d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
