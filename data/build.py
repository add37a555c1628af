#!/usr/bin/env python3
"""Writes the game's data packs /0 .. /9 from the plain sources in this folder.

    python3 build.py OUTPUT_DIR

Sources: texts.txt (the strings), font.txt (the glyphs), sprites.txt, layouts.txt, cars.txt,
tracks.txt and sounds.txt; each describes its own format at its top. The packs are build
output (Maven runs this in generate-resources); the byte layouts are those of the readers:
Graphics2 (packs, text), Sprite (sprites, big-endian), BaseScreen (layouts, little-endian),
FileStore (MIDI sounds) and GameScreen's loadTrack, loadTileGrid, initPlayer and loadCarSpecs
(tracks and cars, little-endian).
"""

import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
TEXT_COUNT = 796        # string ids 0..795
SPRITE_COUNT = 107      # pack /7
TEXTURE_COUNT = 56      # pack /9
SOUND_COUNT = 25        # pack /6
LAYOUT_COUNT = 20       # pack /5
TRACK_ROWS = 14         # rows of the track table


def lines(name):
    """The lines of a source file without comments (from ' #' or a leading '#') and blanks."""
    out = []
    for line in open(os.path.join(HERE, name), encoding='utf-8'):
        line = line.rstrip('\n')
        if line.lstrip().startswith('#'):
            continue
        cut = line.find(' #')
        if cut >= 0:
            line = line[:cut]
        if line.strip():
            out.append(line)
    return out


def pack(entries):
    """A pack: big-endian entry count, n + 1 offsets from the end of the table, the entries."""
    head = struct.pack('>i', len(entries))
    offset = 0
    for e in entries:
        head += struct.pack('>i', offset)
        offset += len(e)
    head += struct.pack('>i', offset)
    return head + b''.join(entries)


def rgb(text):
    return int(text, 16) & 0xffffff


def darker(colour):
    return ((colour >> 17 & 0x7f) << 16) | ((colour >> 9 & 0x7f) << 8) | (colour >> 1 & 0x7f)


# ---- text (/0 entry 0): UTF-8, one string a line, id = line number

def texts():
    out = []
    for n, line in enumerate(open(os.path.join(HERE, 'texts.txt'), encoding='utf-8').read().split('\n')):
        if n == TEXT_COUNT and line == '':
            break
        number, _, text = line.partition(' ')
        if int(number) != n:
            sys.exit('texts.txt: line %d has id %s' % (n + 1, number))
        out.append(text)
    if len(out) != TEXT_COUNT:
        sys.exit('texts.txt: %d strings, not %d' % (len(out), TEXT_COUNT))
    return ('\n'.join(out) + '\n').encode('utf-8')


# ---- font glyphs

def glyphs():
    """char -> list of 7 rows of 5 bits."""
    out = {}
    for line in open(os.path.join(HERE, 'font.txt'), encoding='utf-8'):
        words = line.split()
        if len(words) != 8 or not all(len(w) == 2 for w in words[1:]):
            continue
        try:
            rows = [int(w, 16) for w in words[1:]]
        except ValueError:
            continue
        out[' ' if words[0] == 'SP' else words[0]] = rows
    return out


GLYPHS = glyphs()


def glyph_pixels(c, scale=1, bold=False):
    """(width, height, set of ink pixels) of a glyph, trimmed to its ink; space is 3 wide."""
    rows = GLYPHS[c]
    cols = [x for x in range(5) if any(r >> (4 - x) & 1 for r in rows)]
    if not cols:
        return 3 * scale, 7 * scale, set()
    left, right = cols[0], cols[-1]
    ink = set()
    for y, r in enumerate(rows):
        for x in range(left, right + 1):
            if r >> (4 - x) & 1:
                for k in range(2 if bold else 1):
                    for sy in range(scale):
                        for sx in range(scale):
                            ink.add(((x - left + k) * scale + sx, y * scale + sy))
    width = (right - left + 1 + (1 if bold else 0)) * scale
    return width, 7 * scale, ink


