#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the plainest form the code reads.

Run from the project root: python3 tools/make_resources.py
The formats are described in README.md. Art is blank (one flat colour per image) and sounds are
silent.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(v):
    return struct.pack('>B', v & 0xFF)


def s8(v):
    return struct.pack('>b', v)


def u16(v):
    return struct.pack('>H', v & 0xFFFF)


def s16(v):
    return struct.pack('>h', v)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(width, height, rgba):
    """A PNG of one flat colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b'\0' + bytes(rgba) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def slots(parts):
    """openStream's layout: a count, the 4-byte end offset of every slot, then the slots."""
    out = u16(len(parts))
    end = 0
    for part in parts:
        end += len(part)
        out += struct.pack('>I', end)
    return out + b''.join(parts)


# ---------------------------------------------------------------- texts (/s)

SPEAKER = 36
texts = [''] * 68
texts[0] = 'TS^Version |^^A side-scrolling action game.$Thanks for playing!'
texts[2] = '.,!?'
texts[4] = 'Help^Left and right walk, up jumps, fire attacks.$The left soft key pauses.^Touch a flag to keep your place.'
texts[6] = 'Stage '
texts[7:9] = ['On', 'Off']
texts[9:19] = ['No', 'Yes', 'Back', 'OK', 'Back', 'OK', 'Skip', 'Next', '', '']
texts[19:25] = ['Resume', 'Sound', 'Help', 'Restart', 'Main menu', 'Exit']
texts[27:32] = ['Enable sound?', 'Start a new game?', 'Exit the game?', 'Restart the stage?', 'Back to the menu?']
texts[32:36] = ['Red', 'Blue', 'Green', 'Choose']
# Speaker texts: the first two letters pick the portrait and are not shown.
texts[SPEAKER:SPEAKER + 2] = ['CHHello there! Press a key to read on, this line takes a second page.',
                              'SAThe exit is to the right. Good luck!']
texts[49:57] = ['Harbour', 'Market', 'Desert', 'Sky run', 'Snow', 'Ice cave', 'Station', 'Space run']
texts[57:65] = ['New game', 'Stage select', 'Sound', 'Help', 'About', 'Exit', 'On', 'Off']
texts[65:68] = ['Stage', 'clear!', 'Try again']
write('s', u16(len(texts)) + b''.join(u16(len(t.encode('utf-8'))) + t.encode('utf-8') for t in texts))

# ---------------------------------------------------------------- images

COLOURS = {
    'net': (255, 255, 255, 255), 'sina': (255, 255, 255, 255), 'gameloft': (0, 0, 0, 255),
    'splash': (80, 20, 90, 255), 'loading_1': (255, 220, 0, 255), 'loading_2': (60, 60, 60, 255),
    'item': (250, 200, 0, 255), 'interface': (120, 120, 200, 255), 'shadow': (20, 20, 20, 255),
    'cover': (90, 90, 90, 255), 'ring': (200, 200, 255, 255), 'help': (90, 160, 90, 255),
    'sand': (220, 190, 120, 255), 'shelf': (120, 80, 40, 255), 'misc': (150, 150, 150, 255),
    'backactor': (100, 100, 140, 255), 'tree': (40, 120, 40, 255), 'snow': (240, 240, 250, 255),
    'space': (0, 0, 40, 255), 'door': (110, 60, 30, 255),
}
SIZES = {'net': (64, 32), 'sina': (64, 32), 'gameloft': (64, 32), 'splash': (128, 120),
         'loading_1': (8, 8), 'loading_2': (108, 10)}
for name, colour in COLOURS.items():
    w, h = SIZES.get(name, (128, 64))
    write(name + '.png', png(w, h, colour))
# Tile kits are 8 tiles (64 px) wide: _b is the back layer, _f the front one.
for kit, (back, front) in enumerate([((60, 110, 170, 255), (90, 60, 30, 255)),
                                     ((200, 220, 240, 255), (110, 110, 130, 255)),
                                     ((10, 10, 40, 255), (130, 130, 150, 255))]):
    write('tilekit%d_b.png' % (kit + 1), png(64, 64, back))
    write('tilekit%d_f.png' % (kit + 1), png(64, 64, front))

# ---------------------------------------------------------------- sprite banks (SpriteBank)
# One module per animation frame part size used below; module k is the k-th size of the set.
HERO = (12, 20)
BANKS = {'spy': (HERO, (255, 255, 255, 255), 5), 'hair': ((12, 6), (200, 120, 40, 255), 1),
         'combo': ((16, 16), (255, 250, 150, 255), 1), 'weapon': ((6, 6), (255, 80, 0, 255), 1),
         'mummy': ((14, 20), (200, 190, 150, 255), 1), 'ninja': ((14, 20), (40, 40, 40, 255), 1),
         'spider': ((16, 12), (120, 0, 120, 255), 1)}
