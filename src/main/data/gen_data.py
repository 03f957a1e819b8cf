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
    152: 'Level 2: Camp', 153: 'Walker, crate, pickups, platforms',
    154: 'Level 3: Forest', 155: 'A ramp, a switch, a thrower, a mine',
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
    ('/', 0, [1, 1, 255, 0]),  # slope rising to the right (right foot, dx -1; offset 1 tile)
    ('\\', 0, [1, 0, 1, 0]),  # slope falling to the right (left foot)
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
                      subtitle(161), wait_ms(1500), save_chapter(1)])],   # chapter 1: slot 1
)
LEVEL_1 = dict(   # level 1: ledges as stairs, pickups, a crate, platforms, a red walker
    rows=['.' * 40] * 6 + [
        '........................=====...........',
        '........................................',
        '........................................',
        '................=====.................EE',
        '......................................EE',
        '........XX............................EE',
        '........XX............................EE',
        GROUND, GROUND],
    sprites=[138, 21, 22, 23, 24, 25],
    types=[   # data bytes as the GameSprite constructor reads them per behaviour
        obj_type(7, 0, 3, [0, 0, 0, 30], active=1),        # walker: data[3] = 30 px/s
        obj_type(13, 1, 2, [-1, 0, 0, 50, -1, -1, -1]),    # coin: value s16 data[2..3] = 50
        obj_type(30, 2, 3, [1, -1, 0, 0, 20]),             # crate (no gravity): drops type 1, 20 gold
        obj_type(19, 3, 7, [4, 0, 40, 1, 0, 1, 0]),        # platform: 4 tiles right, 40 px/s, 1 s wait
        obj_type(20, 3, 7, [1, 244, 7, 208], active=1),    # crumbles 500 ms after a touch, back in 2 s
        obj_type(13, 4, 2, [-1, 20, 0, 0, -1, -1, -1]),    # heart: heals 20
        obj_type(-1, 5, 7, [0, 0, 1, 0]),                  # tree: decoration
    ],
    placements=[(6, 56, 208), (2, 200, 208), (1, 424, 96), (4, 232, 120), (3, 504, 160),
                (0, 480, 208), (5, 560, 208)],   # (type, x, y) = bottom centre
    commands=[('hero', 32, 190)],
    events=[event(0, [control(1), dialog(0, 162), wait_area(608, 0, 32, 240),
                      subtitle(161), wait_ms(1500), save_chapter(2)])],   # chapter 2: slot 2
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


# ---------------------------------------------------------------- play: sprites and levels 0-3
# (GameSprite behaviours; images in packs 80-89, entry 0 each; sprite ids 22-29 and 138-163)

PACKS.update({
    80: (16, 16, 0xC02020),   # walker, thrower
    81: (24, 24, 0x802080),   # boss
    82: (16, 16, 0xA06020),   # crate
    83: (32, 8, 0x6060A0),    # moving / crumbling platform
    84: (8, 8, 0xFF4080),     # heart, shots
    85: (16, 32, 0x206020),   # tree (decoration), gate
    86: (12, 12, 0x40E0E0),   # mine, switch
})


def actor(image, w, h, seqs, box=True, anchors=()):
    """Sprite.load layout with one image (pack `image`, entry 0) drawn centred on x 0, top at y 0.
    seqs: per sequence a list of (duration in 100 ms, box B) cells; box B (cell bytes 18-25, the
    attack/touch box of Sprite.hitBoxOverlaps) is the body when True, empty when None, else
    (x, y, w, h). Box A (bytes 10-17) is always the body. anchors: (x, y) pairs, one per 2-byte
    sequence-data entry (Sprite.getFrameOffset)."""
    body = (-(w // 2), 0, w, h)
    out = le16(1) + le32(res(image, 0)) + le16(1) + u8(0) + le16(0) + le16(0) + le16(w) + le16(h)
    out += le16(1) + le16(0) + le16(-(w // 2)) + le16(0) + le16(1) + le16(1)
    cells = [c for sq in seqs for c in sq]
    out += le16(len(cells))
    for d, b in cells:
        b = body if b is True else (0, 0, 0, 0) if b is None else b
        out += le16(0) + le16(0) + le16(0) + u8(d) + b'\0\0\0' + b''.join(le16(v) for v in body + b)
    out += le16(len(seqs)) + b''.join(u8(len(sq)) for sq in seqs)
    return out + le16(len(anchors)) + b''.join(u8(x) + u8(y) for x, y in anchors)


def play_hero():
    """Sprite 2, the player, centred (mirroring keeps its boxes in place): 0 stand, 1 walk,
    2-4 / 5-7 combo hits with a punch box ahead of the body (seq 2 length = cooldown 300 ms),
    8, 9 shot pose, 10 jump. Box B is empty outside the hits, so touching does not hurt enemies."""
    hit = [(1, (2, 4, 14, 12)), (1, (2, 4, 14, 12)), (1, None)]
    return actor(HERO_PACK, 12, 24, [[(5, None)], [(2, None), (2, None)]] + [hit] * 6
                 + [[(2, None)], [(2, None)], [(2, None)]])


HERO_PACK = 87
PACKS[HERO_PACK] = (12, 24, 0x3060FF)
WALK = [(3, True), (3, True)]
SPRITES.update({
    2: play_hero(),
    138: actor(80, 16, 16, [WALK] * 6),                          # walker (7): 30 HP
    143: actor(80, 16, 16, [WALK] * 6, anchors=[(-10, 2), (10, 2)]),   # thrower (15), shot anchors
    154: actor(86, 12, 12, [WALK] * 7),                          # mine (10): seq 6 = burst
    159: actor(81, 24, 24, [WALK] * 6),                          # boss (28)
    22: actor(82, 16, 16, [[(0, None)], [(2, None), (2, None)]]),   # crate (30): 1 = breaking
    23: actor(83, 32, 8, [[(0, True)], [(2, True), (2, True)], [(1, True), (1, True)],
                          [(2, True), (2, True)]]),             # platforms: 1 crumble, 2 shake, 3 reform
    24: actor(84, 8, 8, [[(3, True), (3, True)], [(3, True)]]),  # heart / shot (11)
    25: actor(85, 16, 32, [[(0, None)], [(3, None), (3, None)], [(3, None), (3, None)]]),  # tree, gate
    26: actor(86, 12, 12, [[(0, True)], [(3, True), (3, True)], [(3, True)]]),  # switch (16)
})

SPRITES.update({
    160: actor(86, 12, 12, [WALK] * 7),                          # mine (10): seq 6 = burst, 50 HP
    162: actor(81, 24, 24, [[(3, True), (3, True)], [(3, True), (3, True)], [(3, True)]]),  # boss (28)
    158: actor(81, 24, 24, [[(3, True), (3, True)], [(3, True), (3, True)]]),  # brute (18), 70 HP
})
LEVEL_2 = dict(   # level 2: a ramp, a switch that opens a bridge for 3 s, a thrower, a mine,
    rows=['.' * 60] * 9 + [   # crates that leave remains, a roamer
        '.' * 60,
        '.' * 58 + 'EE',
        '.' * 58 + 'EE',
        '...../XX\\' + '.' * 49 + 'EE',
        '#' * 17 + '..' + '#' * 41, '#' * 17 + '..' + '#' * 41],   # gap x 272-303: a pit
    # (GameSprite.updateWalking's level-2 death zone: x 256-464, below y 448)
    sprites=[143, 24, 160, 26, 23, 22, 141, 158],
    types=[
        obj_type(15, 0, 3, [0, 0, 0, 20, -1, 1, 0], active=1),   # thrower: shot type 1 every 2 s
        obj_type(11, 1, 4, [0, 1, 5, -1, 0]),                   # its shot: layer 4, 5 damage
        obj_type(10, 2, 3, [0, 0, 0, 0, 4, -1, -1], active=1),   # mine: hidden, bursts within 4 tiles
        obj_type(16, 3, 7, [1, 0]),        # switch: event 1 when stood on (grounded); sprite 10 marks it
        obj_type(21, 4, 7, []),                                 # gate: a bridge over the gap
        obj_type(13, 1, 2, [-1, 0, 0, 0, 2, 1, -1]),            # item pickup: category 2, level 1
        obj_type(17, 5, 3, [-1, -1, 0, 0, 30]),                 # crate: 30 gold, remains for 5 s
        obj_type(27, 5, 3, [-1, -1, 0, 0, 0, 3]),               # crate: remains burn (layer 5, 3 damage)
        obj_type(25, 0, 3, [0, 0, 0, 25, 1], active=1),          # roamer: walks, shoots within 4 tiles
        obj_type(32, 6, 3, [0, 0, 0], active=1),                 # flyer: dashes at the hero every 2 s
        obj_type(18, 7, 3, [0, 0, 0, 0], active=1),              # brute: stomps, then charges
    ],
    placements=[(3, 200, 208), (4, 288, 216), (0, 440, 208), (2, 560, 160), (5, 520, 208),
                (6, 640, 208), (7, 704, 208), (8, 820, 208), (9, 760, 120), (10, 880, 208)],
    commands=[('hero', 32, 190), ('param', 0, 1)],   # eventParams[0] = placement 1 (the gate)
    events=[event(0, [control(1), dialog(0, 163), wait_area(928, 0, 32, 240),
                      subtitle(161), wait_ms(1500), save_chapter(3)]),   # chapter 3: slot 3
            event(1, [u8(8) + s16(0), subtitle(164), wait_ms(3000), u8(16) + s16(0)])],  # switch
)
SPRITES.update({
    140: actor(80, 16, 16, [WALK] * 6),                          # clinger (24), 30 HP
    141: actor(86, 12, 12, [WALK] * 4),                          # bat (26)
    142: actor(81, 24, 24, [WALK] * 4),                          # barrage flyer (31)
    144: actor(83, 32, 8, [[(0, None)], [(3, None)]]),           # spawner (29): 1 = spawning
    145: actor(84, 8, 8, [[(1, True), (1, True)]]),              # flame segment / minion
    27: actor(85, 16, 32, [[(0, None)], [(3, None), (3, None)], [(3, None)]]),   # door (23)
    146: actor(81, 24, 24, [WALK] * 10, anchors=[(-14, 8), (14, 8)]),   # summoner (35), 30 HP
})
LEVEL_3 = dict(   # level 3: a ceiling clinger, a bat, a flame spawner, a barrage flyer, the boss,
    rows=['X' * 40] + ['.' * 40] * 7 + [   # a door that leads back to the start; a ceiling keeps
        # the hero and the flying boss, which carries a hero who stands on it, inside the map
        '........XXXX............................',
    ] + ['.' * 40] * 4 + ['#' * 40] * 2,
    sprites=[162, 140, 141, 142, 144, 145, 27, 23, 146, 24],
    types=[obj_type(28, 0, 3, [0, 0, 0, 0, 0, 2], active=1),   # boss: event 2 when defeated
           obj_type(24, 1, 3, [0, 0, 0], active=1),            # clinger: drops when the hero is below
           obj_type(26, 2, 3, [0, 0, 0], active=1),            # bat: hovers, swoops every 2 s
           obj_type(29, 4, 7, [3, 232, 11, 184, 5]),           # spawner: flames from 1000 ms of each 3000
           obj_type(31, 3, 3, [0, 0, 0, 5], active=1),         # barrage: drops 3 flames every 3 s
           obj_type(-1, 5, 4, [0, 1, 1]),                      # flame: layer 4, 1 damage
           obj_type(23, 6, 7, [0]),                            # door: leads to placement eventParams[0]
           obj_type(23, 6, 7, [-1]),                           # door: exit only
           obj_type(34, 7, 3, [5, 0, 1, 244], active=1),       # trap: falls 500 ms after a touch, 5 damage
           obj_type(33, 6, 4, [255, 255, 5]),                  # crusher: a pillar events raise and drop
           # (layer 4: no hit points, so blows do not knock it off its column; 5 damage)
           obj_type(35, 8, 3, [0, 0, 0, 5, 2, 2, 5, 5]),       # summoner: shoots flames, calls bats
           obj_type(13, 9, 2, [-1, 0, 0, 0, 1, 0, -1]),        # gun pickup: category 1 (gun), item 0
           obj_type(22, 6, 7, [3, 1], margin=(1, 1)),          # dash door: entered walking right, to eventParams[3]
           obj_type(22, 6, 7, [4, 0], margin=(1, 1))],         # its pair: the hero comes out walking right; walking left into it goes back
    placements=[(1, 160, 168), (2, 208, 96), (3, 288, 64), (4, 384, 96), (0, 528, 208),
                (6, 8, 208), (7, 96, 208), (8, 448, 160), (9, 336, 208), (10, 464, 208),
                (11, 64, 208), (12, 128, 208), (13, 400, 208)],   # the door (6) at the left end, out of the boss's arena
    commands=[('hero', 32, 190), ('param', 0, 6), ('param', 1, 8), ('param', 2, 9),
              ('param', 3, 12), ('param', 4, 11)],
    # eventParams: [0] the exit door, [1] the crusher, [2] the summoner (woken by event 4),
    # [3] / [4] the dash doors' partners (x 128 -> x 400, past the crusher, and back)
    events=[event(0, [control(1), dialog(0, 165)], follow=[3, 4]),
            event(3, [u8(8) + s16(1), wait_ms(2500), u8(16) + s16(1), wait_ms(2500)], repeat=1),
            event(4, [wait_area(384, 0, 32, 240), u8(8) + s16(2)]),   # past the crusher
            event(2, [subtitle(161), wait_ms(1500), save_chapter(4)])],   # chapter 4: slot 4
)
LEVELS.update({2: LEVEL_2, 3: LEVEL_3})
LEVEL_SELECT['types'].append(obj_type(38, 0, 7, [3, 156, 157, 3]))   # level 3, slot 3
LEVEL_SELECT['placements'].append((3, 280, 144))
TEXTS.update({
    156: 'Level 4: Arena', 157: 'The guardian',
    163: 'The switch opens the bridge|for 3 seconds. Mind the thrower!',
    164: 'The bridge opens!',
    165: 'Defeat the guardian!|The door on the left|leads back.',
})

# ---------------------------------------------------------------- events: levels 4 and 5
# Every event step kind Command decodes (opcode first; operands as the constructor reads them).
# Own images: packs 90-92; own sprites: ids 40, 41; texts 170-189.

def ev_wait_near(slot, dist, stopped=0):   # 0 kind 1: hero within dist of eventParams[slot]'s actor
    return u8(0) + u8(1) + s16(slot) + s16(dist) + s16(stopped) + s16(0)
def ev_wait_items(*ids): return u8(0) + u8(2) + u8(len(ids)) + b''.join(s16(i) for i in ids)   # 0 kind 2
def ev_camera(kind, operands, wait=1, speed=None):   # 1: speed None = skip (jump at once, done)
    head = u8(1) + (u8(1) if speed is None else u8(0) + s16(speed)) + u8(wait) + u8(kind)
    return head + operands                            # kind 0: s16 x, y; 1: u8 behaviour; 2: s16 slot
def ev_walk(tx, ty, wait=1): return u8(3) + u8(0) + s16(tx) + s16(ty) + u8(0) + u8(wait)   # 3 walk
def ev_teleport(tx, ty, facing=1): return u8(3) + u8(1) + s16(tx) + s16(ty) + u8(facing) + u8(0)
def ev_wait_landed(ms): return u8(5) + u8(1) + s16(ms)                        # 5, hero on the ground first
def ev_shake(ms, amount, wait=1): return u8(6) + u8(wait) + s16(ms) + u8(amount) + u8(amount)
def ev_slot(op, slot): return u8(op) + s16(slot)      # 8 explode, 16 deactivate, 23 remove
def ev_spawn(type_idx, x, y): return u8(9) + u8(type_idx) + s16(x) + s16(y)   # map px
def ev_tile(tile, tx, ty): return u8(10) + u8(tile) + s16(tx) + s16(ty)
def ev_bounds(x0, y0, x1, y1): return u8(18) + s16(x0) + s16(y0) + s16(x1) + s16(y1)   # tiles, -1 last
def ev_retype(type_idx, slot): return u8(19) + u8(type_idx) + s16(slot)
def ev_move(tx, ty, slot): return u8(20) + s16(tx) + s16(ty) + s16(slot)
def ev_cancel(eid): return u8(21) + s16(eid)
def ev_anim(slot, anim): return u8(22) + s16(slot) + u8(anim)                 # slot -1 = hero
WIPE_IN, WIPE_OUT, PAUSE, RESUME, REMOVE_ENEMIES = u8(11), u8(12), u8(13), u8(14), u8(15)
FORCE_SHOT = control(2)


PACKS.update({90: (12, 16, 0x806000), 91: (12, 16, 0xFFF060), 92: (16, 24, 0xB0B0B0)})
SPRITES.update({
    40: sprite([res(90, 0), res(91, 0)], [(0, 0, 0, 12, 16), (1, 0, 0, 12, 16)],
               [[(0, -6, 0)], [(1, -6, 0)]],
               [[(0, 0)], [(1, 4), (0, 4), (1, 4), (0, 4), (1, 4)]]),   # lamp: 0 dark, 1 flashes once
    41: sprite([res(92, 0)], [(0, 0, 0, 16, 24)], [[(0, -8, 0)]], [[(0, 0)]]),   # statue
})
LEVEL_4 = dict(   # level 4: a scripted hall, a crate, a walker at the far end
    rows=['.' * 40] * 10 + ['......................................EE'] * 3 + [GROUND, GROUND],
    sprites=[138, 22],
    types=[obj_type(7, 0, 3, [0, 0, 0, 30], active=1),      # 0 walker
           obj_type(30, 1, 3, [-1, -1, 0, 0, 20])],         # 1 crate: no gravity, no drop, 20 gold in coins
    placements=[(1, 320, 208), (0, 600, 208)],
    commands=[('hero', 32, 190), ('param', 0, 0), ('param', 1, 1)],   # slot 0 crate, 1 walker
    events=[
        event(0, [WIPE_IN, control(0), PAUSE, ev_camera(0, s16(560) + s16(160), speed=160),
                  dialog(0, 170), ev_camera(1, u8(0)), ev_walk(8, 12), control(1), subtitle(171)],
              follow=[1]),
        event(1, [wait_area(224, 0, 32, 240), ev_slot(8, 0), ev_shake(600, 3), ev_spawn(0, 440, 200),
                  ev_camera(1, u8(7), speed=200), dialog(0, 172), ev_camera(1, u8(0)), RESUME,
                  ev_wait_near(1, 96, 1), REMOVE_ENEMIES, ev_wait_landed(500), WIPE_OUT,
                  ev_teleport(35, 10), WIPE_IN, subtitle(173, 1), save_chapter(5)]),   # chapter 5: slot 5
    ],
)
LEVEL_5 = dict(   # level 5: parcels, a lamp, a statue, a wall that opens, a platform, a star
    rows=['.' * 30 + 'X' + '.' * 9] * 10 + ['EE............................X.........'] * 3
    + ['#' * 30 + 'X' + '#' * 9] * 2,
    sprites=[21, 40, 41, 23],
    types=[obj_type(13, 0, 2, [-1, 0, 0, 0, 4, 0, -1]),     # 0 parcel: item 0 of category 4 (text 128)
           obj_type(13, 0, 2, [-1, 0, 0, 0, 4, 1, -1]),     # 1 parcel: item 1 of category 4 (text 129)
           obj_type(-1, 1, 7, [0, 0, 1, 0]),                # 2 lamp
           obj_type(-1, 2, 7, [0, 0, 1, 0]),                # 3 statue
           obj_type(19, 3, 7, [4, 0, 40, 1, 0, 0, 0], active=1),   # 4 platform, idle until started
           obj_type(13, 0, 2, [-1, 0, 0, 0, 1, 1, 3]),      # 5 star: a gun (category 1, item 1), starts event 3; item 1 beats
                                                            # the item 0 a loaded game holds, so it is never turned into gold
           obj_type(13, 0, 2, [-1, 0, 0, 50, -1, -1, -1])],  # 6 coin, 50 gold (the statue's new type)
    placements=[(2, 264, 208), (3, 432, 208), (4, 520, 150), (0, 136, 208), (1, 392, 208),
                (5, 600, 208)],
    commands=[('hero', 48, 190), ('param', 0, 0), ('param', 1, 1), ('param', 2, 2)],
    events=[
        event(0, [ev_bounds(0, 0, 29, -1), control(1), dialog(0, 174)], follow=[1, 2, 4]),
        event(1, [ev_wait_items(128, 129), ev_cancel(2), ev_anim(0, 1), ev_move(24, 11, 0),
                  ev_tile(3, 30, 11), ev_tile(3, 30, 12), ev_bounds(0, 0, -1, -1),
                  ev_camera(2, s16(1), speed=150), ev_retype(6, 1), wait_ms(1000), ev_camera(1, u8(0)),
                  ev_walk(33, 12, 0), ev_shake(800, 2, 0), wait_area(496, 0, 32, 240), ev_slot(8, 2), wait_ms(2500),
                  ev_slot(16, 2), subtitle(176)]),
        event(2, [wait_ms(5000), subtitle(175)], repeat=1),   # hint, until event 1 cancels it
        event(3, [dialog(0, 177), FORCE_SHOT, wait_ms(600), ev_slot(23, 0), subtitle(178, 1),
                  save_chapter(6)]),                        # the star's event; chapter 6 ends the game
        event(4, [wait_area(0, 0, 8, 240), goto_level(33)]),   # the door on the left: back to the map
    ],
)
LEVELS.update({4: LEVEL_4, 5: LEVEL_5})
LEVEL_SELECT['types'] += [obj_type(38, 0, 7, [4, 179, 180, 4]),    # level 4, slot 4
                          obj_type(38, 0, 7, [5, 181, 182, 5])]    # level 5, slot 5
LEVEL_SELECT['placements'] += [(len(LEVEL_SELECT['types']) - 2, 120, 96),
                               (len(LEVEL_SELECT['types']) - 1, 200, 96)]
TEXTS.update({
    170: 'This hall runs on scripts.|The camera shows the way.\\pA walker waits at the end.|It is asleep for now.',
    171: 'Walk right.',
    172: 'A new walker appeared.|They wake up now!',
    173: 'Hall 1 clear!',
    174: 'Find the two parcels.\\pThen the wall opens.|The left door leads back.',
    175: 'One parcel left, one right.',
    176: 'Pick up the star.',
    177: 'The star makes a carried|gun fire once by itself.',
    178: 'Hall 2 clear!',
    179: 'Level 5: Script hall', 180: 'Cutscenes and waits',
    181: 'Level 6: Switch hall', 182: 'Parcels, lamp and star',
})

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


# ---------------------------------------------------------------- /quest (GameUi.loadQuestTables)

ENDING_CHAPTER = 6   # the chapter step of the last level (level 5: save_chapter(6)) ends the game


def quest():
    """World tables, read by GameUi.loadQuestTables in declaration order, big-endian.
    Object o = 0..10 is chapter o: the save sets activeObjectIndex to the highest unlocked slot
    (writeSettings), the load to the saved chapter (readSettings), and the chapter end (state 3,
    purchaseItem) plays the first free slot of type objectIds[o]. Each object is kind 0 with its
    own type o, and each type one slot: the reward of chapter o (gold, and HP item o of category
    2), or for ENDING_CHAPTER eventSlots 3: slideshow, credits, main menu. A reward slot reopens
    itself (triggerTiles = its own object, triggerActions = its own slot code), so a chapter
    ended again, or without saving, finds its slot free."""
    n = 11                                         # = optionValues.length: every reachable index
    out = s32(res(61, 0))                          # levelImage: only its size is read (resetLevel)
    out += u8(n) + bytes(n)                        # eventFlags: all kind 0 (no shops)
    out += bytes(range(n))                         # eventIds: object o has id o (level o for resumeGame)
    out += s16(0) * n + s16(0) * n                 # spawnXs, spawnYs: camera focus of selectObject
    out += bytes(n) + bytes(range(n)) + bytes(n)   # spawnKinds (theme 0), objectIds (type o), objectAlive
    out += u8(n)                                   # T types
    for t in range(n):
        end = t == ENDING_CHAPTER
        out += u8(1)                               # S: one slot
        out += u8(t) + u8(0) + u8(0)               # objectTypeTable (slot code t), objectActions, objectRows (map set 0)
        out += s16(0)                              # messageKeys: status text id
        out += u8(1) + u8(0) + u8(0)               # spawnedFlags, consumedFlags, activatedFlags
        out += u8(3 if end else -1)                # eventSlots: -1 reward, 3 ending then credits
        out += u8(1) + u8(t) + u8(0)               # triggerTiles {own object id}, triggerIds {}
        out += u8(1) + u8(t)                       # triggerActions: reopen own slot (code t)
        out += s16(0 if end else 100 * (t + 1))    # triggerRewards: gold
        items = [(2, t)] if 1 <= t <= 9 and not end else []   # (category, item): HP item
        out += u8(len(items)) + b''.join(u8(c) + u8(i) for c, i in items)
    return out + u8(0)                             # saveData: no shops to resume at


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
    write('quest', quest())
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