def text_pixels(text, scale):
    """(width, height, ink) of a line of text, one pixel (times scale) between letters."""
    x = 0
    ink = set()
    for c in text:
        w, h, g = glyph_pixels(c, scale)
        ink |= {(px + x, py) for px, py in g}
        x += w + scale
    return max(x - scale, 1), 7 * scale, ink


def shadowed(w, h, ink, ink_index, shadow_index):
    """Pixels (w + 1) x (h + 1): the ink with a shadow one pixel right and down."""
    pix = bytearray((w + 1) * (h + 1))
    for x, y in ink:
        pix[(y + 1) * (w + 1) + x + 1] = shadow_index
    for x, y in ink:
        pix[y * (w + 1) + x] = ink_index
    return w + 1, h + 1, pix


# ---- sprite files (layout at the top of Sprite.java)

class SpriteFile:
    def __init__(self):
        self.modules = []       # (w, h, pixels)
        self.frames = []        # lists of (module, x, y, flags)
        self.anims = []         # lists of (frame, time, x, y, flags)
        self.palettes = []      # lists of ARGB
        self.line = (0, 0)

    def module(self, w, h, pix):
        self.modules.append((w, h, bytes(pix)))
        return len(self.modules) - 1

    def bytes(self):
        out = struct.pack('>H', len(self.modules))
        for w, h, pix in self.modules:
            assert 1 <= w and 1 <= h and w * h <= 57600 and len(pix) == w * h
            out += struct.pack('>HH', w, h) + pix
        out += struct.pack('>H', len(self.frames))
        for f in self.frames:
            out += struct.pack('>H', len(f))
            for m, x, y, flags in f:
                out += struct.pack('>HhhB', m, x, y, flags)
        out += struct.pack('>H', len(self.anims))
        for a in self.anims:
            out += struct.pack('>H', len(a))
            for f, t, x, y, flags in a:
                out += struct.pack('>HBhhB', f, t, x, y, flags)
        count = len(self.palettes[0])
        out += struct.pack('>BH', len(self.palettes), count)
        for p in self.palettes:
            assert len(p) == count
            out += b''.join(struct.pack('>I', c) for c in p)
        return out + struct.pack('>Bb', *self.line)


def font_sprite(scale, bold, line_spacing):
    """A font: one frame a character (its advance is the frame width), palette 0 white and
    palette 1 yellow, each with a black shadow; and its character map (frame of each code)."""
    s = SpriteFile()
    char_map = [-1] * 127
    for c in sorted(GLYPHS):
        w, h, ink = glyph_pixels(c, scale, bold)
        w, h, pix = shadowed(w, h, ink, 1, 2)
        s.frames.append([(s.module(w, h, pix), 0, 0, 0)])
        char_map[ord(c)] = len(s.frames) - 1
    s.anims = [[(0, 1, 0, 0, 0)], [(1, 1, 0, 0, 0)]]
    s.palettes = [[0, 0xffffffff, 0xff000000], [0, 0xffffd040, 0xff000000]]
    s.line = (7 * scale + 1, line_spacing)
    return s.bytes(), b''.join(struct.pack('<h', f) for f in char_map)


def box_pixels(w, h, fill, border, hollow):
    pix = bytearray(w * h)
    for y in range(h):
        for x in range(w):
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            if w > 3 and h > 3 and edge:
                pix[y * w + x] = border
            elif not hollow:
                pix[y * w + x] = fill
    return pix