# Variants 0..2 are the three characters' colours; 3 and 4 the fading clones.
VARIANT_COLOURS = [(255, 60, 60), (60, 120, 255), (60, 200, 60), (255, 160, 160), (255, 220, 220)]
for name, ((w, h), colour, variants) in BANKS.items():
    argb = lambda c: struct.pack('>I', (255 << 24) | (c[0] << 16) | (c[1] << 8) | c[2])
    data = u16(1) + u16(0) + u16(0) + u16(w) + u16(h) + u8(variants)
    for v in range(variants):
        data += u8(1) + argb(colour) + argb(VARIANT_COLOURS[v] if variants > 1 else colour)
    write(name, data + png(w, h, colour))

# ---------------------------------------------------------------- animation sets (/a)


def animation(kind, part, box, actions, durations=None, speeds=None, boxes=None, parts=None):
    """One set in Animation.read's layout. Action k shows frame k for durations[k] ticks (2 by
    default) and uses speed entry speeds[k] (a velX, velY, accelX, gravity tuple; none for 0)."""
    durations, speeds, boxes, parts = durations or {}, speeds or {}, boxes or {}, parts or {}
    bank = 81 <= kind <= 87
    sizes = [part[2:]] + sorted({p[2:] for p in parts.values()} - {part[2:]})
    out = u16(kind) + u16(len(sizes))
    for w, h in sizes:
        out += (s16(w) + s16(h)) if bank else (s16(0) + s16(0) + s16(w) + s16(h))
    out += u16(actions) + u16(actions)
    for k in range(actions):
        dx, dy, w, h = parts.get(k, part)
        hit = boxes.get(k, (box, box))
        out += u8(0xC0) + u8(1) + u8(sizes.index((w, h))) + u8(0) + s8(dx) + s8(dy)
        out += b''.join(s8(v) for v in hit[0] + hit[1])
    table = [(0, 0, 0, 0)] + sorted(set(speeds.values()))
    out += u16(actions)
    for k in range(actions):
        out += u8(1) + u8(k) + u8(durations.get(k, 2)) + u8(table.index(speeds.get(k, (0, 0, 0, 0))))
    out += u8(len(table) - 1)
    for entry in table:
        out += b''.join(s16(v) for v in entry)
    return out


HERO_PART = (-6, -20, 12, 20)
HERO_BOX = (-5, -19, 5, 0)
REACH = (HERO_BOX, (0, -19, 30, 0))
FALL = (512, 0, 0, 128)
hero = dict(
    durations={1: 2, 6: 1, 7: 12, 10: 2, 12: 4, 13: 3, 14: 3, 15: 3, 17: 4, 19: 4, 20: 6, 22: 3, 44: 3, 48: 3, 65: 8},
    speeds={1: (512, 0, 0, 0), 6: (512, -1536, 0, 128), 7: (512, 0, 0, 128), 8: FALL, 16: (0, 0, 0, 128),
            11: (0, 0, 0, 0), 17: (-512, 0, 0, 0), 19: (-512, 0, 0, 0), 21: (0, 0, 0, 128), 36: (0, -768, 0, 0),
            37: (0, 768, 0, 0), 56: FALL, 57: FALL},
    boxes={k: REACH for k in list(range(22, 29)) + list(range(41, 49))})
ENEMY = dict(speeds={1: (256, 0, 0, 0), 2: (256, 0, 0, 0), 3: (512, 0, 0, 0), 4: (512, 0, 0, 0)},
             boxes={k: ((-6, -19, 6, 0), (-7, -19, 7, 0)) for k in range(72)})
PICKUP = dict(durations={2: 3, 19: 3})
HUD = dict(parts={0: (0, -18, 128, 18), 37: (0, -8, 7, 7), 41: (0, -8, 10, 8), 39: (0, -18 - 32, 128, 50),
                  4: (0, -25, 22, 22), 5: (0, -25, 22, 22), 6: (0, -25, 22, 22)})
SETS = [
    animation(87, HERO_PART, HERO_BOX, 72, **hero),         # 0 the hero (bank spy)
    animation(86, (-6, -20, 12, 6), HERO_BOX, 72),           # 1 the second character's overlay (bank hair)
    animation(85, (-3, -3, 6, 6), (-3, -3, 3, 3), 8, speeds={0: (768, 0, 0, 0)}),  # 2 shots (bank weapon)
    animation(84, (-8, -16, 16, 16), (-8, -16, 8, 0), 8),    # 3 hit effects (bank combo)
    animation(83, (-7, -20, 14, 20), (-6, -19, 6, 0), 72, **ENEMY),   # 4 enemy, stages 3..5 (bank ninja)
    animation(82, (-8, -12, 16, 12), (-7, -11, 7, 0), 72, **ENEMY),   # 5 enemy, stages 6..7 (bank spider)
    animation(81, (-7, -20, 14, 20), (-6, -19, 6, 0), 72, **ENEMY),   # 6 enemy, stages 0..2 (bank mummy)
] + [animation(76, (-6, -12, 12, 12), (-6, -12, 6, 0), 72, **PICKUP) for _ in range(7, 20)] + [
    animation(73, (0, 0, 16, 16), (-8, -8, 8, 8), 72, **HUD),  # 20 HUD, portraits and markers
    animation(69, (-8, -2, 16, 3), (0, 0, 0, 0), 8),        # 21 the hero's shadow
    animation(80, (-8, -16, 16, 16), (-8, -16, 8, 0), 16),   # 22 traps
    animation(78, (-4, -16, 8, 16), (-6, -16, 6, 0), 8),     # 23 checkpoints and triggers
] + [animation(76, (-6, -12, 12, 12), (-6, -12, 6, 0), 16) for _ in range(24, 27)]
write('a', u16(len(SETS)) + b''.join(u16(len(s)) + s for s in SETS))

