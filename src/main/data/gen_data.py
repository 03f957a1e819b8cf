#!/usr/bin/env python3
"""Writes every resource the game reads from the class-path root into OUTDIR.

    python3 src/main/data/gen_data.py OUTDIR

Placeholder content: flat single-colour images, English labels, two small playable levels
and the level-select map. Byte layouts follow the Java loaders named in the comments.
Standard library only.
"""
import os
import struct
import sys
import zlib


def u8(v): return struct.pack('>B', v & 0xFF)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def le16(v): return struct.pack('<H', v & 0xFFFF)
def le32(v): return struct.pack('<i', v)


def res(pack, entry):
    """Resource id read by ResourceLoader.getResource: entry `entry` of /<pack>.pak."""
    return pack << 16 | entry


# ---------------------------------------------------------------- PNG (Image.createImage)

def png(w, h, colours):
    """RGB PNG; `colours` is one 0xRRGGBB or a list of them, drawn as equal vertical strips."""
    if isinstance(colours, int):
        colours = [colours]
    cw = w // len(colours)
    row = b''.join(struct.pack('>I', colours[min(x // cw, len(colours) - 1)])[1:] for x in range(w))
    raw = b''.join(b'\x00' + row for _ in range(h))

    def chunk(kind, data):
        return s32(len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# Loose PNGs: GameCanvas.initImages, MenuItem.paintScreen (name: width, height, colour)
LOOSE_PNGS = {
    'queding': (40, 18, 0x20A020),     # OK soft-key label, bottom-left
    'fanhui': (40, 18, 0xA02020),      # back soft-key label, bottom-right
    'caidan': (40, 18, 0x2050C0),      # menu soft-key label in play, bottom-left
    'gameLogo': (160, 60, 0xD0A020),   # splash, centred
    'soundAsk': (320, 24, 0x606060),   # sound prompt, bottom-left
    'bg': (320, 240, 0x101830),        # intro background, centred
    'logo0': (48, 48, 0xC03030), 'logo1': (48, 48, 0xC07030), 'logo2': (48, 48, 0xC0C030),
    'logo3': (48, 48, 0x30C030), 'logo4': (48, 48, 0x3070C0), 'logo5': (48, 48, 0x7030C0),
    'logo51': (40, 20, 0xE0E0E0), 'logo52': (40, 20, 0xA0A0A0),   # intro (paintIntro)
    'last': (120, 60, 0x303030),       # exit screen (state 97), centred
    'arrow_down': (16, 8, 0xE0E0E0), 'arrow_up': (16, 8, 0xE0E0E0),  # list scroll arrows
}

# ---------------------------------------------------------------- N.pak (ResourceLoader.loadPak)

HERO, ENEMY, PICKUP, TILES_IMG, FX, PANEL, PAGER_BG, PAGER_BLOCK, HUD, DIGIT, SHOP, \
    MARK_ON, MARK_OFF, CURSOR, DEFAULT, PORTRAIT = range(16)
# pack 1: sprite sheets and the tile sheet (entry: width, height, colour(s))
PACK1 = {
    HERO: (12, 24, 0x3060FF),          # blue hero
    ENEMY: (16, 16, 0xE02020),         # red enemies
    PICKUP: (8, 8, 0xFFD800),          # yellow pickups
    TILES_IMG: (64, 16, [0x8B5A2B, 0x30A030, 0x808080, 0xC8B070]),  # ground, ledge, wall, exit/path
    FX: (8, 8, 0xFFFFFF),              # dust, puff, flash
    PANEL: (320, 240, 0x102848),       # sprite 135 dialog/table/shop panels
    PAGER_BG: (200, 40, 0x207070),     # sprite 0, main-menu pager background
    PAGER_BLOCK: (10, 10, 0xFF8000),   # sprite 1, main-menu page marks
    HUD: (112, 34, 0x404040),          # sprite 151, HUD frame
    DIGIT: (6, 8, 0xC0C0C0),           # sprite 131, digit font
    SHOP: (24, 24, 0x00C0C0),          # sprite 150, shop items
    MARK_ON: (16, 16, 0x80FF00),       # sprite 20, unlocked level marker
    MARK_OFF: (16, 16, 0x505050),      # sprite 20, locked level marker
    CURSOR: (20, 20, 0xFFFF80),        # sprite 9, level-select cursor outline
    DEFAULT: (16, 16, 0xFF00FF),       # every other sprite id
    PORTRAIT: (32, 32, 0x9040C0),      # sprite 4, speaker portraits
}
# fixed-id packs, entry 0 each (pack: width, height, colour)
PACKS = {
    53: (160, 128, 0xC0A040),   # MenuItem.initBorders: 8x8 regions up to (156,124)
    61: (320, 240, 0x2A1A40),   # GameCanvas.loadBackgrounds: main-menu background, centred
    66: (48, 8, 0xFF4060),      # GameUi.startLevel healthBar (drawHud at 48,8)
    75: (320, 240, 0x88C8F0),   # top backdrop of levels 0-3, 7, 8, 12-18, 23-32 (drawn once)
    63: (160, 240, 0x604080),   # top backdrop of levels 4-6, 9-11, 19-22 (drawn + mirrored)
    64: (160, 48, 0x205020),    # bottom band of levels 4-6, 9-11, 19-22
    76: (32, 32, 0x406040),     # bottom band of levels 12-14, 23-25 (never drawn)
    68: (320, 240, 0x101010),   # GameUi.startEndingScene background
}
for i, c in enumerate([0xA03030, 0xA06030, 0xA0A030, 0x30A030, 0x3030A0, 0x6030A0, 0xA030A0]):
    PACKS[54 + i] = (200, 150, c)   # ending slideshow images (GameUi.iconColors)


def pak(pngs):
    """s16 count; count x {s32 offset, s32 value, s32 size}; then the entries in order."""
    out = s16(len(pngs))
    pos = 2 + 12 * len(pngs)
    for p in pngs:
        out += s32(pos) + s32(0) + s32(len(p))
        pos += len(p)
    return out + b''.join(pngs)


# ---------------------------------------------------------------- lang.dat (GameCanvas.loadTexts)

TEXTS = {
    0: 'Hero Demo',                  # game name; save summary label
    2: 'Loading...', 3: 'Paused',
    4: 'Resume', 5: 'Help', 6: 'How to play', 7: 'Controls',
    9: 'New game', 10: 'Load game', 11: 'Settings', 12: 'About', 14: 'New game',
    15: 'Yes', 16: 'No', 17: 'Exit', 18: 'More games', 19: 'Sound?',
    20: 'Music: on', 21: 'Music: off', 23: 'Sound: on', 24: 'Sound: off',
    25: 'More games: not available.', 26: '%U|Version %U',
    27: 'Save game',
    28: 'Walk to the right end of|each level to finish it.|Jump onto the ledges.',
    31: 'Left/Right: walk|Up: jump|Fire: attack|Left soft key: pause',
    32: 'Empty slot', 33: 'Chapter %U', 34: 'Game saved', 35: 'Quit to menu',
    36: 'Quit to menu?', 38: 'The end.', 39: 'Paused',
    40: 'Thanks for playing!|Placeholder credits.',
    41: 'Reward: %U gold', 42: 'Reward', 43: 'Got %U', 44: 'Bought!', 45: 'Not enough gold',
    49: 'Found %U',
    54: 'Sound on?', 55: 'Yes', 56: 'No',
    # level-select markers (type-38 data bytes 1, 2) and level events
    150: 'Level 1: Meadow', 151: 'Ground, a wall and two ledges',
    152: 'Level 2: Camp', 153: 'A walker and a coin',
    154: 'Level 3: Meadow again', 155: 'Same map as level 1',
    160: 'Welcome! Left/Right walk,|Up jumps, Fire attacks.\\pWalk to the right end|to finish the level.',
    161: 'Level clear!',
    162: 'A walker patrols here.|Touch the coin for gold.',
    212: 'Tip: Up jumps.', 213: 'Tip: jump onto ledges.', 214: 'Tip: walk right.',
    215: 'Tip: coins give gold.', 216: 'Tip: avoid red walkers.', 217: 'Tip: pause with the left soft key.',
    218: 'Choose an item', 219: 'Already owned',
    220: 'Walk with Left/Right, jump|with Up. Reach the right end.', 221: 'Help', 222: 'More games',
    223: 'Info',
}
for i in range(7):
    TEXTS[57 + i] = 'Ending picture %d' % (i + 1)   # slideshow captions
for i in range(88, 138):
    TEXTS.setdefault(i, 'Item %d' % i)              # shop item names
TEXT_COUNT = 224


def lang(texts, count):
    """s32 count, then DataOutputStream.writeUTF strings ('|' line break, '\\p' page break)."""
    out = s32(count)
    for i in range(count):
        b = texts.get(i, 'T%d' % i).encode('utf-8')   # ASCII only: modified UTF-8 == UTF-8
        out += struct.pack('>H', len(b)) + b
    return out


# ---------------------------------------------------------------- /sgp (UI.loadSprite*, Sprite.load)

def sprite(images, frames, groups, seqs, box=None):
    """Sprite.load layout, little-endian.
    images: resource ids; frames: (image index, x, y, w, h);
    groups: lists of parts (frame, dx, dy); seqs: lists of cells (group, duration in 100 ms).
    box = (x, y, w, h) for box A and B of every cell (GameObject.update, Sprite.overlaps);
    default: bounding box of group 0."""
    if box is None:
        xs = [(dx, dx + frames[f][3]) for f, dx, dy in groups[0]]
        ys = [(dy, dy + frames[f][4]) for f, dx, dy in groups[0]]
        x0, y0 = min(a for a, b in xs), min(a for a, b in ys)
        box = (x0, y0, max(b for a, b in xs) - x0, max(b for a, b in ys) - y0)
    out = le16(len(images)) + b''.join(le32(i) for i in images)
    out += le16(len(frames)) + b''.join(u8(i) + le16(x) + le16(y) + le16(w) + le16(h)
                                       for i, x, y, w, h in frames)
    parts = [p for g in groups for p in g]
    out += le16(len(parts)) + b''.join(le16(f) + le16(dx) + le16(dy) for f, dx, dy in parts)
    out += le16(len(groups)) + b''.join(le16(len(g)) for g in groups)
    cells = [c for s in seqs for c in s]
    boxes = b''.join(le16(v) for v in box) * 2
    out += le16(len(cells)) + b''.join(le16(g) + le16(0) + le16(0) + u8(d) + b'\0\0\0' + boxes
                                      for g, d in cells)
    out += le16(len(seqs)) + b''.join(u8(len(s)) for s in seqs)
    return out + le16(0)   # no sequence data


def block(entry, nseq=1, cells=None, dx=0, dy=0):
    """One pack-1 image drawn whole at (dx, dy); nseq copies of `cells` [(group 0, duration)]."""
    w, h = PACK1[entry][:2]
    return sprite([res(1, entry)], [(0, 0, 0, w, h)], [[(0, dx, dy)]],
                  [cells or [(0, 0)]] * nseq)


def pager_pages():
    """Sprite 1: sequence k (main-menu entry k) shows k+1 orange marks, centred."""
    groups = [[(0, -(14 * (k + 1) - 4) // 2 + 14 * i, -5) for i in range(k + 1)] for k in range(8)]
    return sprite([res(1, PAGER_BLOCK)], [(0, 0, 0, 10, 10)], groups, [[(k, 0)] for k in range(8)])


def panels():
    """Sprite 135 (GameUi.cursorSprite / MenuItem panelAnimation), drawn at the screen centre:
    seq 0 save table (frame = row), 1 status, 2-4 shop (frame offsets 0/2/4),
    8 dialog + bottom caption, 9 top caption (level select)."""
    frames = [(0, 0, 0, 280, 170), (0, 0, 0, 300, 200), (0, 0, 0, 300, 170),
              (0, 0, 0, 320, 52), (0, 0, 0, 320, 44), (0, 0, 0, 16, 16)]
    groups = [[(0, -140, -90)], [(1, -150, -100)], [(2, -150, -65)],
              [(3, -160, 68)], [(4, -160, -120)], [(5, -8, -8)]]
    seqs = [[(0, 0)] * 3, [(1, 0)], [(2, 0)] * 5, [(2, 0)] * 5, [(2, 0)] * 5,
            [(5, 0)], [(5, 0)], [(5, 0)], [(3, 0)], [(4, 0)]]
    return sprite([res(1, PANEL)], frames, groups, seqs)


def hero():
    """Sprite 2, the player (GameSprite.updateWalking / attack): 11 sequences,
    0 stand, 1 walk, 2-7 attacks (seq 2 length = attack cooldown), 10 jump."""
    frames = [(0, 0, 0, 12, 24), (0, 0, 0, 6, 4)]
    groups = [[(0, 0, 0)], [(0, 0, 0), (1, 12, 8)], [(0, 0, -2)]]   # body; body+fist; raised
    attack = [(1, 1), (1, 1), (0, 1)]
    seqs = [[(0, 5)], [(0, 2), (2, 2)]] + [attack] * 6 + [[(0, 2)], [(0, 2)], [(2, 2)]]
    return sprite([res(1, HERO)], frames, groups, seqs, box=(0, 0, 12, 24))


def puff():
    """Sprites 152, 153, 3: short growing puffs; non-zero durations so they finish."""
    frames = [(0, 0, 0, 4, 4), (0, 0, 0, 6, 6), (0, 0, 0, 8, 8)]
    groups = [[(0, -2, -4)], [(1, -3, -6)], [(2, -4, -8)]]
    return sprite([res(1, FX)], frames, groups, [[(0, 1), (1, 1), (2, 1)]] * 4)


def speakers():
    """Sprite 4 (dialog portraits, frame = dialog mode 0..4): 0 = hero, others plain."""
    frames = [(0, 0, 0, 32, 32), (1, 0, 0, 12, 24)]
    groups = [[(0, -156, 30)], [(0, -156, 30), (1, -146, 34)]]
    return sprite([res(1, PORTRAIT), res(1, HERO)], frames, groups, [[(1, 0)] + [(0, 0)] * 4])


def marker():
    """Sprite 20, type-38 level marker: seq 0 frame 0 unlocked, frame 1 locked."""
    return sprite([res(1, MARK_ON), res(1, MARK_OFF)], [(0, 0, 0, 16, 16), (1, 0, 0, 16, 16)],
                  [[(0, 0, 0)], [(1, 0, 0)]], [[(0, 0), (1, 0)]])


def cursor():
    """Sprite 9, level-select cursor (behaviour 37): an outline round the chosen marker."""
    frames = [(0, 0, 0, 20, 2), (0, 0, 0, 2, 20)]
    return sprite([res(1, CURSOR)], frames, [[(0, 6, -2), (0, 6, 16), (1, 6, -2), (1, 24, -2)]],
                  [[(0, 0)]])


SPRITE_COUNT = 169   # GameUi.sprites = new Sprite[169]
SPRITES = {
    0: block(PAGER_BG, 8, dx=-100, dy=-20),                  # main-menu pager background
    1: pager_pages(),                                        # main-menu pages
    2: hero(),
    3: puff(), 152: puff(), 153: puff(),                     # flash, dust, puff
    4: speakers(),
    9: cursor(),
    20: marker(),
    21: block(PICKUP, 2, [(0, 2), (0, 2)]),                  # coin pickup (behaviour 13)
    131: block(DIGIT, 1, [(0, 0)] * 10),                     # digit font, frame = digit
    135: panels(),
    150: block(SHOP, 5, [(0, 0)] * 10, dx=-12, dy=-12),      # shop items [category][item]
    151: block(HUD, 1, dx=-120, dy=-116),                    # HUD frame behind the bar
    166: block(ENEMY, 11, [(0, 3), (0, 3)]),                 # enemy sheets (startLevel)
    167: block(ENEMY, 11, [(0, 3), (0, 3)]),                 # also the walker of level 1
    168: block(ENEMY, 11, [(0, 3), (0, 3)]),
}
DEFAULT_SPRITE = block(DEFAULT, 11, [(0, 1)] * 10)   # every other id


def container(items):
    """/sgp and /map header: s16 n; n x {4 skipped, s32 offset, 4 skipped}; item k at
    2 + 12n + offset[k]. Equal items are stored once and share an offset."""
    body, offsets, seen = b'', [], {}
    for it in items:
        if it not in seen:
            seen[it] = len(body)
            body += it
        offsets.append(seen[it])
    head = s16(len(items)) + b''.join(s32(0) + s32(o) + s32(0) for o in offsets)
    return head + body


# ---------------------------------------------------------------- /map (UI.loadMap, loadEvents)

# Tile types (char, tile-sheet cell, DEF = [passable sideways/up, slope x, slope dx, standable])
TILES = [
    ('#', 0, [0, 0, 0, 1]),   # ground: solid
    ('=', 1, [1, 0, 0, 1]),   # ledge: one-way platform, jump through from below
    ('X', 2, [0, 0, 0, 1]),   # wall block: solid
    ('E', 3, [1, 0, 0, 0]),   # exit / path: drawn only, no collision
]


# Event steps (Command constructor; opcode first)
def wait_area(x, y, w, h): return u8(0) + u8(0) + s16(x) + s16(y) + s16(w) + s16(h)   # 0 kind 0
def dialog(mode, text): return u8(2) + u8(mode) + s16(text)      # 2: mode 0 = hero speaks
def control(mode): return u8(4) + u8(mode)                       # 4: 0 off, 1 on
def wait_ms(ms): return u8(5) + u8(0) + s16(ms)                  # 5
def save_chapter(n): return u8(7) + s16(n)                       # 7: unlock slot n, save table
def subtitle(text, wait=0): return u8(17) + u8(wait) + s16(text)  # 17
def goto_level(level): return u8(25) + u8(level)                 # 25: startLevel(level)


def event(eid, steps, repeat=0, follow=()):
    return dict(id=eid, repeat=repeat, follow=list(follow), steps=steps)


def obj_type(behaviour, sprite_idx, layer, data, active=0, margin=(0, 0)):
    """OBJTYPE: behaviour = GameSprite objectType, sprite_idx into the set's sprite list,
    layer = collision bucket (0 player, 2 pickups, 3 enemies, 7 none), data per behaviour."""
    return dict(behaviour=behaviour, sprite=sprite_idx, layer=layer, data=data,
                active=active, margin=margin)


GROUND = '#' * 40
LEVEL_0 = dict(   # level 0: ground, a wall block, two ledges, exit at the right end
    rows=['.' * 40] * 7 + [
        '..................====..................',
        '........................................',
        '......................................EE',
        '..........=====.......................EE',
        '..........................XX..........EE',
        '..........................XX..........EE',
        GROUND, GROUND],
    sprites=[], types=[], placements=[],
    commands=[('hero', 32, 190)],   # left edge, vertical centre (ground top is y 208)
    events=[event(0, [control(1), dialog(0, 160), wait_area(608, 0, 32, 240),
                      subtitle(161), wait_ms(1500), goto_level(33)])],
)
LEVEL_1 = dict(   # level 1: ledges as stairs, a coin on the top ledge, a red walker
    rows=['.' * 40] * 6 + [
        '........................=====...........',
        '........................................',
        '........................................',
        '................=====.................EE',
        '......................................EE',
        '........XX............................EE',
        '........XX............................EE',
        GROUND, GROUND],
    sprites=[167, 21],
    types=[
        obj_type(7, 0, 3, [0, 0, 0, 30], active=1),        # walker: data[3] = 30 px/s
        obj_type(13, 1, 2, [-1, 0, 0, 50, -1, -1, -1]),    # coin: value s16 data[2..3] = 50
    ],
    placements=[(0, 480, 208), (1, 424, 96)],   # (type, x, y) = bottom centre in map px
    commands=[('hero', 32, 190)],
    events=[event(0, [control(1), dialog(0, 162), wait_area(608, 0, 32, 240),
                      subtitle(161), wait_ms(1500), goto_level(33)])],
)
# Level 33: level select. The hero is the cursor (behaviour 37, forced by startLevel);
# type-38 markers, data [level, title text, second text, unlock slot (GameUi.optionValues)].
LEVEL_SELECT = dict(
    rows=['.' * 20] * 9 + ['...EEEEEEEEEEEEEE...'] + ['.' * 20] * 3 + ['#' * 20] * 2,
    sprites=[20],
    types=[obj_type(38, 0, 7, [0, 150, 151, 0]),     # level 0, slot 0 (open in a new game)
           obj_type(38, 0, 7, [1, 152, 153, 1]),     # level 1, slot 1 (open in a new game)
           obj_type(38, 0, 7, [2, 154, 155, 2])],    # level 2, slot 2 (locked)
    placements=[(0, 80, 144), (1, 160, 144), (2, 240, 144)],
    commands=[('hero', 64, 136)],
    events=[],
)
# level index -> record; levels without their own record share LEVEL_0
LEVELS = {0: LEVEL_0, 1: LEVEL_1, 33: LEVEL_SELECT}
LEVEL_COUNT = 34
TILE_SHEET = res(1, TILES_IMG)


def map_set(lv):
    """SET: patches, unique sprites, object types, placements, commands, events."""
    out = s16(0) + u8(len(lv['sprites'])) + b''.join(s16(i) for i in lv['sprites'])
    out += s16(len(lv['types']))
    for t in lv['types']:
        mx, my = t['margin']
        out += (u8(t['behaviour']) + u8(t['sprite']) + u8(0) + u8(4 + len(t['data']))
                + u8(t['active']) + u8(t['layer']) + u8(mx) + u8(my)
                + b''.join(u8(b) for b in t['data']))
    out += s16(len(lv['placements'])) + b''.join(s16(t) + s16(x) + s16(y)
                                                 for t, x, y in lv['placements'])
    out += s16(len(lv['commands']))
    for c in lv['commands']:
        if c[0] == 'hero':
            out += u8(0) + s16(c[1]) + s16(c[2])   # place the hero
        else:
            out += u8(1) + u8(c[1]) + s16(c[2])    # ('param', slot, placement index)
    out += u8(len(lv['events']))
    for e in lv['events']:
        out += s16(e['id']) + u8(e['repeat']) + u8(len(e['follow']))
        out += b''.join(s16(f) for f in e['follow']) + u8(len(e['steps']))
        out += b''.join(u8(len(s)) + s for s in e['steps'])
    return out


def map_record(lv):
    """GameCanvas.readSprites tile frames, overlay flag, tile DEFs, grid, one map set."""
    rows = lv['rows']
    w, h = len(rows[0]), len(rows)
    assert all(len(r) == w for r in rows) and w >= 20 and h >= 15
    ids = {c: i for i, (c, cell, d) in enumerate(TILES)}
    out = s32(TILE_SHEET) + u8(len(TILES)) + u8(16) + u8(16)
    out += b''.join(u8(cell) + u8(0) for c, cell, d in TILES)
    out += u8(0) + u8(len(TILES)) + b''.join(u8(len(d)) + bytes(d) for c, cell, d in TILES)
    out += s16(w) + s16(h) + bytes(ids.get(c, 0xFF) for r in rows for c in r)
    s = map_set(lv)
    return out + u8(1) + s32(len(s)) + s


# ---------------------------------------------------------------- MIDI (MusicPlayer.loadTrack)

def midi(program, notes):
    """Format 0, one track: tempo, program change, each note a quarter (96 ticks)."""
    ev = b'\x00\xFF\x51\x03\x07\xA1\x20' + b'\x00\xC0' + u8(program)
    for n in notes:
        ev += b'\x00\x90' + u8(n) + b'\x60' + b'\x60\x80' + u8(n) + b'\x00'
    ev += b'\x00\xFF\x2F\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


MUSIC = {   # music id 0..6 = MusicPlayer.trackPaths order
    'menu': (0, [60, 64, 67, 72]), 'room': (0, [62, 65, 69, 65]),
    'city': (24, [64, 67, 71, 67]), 'wood': (73, [67, 69, 71, 72]),
    'boss1': (30, [48, 51, 48, 47]), 'boss2': (30, [50, 53, 50, 49]),
    'boss3': (30, [52, 55, 52, 51]),
}


def wav_silence(ms):
    """8 kHz 8-bit mono PCM WAV of silence."""
    data = b'\x80' * (8 * ms)
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 20 + len(fmt) + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


# ---------------------------------------------------------------- main

def main(outdir):
    os.makedirs(outdir, exist_ok=True)

    def write(name, data):
        with open(os.path.join(outdir, name), 'wb') as f:
            f.write(data)

    for name, (w, h, c) in LOOSE_PNGS.items():
        write(name + '.png', png(w, h, c))
    write('1.pak', pak([png(*PACK1[i]) for i in range(len(PACK1))]))
    for n, (w, h, c) in PACKS.items():
        write('%d.pak' % n, pak([png(w, h, c)]))
    write('lang.dat', lang(TEXTS, TEXT_COUNT))
    write('sgp', container([SPRITES.get(i, DEFAULT_SPRITE) for i in range(SPRITE_COUNT)]))
    write('map', container([map_record(LEVELS.get(i, LEVEL_0)) for i in range(LEVEL_COUNT)]))
    for name, (prog, notes) in MUSIC.items():
        write(name + '.mid', midi(prog, notes))
    # Intro sound (GameCanvas.startMusic, "audio/mpeg"): Java Sound, which plays it in
    # MicroEmulator, has no MP3 decoder and tells formats by content, so the placeholder is a
    # short silent WAV under the name the code asks for.
    write('sound1.mp3', wav_silence(200))


if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit('usage: gen_data.py OUTDIR')
    main(sys.argv[1])