def split(w, h, pix, x, y):
    """A frame of modules of at most 57600 pixels: horizontal bands of the picture."""
    band = max(1, 57600 // w)
    out = []
    for top in range(0, h, band):
        rows = min(band, h - top)
        out.append((w, rows, pix[top * w:(top + rows) * w], x, y + top))
    return out


def road_texture():
    """The road texture, 174 x 44 (GameScreen builds the road rows from its columns 0..63,
    mirrored about column 64): grass, a red and white kerb, grey asphalt in two shades and a
    dashed white centre line. Rows repeat every 44 along the road."""
    w, h = 174, 44
    pix = bytearray(w * h)
    for y in range(h):
        first_half = y < h // 2
        for x in range(w):
            if x < 16:
                c = 1 if first_half else 2                      # grass
            elif x < 22:
                c = 3 if (y // 11) % 2 == 0 else 5              # kerb
            elif x < 24:
                c = 3                                           # edge line
            elif 61 <= x < 64 and first_half:
                c = 3                                           # centre line
            else:
                c = 6 if first_half else 7                      # asphalt
            pix[y * w + x] = c
    return w, h, pix


def parse_options(words):
    opts = {}
    for w in words:
        key, eq, value = w.partition('=')
        opts[key] = value if eq else True
    return opts


def place(opts, w, h):
    at = opts.get('at', 'tl')
    if at == 'c':
        return -(w // 2), -(h // 2)
    if at == 'tl':
        return 0, 0
    x, y = at.split(',')
    return int(x), int(y)


def size(opts, default):
    w, h = opts.get('size', default).split('x')
    return int(w), int(h)


def sprite_file(head, frame_opts, anim_lists):
    """Builds a placeholder sprite from its sprites.txt description."""
    s = SpriteFile()
    nframes = int(head.get('frames', 1))
    fills = [rgb(c) for c in head.get('pal', '808080').split(',')]
    # colour indices: 1, 2 fill and border (per palette), 3 white, 4 black,
    # 5.. fill and border of the frames' own colours (the same in every palette)
    fixed = [0xffffff, 0x000000]
    own = {}
    if 'road' in head:
        fixed += [0xd02020, 0x585860, 0x50505a]
        w, h, pix = road_texture()
        s.frames.append([(s.module(w, h, pix), 0, 0, 0)])
        nframes = 1
    elif 'digits' in head:
        chars = '0123456789:.' + '0123456789:.' + ' s'
        for k in range(nframes):
            c = chars[k] if k < len(chars) else ' '
            w, h, ink = glyph_pixels(c, 2)
            w, h, pix = shadowed(w, h, ink, 1, 4)
            s.frames.append([(s.module(w, h, pix), 0, 0, 0)])
    else:
        for k in range(nframes):
            o = dict(head)
            o.pop('col', None)
            o.update(frame_opts.get(k, {}))
            w, h = size(o, '16x16')
            x, y = place(o, w, h)
            fill, border = 1, 2
            if 'col' in o:
                c = rgb(o['col'])
                if c not in own:
                    own[c] = 5 + 2 * len(own)
                fill, border = own[c], own[c] + 1
            pix = box_pixels(w, h, fill, border, 'hollow' in o)
            if 'label' in o:
                scale = int(o.get('scale', 1))
                tw, th, ink = text_pixels(o['label'].replace('_', ' '), scale)
                tw, th, tpix = shadowed(tw, th, ink, 3, 4)
                ox, oy = (w - tw) // 2, (h - th) // 2
                for ty in range(th):
                    for tx in range(tw):
                        v = tpix[ty * tw + tx]
                        if v and 0 <= ox + tx < w and 0 <= oy + ty < h:
                            pix[(oy + ty) * w + ox + tx] = v
            s.frames.append([(s.module(mw, mh, mp), mx, my, 0) for mw, mh, mp, mx, my in split(w, h, pix, x, y)])
    colours = {}
    for c, i in own.items():
        colours[i], colours[i + 1] = c, darker(c)
    count = 5 + 2 * len(own)
    for fill in fills:
        p = [0, fill, darker(fill)] + fixed[:2] + [0] * (count - 5)
        for i, c in colours.items():
            p[i] = c
        if 'road' in head:
            p = [0, fill, darker(fill)] + fixed
        s.palettes.append([0xff000000 | c if i else 0 for i, c in enumerate(p)])
    nanims = int(head.get('anims', len(s.frames)))
    for k in range(nanims):
        frames = anim_lists.get(k, [k % len(s.frames)])
        s.anims.append([(f, 1, 0, 0, 0) for f in frames])
    return s.bytes()


def sprites():
    """Packs /7 and /9 from sprites.txt."""
    entries = [None] * SPRITE_COUNT
    texture = None
    current = None
    for line in lines('sprites.txt'):
        words = line.split()
        if line[0] in ' \t':
            if words[0] == 'frame':
                current[1].setdefault(int(words[1]), {}).update(parse_options(words[2:]))
            elif words[0] == 'anim':
                current[2][int(words[1])] = [int(f) for f in words[3:]]
            continue
        if current:
            entries[current[3]] = sprite_file(*current[:3])
            current = None
        if words[0] == 'sprite':
            current = (parse_options(words[2:]), {}, {}, int(words[1]))
        elif words[0] == 'raw':
            o = parse_options(words[2:])
            entries[int(words[1])] = bytes([int(o['byte'], 16)]) * int(o['size'])
        elif words[0] == 'colours':
            entries[int(words[1])] = b''.join(struct.pack('>I', 0xff000000 | rgb(c)) for c in words[2:])
        elif words[0] == 'texture':
            texture = sprite_file(parse_options(words[1:]), {}, {})
    if current:
        entries[current[3]] = sprite_file(*current[:3])
    blank = sprite_file({}, {}, {})
    return [e if e is not None else blank for e in entries], [texture] * TEXTURE_COUNT


# ---- layouts (/5, layout at the top of BaseScreen.java)

def layouts():
    pages = {}
    current = None
    for line in lines('layouts.txt'):
        words = line.split()
        if words[0] == 'layout':
            current = pages.setdefault(int(words[1]), {})
            continue
        index, x, y, w, h = (int(v) for v in words[:5])
        current[index] = (x, y, w, h, parse_options(words[5:]))
    out = []
    for n in range(LAYOUT_COUNT):
        elements = pages.get(n, {})
        count = max(elements) + 1 if elements else 0
        data = struct.pack('<B', count)
        for i in range(count):
            x, y, w, h, o = elements.get(i, (0, 0, 0, 0, {}))
            colour = 0xff000000 | rgb(o['fill']) if 'fill' in o else 0
            ids = [int(t) for t in o['text'].split(',')] if 'text' in o else []
            data += struct.pack('<hhhhBBhBIBB', x, y, w, h, 1 if 'show' in o else 0, int(o.get('slot', 255)),
                                int(o.get('frame', -1)), int(o.get('pal', 0)), colour, int(o.get('anchor', 20)), len(ids))
            data += b''.join(struct.pack('<H', t) for t in ids)
        out.append(data)
    return out


# ---- cars (/2): what loadCarSpecs and initPlayer read, little-endian

def cars():
    out = {}
    for line in lines('cars.txt'):
        words = line.split()
        o = parse_options(words[2:])
        specs = [int(v) for v in o['specs'].split(',')]
        wear = [round(float(v) * 256) for v in o['wear'].split(',')]
        gears = [int(v) for v in o['gears'].split(',')]
        stats = [int(v) for v in o['stats'].split(',')]
        top = int(o['top'])
        assert len(specs) == 3 and len(stats) == 12
        assert gears == sorted(set(gears)) and gears[-1] < top, 'gear speeds must rise and stay below the top speed'
        data = bytes(specs) + bytes([255])                        # 3 specs, no shape entry
        data += struct.pack('<i', int(o['name']))                 # name text id
        data += bytes([len(wear)]) + b''.join(struct.pack('<i', v) for v in wear)
        data += bytes([0])                                        # no front and rear sprite lists
        data += struct.pack('<i', top)
        data += bytes([len(gears)]) + b''.join(struct.pack('<i', v) for v in gears)
        data += bytes(stats[:11]) + bytes([stats[11] // 10])
        out[int(words[1])] = data
    return [out[i] for i in range(len(out))]


# ---- tracks (/3): the map grid read by loadTileGrid, then what loadTrack reads

GRID_POINTS = 36
GRID_BYTES = GRID_POINTS * 6    # s32 angle, s8 radius, s8 height per point
MAP_RADIUS = 40                 # pixels of the farthest map point


def track_shapes():
    shapes = {}
    order = []
    current = None
    for line in lines('tracks.txt'):
        words = line.split()
        if words[0] == 'shape':
            current = shapes[words[1]] = {'curves': [], 'waypoints': []}
        elif words[0] == 'lanes':
            current['lanes'] = int(words[1])
        elif words[0] == 'halfwidth':
            current['halfwidth'] = int(words[1])
        elif words[0] == 'road':
            c = int(words[3]) if words[2] == 'curve' else 0
            current['curves'] += [c] * int(words[1])
        elif words[0] == 'waypoint':
            current['waypoints'].append(tuple(int(v) for v in words[1:4]))
        elif words[0] == 'entries':
            order = words[1:]
    return shapes, order


def check_track(name, t):
    curves, points, n = t['curves'], t['waypoints'], len(t['curves'])
    first = next(i for i, c in enumerate(curves) if c)
    problems = []
    if first < 6:
        problems.append('first curve before segment 6')
    if curves[-1]:
        problems.append('last segment curved')
    if not 1 <= t['lanes'] <= 7:
        problems.append('lane count')
    if len(points) < 2 or [p[0] for p in points] != sorted(set(p[0] for p in points)) or points[-1][0] >= n:
        problems.append('waypoints not sorted on distinct segments')
    if any(not 0 <= p[1] < t['lanes'] or not 0 <= p[2] <= 3 for p in points):
        problems.append('waypoint lane or speed code')
    if any(not -16 <= c <= 15 for c in curves):
        problems.append('curve beyond -16..15')
    if problems:
        sys.exit('tracks.txt, shape %s: %s' % (name, ', '.join(problems)))


def track_grid(curves):
    """36 map points (angle, radius) around the centre of the road's path."""
    x = y = heading = 0.0
    path = []
    for c in curves:
        path.append((x, y))
        heading += math.radians(c * 3)
        x += math.sin(heading)
        y += math.cos(heading)
    cx = sum(p[0] for p in path) / len(path)
    cy = sum(p[1] for p in path) / len(path)
    far = max(math.hypot(px - cx, py - cy) for px, py in path)
    out = b''
    for i in range(GRID_POINTS):
        px, py = path[i * len(path) // GRID_POINTS]
        dx, dy = px - cx, py - cy
        angle = int(round(math.degrees(math.atan2(dx, dy)) * 4096))
        radius = int(round(math.hypot(dx, dy) * MAP_RADIUS / far))
        out += struct.pack('<ibb', angle, radius, 0)
    assert len(out) == GRID_BYTES
    return out


def track(t):
    n = len(t['curves'])
    d = track_grid(t['curves'])
    d += bytes(3)                                   # header[8], two unread bytes
    d += struct.pack('<hhhhhhh', 0, 0, 0, 0, 0, 0, 0)  # waveform step, length, amplitude; header 11, 12; curves
    d += struct.pack('<H', 0)                       # track width (measured from the sprite later)
    d += bytes([9, 12, 0])                          # mountain sprite, sky sprite, mountain frame
    d += struct.pack('<HHH', 43, 0, 2000)           # depth scale (not 0), near and far fade limits (none)
    d += struct.pack('<HH', t['halfwidth'], 0)      # road half width, terrain offset
    d += struct.pack('<hh', 0, 0)                   # terrain slope, handicap
    d += struct.pack('<H', t['lanes'] << 4)         # lane count in bits 4..6
    d += struct.pack('<hhhhh', 0, 0, 0, 0, 0)       # base colour, two unread, header 15, 16
    d += bytes([0])                                 # no gates
    d += struct.pack('<HHBBB', 0, 0, 0, 0, 0)       # unread
    d += bytes([0])                                 # no palettes
    d += struct.pack('<H', 0)                       # no roadside rows
    d += bytes([0])                                 # no textures
    d += struct.pack('<H', 0)                       # no command lists
    d += struct.pack('<H', 0)                       # no markers
    d += bytes([0])                                 # no objects
    d += struct.pack('<H', 0)                       # no props
    d += struct.pack('<HBBB', n, 0, 0, 0)           # segments, values per segment, mode, header[1]
    d += bytes([0x68, 0x98, 0xd8])                  # sky colour
    d += b''.join(struct.pack('<H', (c & 0x1f) << 10) for c in t['curves'])   # curve, slope 0, length 0
    d += bytes(n)                                   # segment types: the roadside palette of each segment
    d += bytes(2 * n)                               # nibbles
    d += struct.pack('<HH', t['halfwidth'], t['halfwidth']) * n                # bounds
    d += bytes(n)                                   # decor
    d += struct.pack('<H', len(t['waypoints']))
    d += b''.join(struct.pack('<HBB', s, lane, code) for s, lane, code in t['waypoints'])
    d += struct.pack('<HHHHHH', 0, 0, 0, 0, 0, 0)   # timing and brake values
    d += bytes([0, 0, 0])                           # direction, link brake step, brake force
    d += bytes([0xb8, 0xc8, 0xd8])                  # fog colour
    d += bytes([1, 0x3c, 0x8c, 0x3c, 0x34, 0x7c, 0x34, 0, 0, 0, 0, 0, 0])   # one roadside palette
    return d


def tracks():
    shapes, order = track_shapes()
    for name, t in shapes.items():
        check_track(name, t)
    if len(order) != TRACK_ROWS:
        sys.exit('tracks.txt: %d entries, not %d' % (len(order), TRACK_ROWS))
    built = {name: track(t) for name, t in shapes.items()}
    return [built[name] for name in order]


# ---- sounds (/6): one-track Standard MIDI Files

NOTE = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}


def varlen(v):
    out = [v & 0x7f]
    v >>= 7
    while v:
        out.insert(0, 0x80 | (v & 0x7f))
        v >>= 7
    return bytes(out)


def midi(program, tempo, notes):
    tick = 24                                       # ticks a sixteenth (96 a quarter)
    ev = b'\x00\xff\x51\x03' + struct.pack('>I', 60000000 // tempo)[1:]
    ev += b'\x00\xc0' + bytes([program])
    wait = 0
    for n in notes:
        name, length = n.split('/')
        ticks = int(length) * tick
        if name == 'r':
            wait += ticks
            continue
        key = NOTE[name[0]] + (1 if '#' in name else 0) + 12 * (int(name[-1]) + 1)
        ev += varlen(wait) + bytes([0x90, key, 100]) + varlen(ticks) + bytes([0x80, key, 64])
        wait = 0
    ev += varlen(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 4 * tick) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def sounds():
    out = {}
    for line in lines('sounds.txt'):
        words = line.split()
        out[int(words[0])] = midi(int(words[1]), int(words[2]), words[3:])
    return [out[i] for i in range(SOUND_COUNT)]


def main():
    target = sys.argv[1]
    os.makedirs(target, exist_ok=True)
    fonts = [font_sprite(1, False, 2), font_sprite(1, True, 3), font_sprite(2, False, 2)]
    seven, nine = sprites()
    packs = {
        '0': [texts()],
        '1': [b'', b''],
        '2': cars(),
        '3': tracks(),
        '4': [f[1] for f in fonts] + [f[0] for f in fonts],
        '5': layouts(),
        '6': sounds(),
        '7': seven,
        '9': nine,
    }
    for name, entries in packs.items():
        with open(os.path.join(target, name), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    main()