# ---------------------------------------------------------------- maps (/p) and levels (/c)

ROWS = 20
FLOOR = 16


def stage_map(cols, blocks):
    """Three layers of cols x ROWS cells: back tiles, front tiles and cell types (1 solid,
    255 empty). The floor is rows FLOOR.., column 0 and the last one are walls."""
    solid = [[r >= FLOOR or c == 0 or c == cols - 1 for c in range(cols)] for r in range(ROWS)]
    for c0, c1, r0, r1 in blocks:
        for r in range(r0, r1):
            for c in range(c0, c1):
                solid[r][c] = True
    back = bytes(0 for _ in range(cols * ROWS))
    front = bytes(0 if solid[r][c] else 255 for r in range(ROWS) for c in range(cols))
    types = bytes(1 if solid[r][c] else 255 for r in range(ROWS) for c in range(cols))
    out = u8(0)
    for layer in (back, front, types):
        out += u16(cols) + u16(ROWS) + u8(0) + u8(0) + layer
    return out


def sprite(state, action, x, y, params=(), bits=8):
    """A level record: state, action, flag bits (8 spawnable, 4 always), x, y, the view box that
    spawns it, then its params."""
    body = u8(state) + u8(action) + u8(bits) + u8(len(params) * 2) + u16(x) + u16(y)
    body += s16(x - 24) + s16(y - 40) + s16(x + 24) + s16(y + 8) + b''.join(s16(p) for p in params)
    return u16(len(body)) + body


FLOOR_Y = FLOOR * 8
maps, levels = [], []
for stage in range(8):
    scrolling = stage in (3, 7)
    cols = 100 if scrolling else 64
    blocks = [(40, 42, FLOOR - 6, FLOOR - 2)] if scrolling else [(30, 38, FLOOR - 3, FLOOR)]
    maps.append(stage_map(cols, blocks))
    enemy = {0: 6, 1: 6, 2: 6, 3: 4, 4: 4, 5: 4, 6: 5, 7: 5}[stage]
    records = [
        sprite(0, 35 if scrolling else 0, 88 if scrolling else 24, FLOOR_Y - (24 if scrolling else 0), bits=12),
        sprite(13, 0, 56, FLOOR_Y - 2),
        sprite(13, 0, 68, FLOOR_Y - 2),
        sprite(13, 18, 90, FLOOR_Y - 2),
        sprite(enemy, 0, 200, FLOOR_Y, params=(-40, 40, -60, -30, 60, 10, 0)),
        sprite(23, 0, 390, FLOOR_Y),
        sprite(13, 3, cols * 8 - (100 if scrolling else 60), FLOOR_Y - (24 if scrolling else 2), params=(0, 0)),
    ]
    if stage == 1:
        records.append(sprite(22, 1, 160, 18, params=(0, 0)))
    if stage == 6:
        records.append(sprite(17, 0, 120, FLOOR_Y, params=(SPEAKER, SPEAKER + 1)))
    levels.append(u16(len(records)) + b''.join(records))

# Script 1 (the stage 1 trap): the camera pans to x 256 and back to 128 while the hero walks.
# Commands are kind, group, duration, target or camera x, animation or camera y, facing, 0, 0.
script = bytes([0, 0, 12, 16, 0, 0, 0, 0,
                1, 0xFF, 12, 0, 1, 0, 0, 0,
                0, 0, 12, 8, 0, 0, 0, 0])
levels.append(u16(1) + u16(len(script)) + script)
write('p', slots(maps))
write('c', slots(levels))

# ---------------------------------------------------------------- sounds (/sound.bin)
rate, count = 8000, 800
wav = (b'RIFF' + struct.pack('<I', 36 + count) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
       + b'data' + struct.pack('<I', count) + b'\x80' * count)
track = b'\xda\x00\xff\x2f\x00'  # a minute of silence: end of track after 11520 ticks (120 beats)
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
write('sound.bin', slots([wav] * 3 + [midi] * 9))
