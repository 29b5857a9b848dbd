#!/usr/bin/env python3
"""Writes the data files that start-up and the menus read into src/main/resources (jar root):
/lang, /text__<lang>.txt, /title__<lang>, /subtitle__<lang>, /lp__<lang>, /l, /spr, /s<i>, /mi,
/font and /br0. Images are plain placeholders, except the font (a 5x7 pixel font) and the digit
strips. Pure standard library; run from anywhere:
    python3 tools/gen_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def b8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def i16(v): return struct.pack('>h', v)
def i32(v): return struct.pack('>i', v)
def i64(v): return struct.pack('>q', v)


def utf(s):
    """DataInputStream.readUTF (no NUL characters are used, so plain UTF-8 is the same)."""
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def strs(items):
    """GMIDlet.readStrings: short count, count x UTF."""
    return i16(len(items)) + b''.join(utf(s) for s in items)


# ---------------------------------------------------------------- images

class Pic:
    """RGBA picture; colours are 0xRRGGBB (opaque) or None (transparent)."""

    def __init__(self, w, h, fill=None, line=None):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]
        if line is not None:
            self.frame(0, 0, w, h, line)

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def box(self, x, y, w, h, c):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.set(xx, yy, c)

    def frame(self, x, y, w, h, c):
        self.box(x, y, w, 1, c)
        self.box(x, y + h - 1, w, 1, c)
        self.box(x, y, 1, h, c)
        self.box(x + w - 1, y, 1, h, c)

    def pattern(self, x, y, rows, c):
        """rows: strings, '#' = pixel."""
        for dy, row in enumerate(rows):
            for dx, ch in enumerate(row):
                if ch == '#':
                    self.set(x + dx, y + dy, c)

    def text(self, x, y, s, c):
        for ch in s:
            if ch == ' ':
                x += 3
                continue
            rows, w = glyph(ch)
            for dy, bits in enumerate(rows):
                for dx in range(w):
                    if bits >> (w - 1 - dx) & 1:
                        self.set(x + dx, y + dy, c)
            x += w + 1

    def png(self):
        raw = bytearray()
        for row in self.px:
            raw.append(0)
            for c in row:
                raw += bytes((0, 0, 0, 0)) if c is None else bytes((c >> 16 & 255, c >> 8 & 255, c & 255, 255))

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def cells(cols, rows, cw, ch, fill, line):
    """A grid of framed cells (for images drawn with GMIDlet.drawImageTile)."""
    p = Pic(cols * cw, rows * ch)
    for r in range(rows):
        for c in range(cols):
            p.box(c * cw, r * ch, cw, ch, fill)
            p.frame(c * cw, r * ch, cw, ch, line)
    return p


def img_a(pic):
    """GMIDlet.readImage(stream): short len, PNG."""
    data = pic.png()
    assert len(data) < 32768
    return i16(len(data)) + data


def img_b(pic):
    """GMIDlet.readImageAt(stream, slot): one ignored byte, short len (0 = no image), PNG."""
    if pic is None:
        return b8(0) + i16(0)
    data = pic.png()
    assert len(data) < 32768
    return b8(0) + i16(len(data)) + data


def img_set(pic):
    """GMIDlet.loadImageFrames: descriptor 0 (one still image), short len (0 = empty), PNG."""
    if pic is None:
        return b8(0) + i16(0)
    data = pic.png()
    assert len(data) < 32768
    return b8(0) + i16(len(data)) + data


# ---------------------------------------------------------------- 5x7 pixel font
# One hex byte per row, bit 4 = left column; 7 rows (cap height), or 9 rows with 2 descender rows.

FONT = {
    'A': '0e11111f111111', 'B': '1e11111e11111e', 'C': '0e11101010110e', 'D': '1c12111111121c',
    'E': '1f10101e10101f', 'F': '1f10101e101010', 'G': '0e11101711110f', 'H': '1111111f111111',
    'I': '0e04040404040e', 'J': '0702020202120c', 'K': '11121418141211', 'L': '1010101010101f',
    'M': '111b1515111111', 'N': '11111915131111', 'O': '0e11111111110e', 'P': '1e11111e101010',
    'Q': '0e11111115120d', 'R': '1e11111e141211', 'S': '0f10100e01011e', 'T': '1f040404040404',
    'U': '1111111111110e', 'V': '11111111110a04', 'W': '1111111515150a', 'X': '11110a040a1111',
    'Y': '1111110a040404', 'Z': '1f01020408101f',
    'a': '00000e010f110f', 'b': '1010161911111e', 'c': '00000e1010110e', 'd': '01010d1311110f',
    'e': '00000e111f100e', 'f': '0609081c080808', 'g': '00000f1111110f010e', 'h': '10101619111111',
    'i': '04000c0404040e', 'j': '02000602020202120c', 'k': '10101214181412', 'l': '0c04040404040e',
    'm': '00001a15151111', 'n': '00001619111111', 'o': '00000e1111110e', 'p': '00001e1111111e1010',
    'q': '00000f1111110f0101', 'r': '00001619101010', 's': '00000f100e011e', 't': '08081c08080906',
    'u': '0000111111130d', 'v': '00001111110a04', 'w': '0000111115150a', 'x': '0000110a040a11',
    'y': '0000111111110f010e', 'z': '00001f0204081f',
    '0': '0e11131519110e', '1': '040c040404040e', '2': '0e11010204081f', '3': '1f02040201110e',
    '4': '02060a121f0202', '5': '1f101e0101110e', '6': '0608101e11110e', '7': '1f010204080808',
    '8': '0e11110e11110e', '9': '0e11110f01020c',
    '!': '04040404040004', '"': '0a0a0a', '#': '0a0a1f0a1f0a0a', '$': '040f140e051e04',
    '%': '18190204081303', '&': '0c12140815120d', "'": '040408', '(': '02040808080402',
    ')': '08040202020408', '*': '0004150e150400', '+': '0004041f040400', ',': '000000000c0408',
    '-': '0000001f', '.': '00000000000c0c', '/': '00010204081000', ':': '000c0c00000c0c',
    ';': '000c0c00000c0408', '<': '02040810080402', '=': '00001f001f', '>': '08040201020408',
    '?': '0e110102040004', '@': '0e11010d15150e', '[': '0e08080808080e', '\\': '00100804020100',
    ']': '0e02020202020e', '^': '040a11', '_': '0000000000001f', '`': '080402',
    '{': '02040408040402', '|': '04040404040404', '}': '08040402040408', '~': '0000081502',
    '\u00ab': '0000050a140a05', '\u00bb': '0000140a050a14', '\u2019': '040408',
    '\u0153': '00000a1517140b', '\u00e6': '00001a050f140b',
}

# Accented letters: base letter + a 2-row accent. Lowercase accents use the two empty rows above
# the x-height; uppercase accents go into the two rows above the cap height.
ACCENTS = {'acute': ('02', '04'), 'grave': ('08', '04'), 'circ': ('04', '0a'), 'uml': ('0a', '00')}
COMPOSED = {
    '\u00e0': ('a', 'grave'), '\u00e2': ('a', 'circ'), '\u00e4': ('a', 'uml'), '\u00e9': ('e', 'acute'),
    '\u00e8': ('e', 'grave'), '\u00ea': ('e', 'circ'), '\u00eb': ('e', 'uml'), '\u00ee': ('\u0131', 'circ'),
    '\u00ef': ('\u0131', 'uml'), '\u00f4': ('o', 'circ'), '\u00f6': ('o', 'uml'), '\u00f9': ('u', 'grave'),
    '\u00fb': ('u', 'circ'), '\u00fc': ('u', 'uml'), '\u00ff': ('y', 'uml'),
    '\u00c0': ('A', 'grave'), '\u00c2': ('A', 'circ'), '\u00c9': ('E', 'acute'), '\u00c8': ('E', 'grave'),
    '\u00ca': ('E', 'circ'), '\u00ce': ('I', 'circ'), '\u00d4': ('O', 'circ'), '\u00d9': ('U', 'grave'),
    '\u00db': ('U', 'circ'),
}
FONT['\u0131'] = '00000c0404040e'   # dotless i, base of î and ï
CELL_H = 11   # 2 accent rows + 7 body rows + 2 descender rows


def glyph(ch):
    """Rows (CELL_H ints) and trimmed width of a character."""
    rows = [0] * CELL_H
    if ch in COMPOSED:
        base, acc = COMPOSED[ch]
        rows, _ = glyph(base)
        top = 0 if base.isupper() else 2
        rows[top], rows[top + 1] = (int(h, 16) for h in ACCENTS[acc])
    elif ch == '\u00e7' or ch == '\u00c7':
        rows, _ = glyph('c' if ch == '\u00e7' else 'C')
        rows[9], rows[10] = 0x04, 0x08
    else:
        hexrows = FONT[ch]
        for k in range(len(hexrows) // 2):
            rows[2 + k] = int(hexrows[2 * k:2 * k + 2], 16)
    used = 0
    for r in rows:
        used |= r
    left = max(i for i in range(5) if used >> i & 1)
    right = min(i for i in range(5) if used >> i & 1)
    return [r >> right for r in rows], left - right + 1


LETTERS = [chr(c) for c in range(ord('A'), ord('Z') + 1)] + [chr(c) for c in range(ord('a'), ord('z') + 1)]
SYMBOLS = ''.join(chr(c) for c in range(33, 127) if not chr(c).isalpha()) + ''.join(sorted(COMPOSED)) \
    + '\u00e7\u00c7\u00ab\u00bb\u2019\u0153\u00e6'


def font_file():
    """BitmapFont.readFont. Three slots with the same glyphs: 0 labels (black), 1 menu rows (navy),
    2 focused rows (orange). Records: 0..25 A-Z, 26..51 a-z, 52+k SYMBOLS[k], then 10 accent records
    (BitmapFont draws the last one over a plain 'i', so it is a transparent pixel: the glyphs carry
    their own accents and dots)."""
    chars = LETTERS + list(SYMBOLS)
    per_row = 16
    cw = 6
    atlas_h = (len(chars) + per_row - 1) // per_row * CELL_H
    metrics = b''
    for n, ch in enumerate(chars):
        _, w = glyph(ch)
        metrics += u8(n % per_row * cw) + u8(n // per_row * CELL_H) + b8(w) + b8(CELL_H) + b8(0)
    metrics += (u8(0) + u8(0) + b8(1) + b8(1) + b8(0)) * 10      # atlas (0,0) is always transparent
    out = i16(3)
    for colour in (0x000000, 0x12004D, 0xE04000):
        p = Pic(per_row * cw, atlas_h)
        for n, ch in enumerate(chars):
            p.text(n % per_row * cw, n // per_row * CELL_H, ch, colour)
        out += img_set(p)
    out += utf('') + utf('') + i16(0)        # no mapped characters
    out += i16(0) + i16(0)                   # two unused shorts
    for _ in range(3):
        out += utf(SYMBOLS)
        out += i16(4)
        out += b8(1) + i16(len(metrics)) + metrics
        out += b8(2) + b8(1)                 # letter spacing
        out += b8(4) + b8(CELL_H + 1)        # line height
        out += b8(8) + b8(3)                 # space width
    return out


# ---------------------------------------------------------------- texts

LANGS = ['en', 'fr']
NBSP = '\u00a0'


def texts_block(t):
    """Block 0 (MainCanvas.texts): 63 entries; unused ones are empty."""
    out = [''] * 63
    for k, v in t.items():
        out[k] = v
    return out


EN = {
    'texts': texts_block({
        0: 'OK',                    # language form, left key
        1: 'Exit',                  # main menu, exit the game (form 77)
        3: 'Options', 4: 'Play', 5: 'Restart level', 6: 'Continue', 7: 'Help', 8: 'About',
        11: 'Language', 12: 'English',   # options row label, value (this language's own name)
        13: 'Quit',                 # pause menu, back to the main menu (form 2)
        14: 'Back', 15: 'Select', 16: 'Change', 17: 'Resume',
        18: 'Sound', 19: 'Vibration',    # options row labels (19 is built but not shown)
        21: 'On', 22: 'Off', 23: 'Yes', 24: 'No', 25: 'Version',
        28: 'Progress',
        30: 'Are you sure?',        # form 1 (no action opens it)
        31: 'Loading...', 32: 'Score', 38: 'Saving...',
        40: 'Quit to the main menu?', 41: 'More games',
        42: 'Open the games portal in the browser?',
        46: 'Enable sound?',
        58: 'Exit the game?',
        59: 'Send your score to the community site?', 60: 'Community',
        61: 'New game', 62: 'Start a new game? All progress will be lost.',
    }),
    'strings': [
        'Novice', 'Apprentice', 'Adventurer', 'Expert', 'Master',          # 0..4 rank titles
        'Progress', 'Rank',                                                 # 5, 6
        'World 1', 'World 2', 'World 3', 'World 4',                         # 7..10 level types
    ] + ['Level %d' % n for n in range(1, 15)] + [                         # 11..24 level names
        'Controls', 'How to play', 'Points', 'Tips',                        # 25..28 help pages
        'Bonus levels', 'Bonus',                                            # 29, 30
        'Well done! You have unlocked the bonus levels. Play them from the main menu.',  # 31
        'Time', 'Target time', 'Keys', 'Coins', 'Lives lost',               # 32..36
    ],
    'help': [['Use 4 and 6 to walk.', 'Press 2 to jump.', 'Press 5 to fire.', 'Collect the coins!',
              'Find the exit to finish the level.', 'Well done!']]
    + [['Find the exit!', 'Collect all the coins.', 'Look out for enemies!', 'Well done!']] * 20
    + [['The last gate opens and the long journey is over. The treasure is safe again, and the whole '
        'land celebrates its hero. Your name will be sung in every village, from the green hills to the '
        'far blue sea. Thank you for playing!']]          # group 21: level 21's closing scene
    + [['Find the exit!', 'Collect all the coins.', 'Look out for enemies!', 'Well done!']] * 4,
    'pages': [
        ['4 / 6: walk left / right', '2: jump', '1 / 3: jump to the left / right', '8: go down',
         '5: fire or use', 'Left soft key: pause menu', 'Right soft key: skip a message'],
        ['Guide your hero to the exit of each level.', 'Pick up coins and keys on the way.',
         'Jump on enemies from above or keep away from them.', 'Watch out for water and deep holes!',
         'You have three lives in each level.'],
        ['After each level you see your result.',
         'In timed levels, beat the target time for one point and lose no life for another.',
         'In the other levels, collect all coins for one point and all keys for another.',
         'Your points set your rank. With 13 points the bonus levels open.'],
        ['Choose Restart level in the pause menu to try a level again.',
         'Finished levels can be played again from Play to improve your result.',
         'Your progress is saved after each level.'],
        ['The bonus levels are still locked.', 'Earn 13 points in the main levels to unlock them.'],
        ['A platform adventure for Java ME phones.', 'Thanks for playing!'],
    ],
}

FR = {
    'texts': texts_block({
        0: 'OK', 1: 'Quitter', 3: 'Options', 4: 'Jouer', 5: 'Recommencer le niveau', 6: 'Continuer',
        7: 'Aide', 8: '\u00c0 propos', 11: 'Langue', 12: 'Fran\u00e7ais', 13: 'Abandonner',
        14: 'Retour', 15: 'Choisir', 16: 'Changer', 17: 'Reprendre', 18: 'Son', 19: 'Vibreur',
        21: 'Activ\u00e9', 22: 'D\u00e9sactiv\u00e9', 23: 'Oui', 24: 'Non', 25: 'Version',
        28: 'Progression', 30: '\u00cates-vous s\u00fbr' + NBSP + '?', 31: 'Chargement...',
        32: 'Score', 38: 'Enregistrement...',
        40: 'Revenir au menu principal' + NBSP + '?', 41: 'Plus de jeux',
        42: 'Ouvrir le portail de jeux dans le navigateur' + NBSP + '?',
        46: 'Activer le son' + NBSP + '?', 58: 'Quitter le jeu' + NBSP + '?',
        59: 'Envoyer votre score au site de la communaut\u00e9' + NBSP + '?', 60: 'Communaut\u00e9',
        61: 'Nouvelle partie',
        62: 'Commencer une nouvelle partie' + NBSP + '? Toute la progression sera perdue.',
    }),
    'strings': [
        'Novice', 'Apprenti', 'Aventurier', 'Expert', 'Ma\u00eetre',
        'Progression', 'Rang',
        'Monde 1', 'Monde 2', 'Monde 3', 'Monde 4',
    ] + ['Niveau %d' % n for n in range(1, 15)] + [
        'Commandes', 'Comment jouer', 'Points', 'Astuces',
        'Niveaux bonus', 'Bonus',
        'Bravo' + NBSP + '! Vous avez d\u00e9bloqu\u00e9 les niveaux bonus. Jouez-y depuis le menu principal.',
        'Temps', 'Temps vis\u00e9', 'Cl\u00e9s', 'Pi\u00e8ces', 'Vies perdues',
    ],
    'help': [['Utilisez 4 et 6 pour marcher.', 'Appuyez sur 2 pour sauter.', 'Appuyez sur 5 pour tirer.',
              'Ramassez les pi\u00e8ces' + NBSP + '!', 'Trouvez la sortie pour finir le niveau.',
              'Bravo' + NBSP + '!']]
    + [['Trouvez la sortie' + NBSP + '!', 'Ramassez toutes les pi\u00e8ces.',
        'Attention aux ennemis' + NBSP + '!', 'Bravo' + NBSP + '!']] * 20
    + [['La derni\u00e8re porte s\u2019ouvre et le long voyage est termin\u00e9. Le tr\u00e9sor est '
        '\u00e0 nouveau en s\u00e9curit\u00e9 et tout le pays f\u00eate son h\u00e9ros. Votre nom sera chant\u00e9 '
        'dans chaque village, des collines vertes jusqu\u2019\u00e0 la mer bleue. Merci d\u2019avoir '
        'jou\u00e9' + NBSP + '!']]
    + [['Trouvez la sortie' + NBSP + '!', 'Ramassez toutes les pi\u00e8ces.',
        'Attention aux ennemis' + NBSP + '!', 'Bravo' + NBSP + '!']] * 4,
    'pages': [
        ['4 / 6' + NBSP + ': marcher \u00e0 gauche / \u00e0 droite', '2' + NBSP + ': sauter',
         '1 / 3' + NBSP + ': sauter vers la gauche / la droite', '8' + NBSP + ': descendre',
         '5' + NBSP + ': tirer ou utiliser', 'Touche gauche' + NBSP + ': menu pause',
         'Touche droite' + NBSP + ': passer un message'],
        ['Menez votre h\u00e9ros jusqu\u2019\u00e0 la sortie de chaque niveau.',
         'Ramassez pi\u00e8ces et cl\u00e9s en chemin.',
         'Sautez sur les ennemis ou \u00e9vitez-les.', 'Attention \u00e0 l\u2019eau et aux trous' + NBSP + '!',
         'Vous avez trois vies dans chaque niveau.'],
        ['Apr\u00e8s chaque niveau, vous voyez votre r\u00e9sultat.',
         'Dans les niveaux chronom\u00e9tr\u00e9s, battez le temps vis\u00e9 pour un point et ne perdez '
         'aucune vie pour un autre.',
         'Dans les autres niveaux, ramassez toutes les pi\u00e8ces pour un point et toutes les cl\u00e9s '
         'pour un autre.',
         'Vos points donnent votre rang. Avec 13 points, les niveaux bonus s\u2019ouvrent.'],
        ['Choisissez Recommencer le niveau dans le menu pause pour r\u00e9essayer.',
         'Les niveaux finis peuvent \u00eatre rejou\u00e9s depuis Jouer pour am\u00e9liorer votre r\u00e9sultat.',
         'Votre progression est enregistr\u00e9e apr\u00e8s chaque niveau.'],
        ['Les niveaux bonus sont encore verrouill\u00e9s.',
         'Gagnez 13 points dans les niveaux principaux pour les d\u00e9bloquer.'],
        ['Une aventure de plates-formes pour t\u00e9l\u00e9phones Java ME.', 'Merci d\u2019avoir jou\u00e9' + NBSP + '!'],
    ],
}

TEXTS = {'en': EN, 'fr': FR}


def text_file(t):
    """Blocks: 0 texts, 1 strings, 2..27 help groups 0..25, 28..31 help pages, 32 bonus locked, 33 about."""
    assert len(t['texts']) == 63 and len(t['strings']) == 37 and len(t['help']) == 26 and len(t['pages']) == 6
    blocks = [t['texts'], t['strings']] + t['help'] + t['pages']
    known = set(LETTERS) | set(SYMBOLS) | {' ', NBSP}
    for block in blocks:
        for s in block:
            missing = set(s) - known
            assert not missing, 'no glyph for %r' % missing
    return b''.join(strs(b) for b in blocks)


def lang_file():
    """MainCanvas.loadLanguages: language codes, then keys (no 'demo' key: full edition)."""
    return (strs(LANGS) + utf('portalURL') + utf('http://localhost/portal/')
            + utf('communityURL') + utf('http://localhost/community/score?GID=7&id'))


# ---------------------------------------------------------------- sounds

def wav(notes, rate=8000, volume=40):
    """8-bit mono PCM WAV of square-wave notes [(frequency Hz, milliseconds)]; frequency 0 = rest."""
    data = bytearray()
    for freq, ms in notes:
        n = rate * ms // 1000
        for i in range(n):
            if freq == 0:
                data.append(128)
            else:
                data.append(128 + volume if (2 * i * freq // rate) % 2 == 0 else 128 - volume)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + bytes(data))


SOUNDS = [  # (sound ids, notes)
    ([0], [(523, 120), (659, 120), (784, 120), (659, 120)]),           # menu music (looped)
    ([1, 2, 3, 4, 5, 6, 7], [(392, 120), (494, 120), (587, 120), (494, 120)]),  # level music (looped)
    ([8], [(1200, 40)]),                        # player shot
    ([9], [(660, 60)]),                         # script event
    ([10], [(440, 50), (880, 50)]),             # switch / stomp
    ([11], [(300, 60)]),                        # item / boss hit
    ([12], [(988, 50), (1319, 70)]),            # pickup
    ([13], [(150, 60)]),                        # impact
    ([14], [(700, 40), (500, 40)]),             # enemy hurt
    ([15], [(392, 120), (330, 120), (262, 200)]),  # player death
    ([16], [(200, 80)]),                        # player hit
]


def sound_bank():
    """SoundPlayer.loadSounds: short count; per sound: type 4, short len, len bytes + mime index
    (1 = audio/x-wav), short id count, ids, unused short."""
    out = i16(len(SOUNDS))
    for ids, notes in SOUNDS:
        data = wav(notes)
        out += b8(4) + i16(len(data)) + data + b8(1)
        out += i16(len(ids)) + b''.join(b8(i) for i in ids) + i16(0)
    return out


# ---------------------------------------------------------------- /l

N_IMAGES = 43
ENTRIES = 35        # progress slots: levels 0..34 (story 0..21, bonus 26..30, the rest reachable by codes)
# Level 0 is the opening cut-scene and 14..21 (and 22..34) are hidden (-1): tryAdvance skips them and the
# record lists leave them out. Levels 1..13 are the 13 scored levels (countCompleted's 26 points), named
# strings[11..23].
LEVEL_FLAGS = [-1] + list(range(13)) + [-1] * (ENTRIES - 14)
LEVEL_TYPES = [0] * 4 + [1] * 4 + [2] * 3 + [3] * 3 + [3] * (ENTRIES - 14)

SPR_FX, SPR_PLAYER, SPR_BULLET, SPR_COIN, SPR_POPUP, SPR_ENEMY, SPR_LOADING, SPR_MENU, SPR_GOAL = range(9)


def digits(colour):
    """12 cells of 8x11: 0-9, ':' (cell 10, the separator and minus sign), cell 11 empty."""
    p = Pic(96, 11)
    for n, ch in enumerate('0123456789:'):
        _, w = glyph(ch)
        for dx, dy in ((1, 0), (0, 1), (1, 1)):      # dark shadow
            p.text(n * 8 + (8 - w) // 2 + dx, dy, ch, 0x000000)
        p.text(n * 8 + (8 - w) // 2, 0, ch, colour)
    return p


def arrows():
    """Image 5: cell 0 up arrow, cell 1 down arrow (MenuScreen.paint), 12x8 each."""
    p = Pic(24, 8)
    for r in range(6):
        p.box(6 - r, 1 + r, 2 * r, 1, 0x12004D)
        p.box(12 + 6 - r, 6 - r, 2 * r, 1, 0x12004D)
    return p


def icon(rows):
    p = Pic(16, 12)
    p.pattern(0, 1, rows, 0x12004D)
    return p


ICON_BACK = ['....#...........', '...##...........', '..##############', '.###############',
             '..##############', '...##...........', '....#...........']
ICON_NO = ['##......##', '.##....##.', '..##..##..', '...####...', '....##....', '...####...',
           '..##..##..', '.##....##.', '##......##']
ICON_NEXT = ['.....##.........', '......##........', '.......##.......', '........##......',
             '.......##.......', '......##........', '.....##.........']
ICON_OK = ['..............##', '.............##.', '............##..', '##.........##...',
           '.##.......##....', '..##.....##.....', '...##...##......', '....##.##.......', '.....###........']
ICON_WEB = ['..######..', '.#......#.', '#..####..#', '#........#', '#..####..#', '.#......#.', '..######..']


def l_images():
    img = [None] * N_IMAGES
    img[1] = Pic(160, 100, 0x3050A0, 0xFFFFFF)       # idle screen picture (before the menu)
    img[3] = Pic(120, 80, 0x3050A0, 0x12004D)        # title form picture (sound question)
    img[5] = arrows()
    img[9] = digits(0xFFFFFF)                        # only its width is used (charOffsets[0])
    img[10] = cells(7, 1, 20, 18, 0xC0C0E0, 0x12004D)  # in-game soft-key / bonus bar cells
    img[11] = cells(2, 2, 6, 6, 0xFFFFFF, 0x000000)  # message box corners
    img[12] = cells(3, 2, 14, 14, 0xFFD700, 0x000000)  # keys HUD
    img[13] = Pic(12, 12, 0xFFD700, 0x000000)        # bonus icon
    img[14] = Pic(16, 16, 0x40A040, 0x000000)        # HUD icon top left
    img[15] = digits(0xFFFFFF)                       # HUD digits
    img[16] = Pic(16, 16, 0x4060C0, 0x000000)        # level icon
    img[17] = cells(5, 1, 8, 10, 0xFFFFFF, 0x000000)  # message arrow
    img[18] = cells(2, 1, 2, 11, 0x000000, 0x000000)  # bar end caps
    img[35] = Pic(100, 24, 0xFF5900, 0xFFFFFF)       # header logo
    img[38] = icon(ICON_BACK)                        # soft key texts[14]
    img[39] = icon(['...' + r for r in ICON_NO])     # soft key texts[24]
    img[40] = icon(ICON_NEXT)                        # soft key texts[16]
    img[41] = icon(ICON_OK)                          # soft key texts[15] / [23] / [6], language form
    img[42] = icon(['...' + r for r in ICON_WEB])    # community button (form 9)
    return img


def l_file():
    out = b8(N_IMAGES) + b8(0)
    for pic in l_images():
        out += img_b(pic)
    out += b8(ENTRIES)
    out += sound_bank()
    out += i16(0)
    out += b8(SPR_PLAYER) + b8(SPR_BULLET)           # GameWorld.playerSpriteId / bulletSpriteId: sprite ids
    out += i16(0)
    out += u8(40)                                    # bulletSpeed = (40 << 1) * 22 = 1760 (6.9 px/frame)
    out += b8(2) + b8(22) + b8(SPR_FX)               # maxBulletWallHits, bulletViewMargin, defaultFollowerSpriteId (raw bytes)
    out += b8(15) + b8(15) + b8(12)                  # walk, run, climb: b * 22 * 256 / 100
    speeds = [15, 20, 20, 16]                        # levelSpeeds: (scaled speed, raw steps) pairs
    out += i16(len(speeds)) + b''.join(b8(v) for v in speeds)
    out += i16(len(LEVEL_FLAGS)) + b''.join(b8(v) for v in LEVEL_FLAGS)
    out += i16(len(LEVEL_TYPES)) + b''.join(b8(v) for v in LEVEL_TYPES)
    out += b8(SPR_LOADING) + b8(SPR_FX) + b8(SPR_GOAL)   # backIndex, (skipped), pairIndex
    out += i16(2) + b8(0) + b8(SPR_MENU) + b8(1) + b8(SPR_MENU)  # tag 0 frontIndex, tag 1 savedIndex
    out += i16(0)                                    # no skipped records
    return out


# ---------------------------------------------------------------- /spr and /s<i>

def sprite_images():
    s0 = Pic(32, 16)
    s0.box(0, 0, 16, 16, 0x3060FF)
    s0.frame(0, 0, 16, 16, 0x000040)                 # player 16x16
    s0.box(16, 0, 4, 4, 0xFF8000)                    # bullet 4x4
    s0.box(20, 0, 8, 8, 0xFFFFFF)
    s0.frame(20, 0, 8, 8, 0x808080)                  # effect 8x8
    s1 = Pic(28, 12)
    s1.box(0, 0, 12, 12, 0xFFD700)
    s1.frame(0, 0, 12, 12, 0x806000)                 # coin 12x12
    s1.box(12, 0, 16, 8, 0xFFFFFF)
    s1.frame(12, 0, 16, 8, 0x000000)                 # score popup 16x8
    s2 = Pic(16, 16, 0xE03030, 0x400000)             # enemy 16x16
    s3 = Pic(64, 24)
    s3.box(0, 0, 24, 24, 0x8060C0)
    s3.frame(0, 0, 24, 24, 0x12004D)                 # loading-screen sprite 24x24
    s3.box(24, 0, 16, 16, 0xFF5900)
    s3.frame(24, 0, 16, 16, 0x12004D)                # menu / language-form sprite 16x16
    s3.pattern(40, 0, ['.........##.', '........##..', '##.....##...', '.##...##....', '..##.##.....',
                       '...###......'], 0x00A000)    # goal met (check mark)
    s3.pattern(52, 0, ['##....##', '.##..##.', '..####..', '..####..', '.##..##.', '##....##'],
               0xD00000)                             # goal missed (cross)
    s4 = Pic(40, 24, 0x9020A0, 0x300040)             # boss 40x24
    return [s0, s1, s2, s3, s4]


# frame-data regions: (image, x, y, w, h)
REGIONS = [(0, 0, 0, 16, 16), (0, 16, 0, 4, 4), (0, 20, 0, 8, 8), (1, 0, 0, 12, 12), (1, 12, 0, 16, 8),
           (2, 0, 0, 16, 16), (3, 0, 0, 24, 24), (3, 24, 0, 16, 16), (3, 40, 0, 12, 6), (3, 52, 0, 8, 6),
           (4, 0, 0, 40, 24)]
SEQS = 32   # every sprite gets 32 sequences (the player uses up to 29)


def sprite(frames, ends=None, top_left=False, masks=None):
    """AnimatedSprite.readFrames. frames: region indexes, one piece each, drawn bottom-centred on
    the sprite's (x, y) (top_left: with its top-left corner there) with the same collision box. Every sequence is one step of type 4
    (duration 3) showing frame 0, except sequence 1 of a two-frame sprite, which shows frame 1.
    Sequences loop, except those in ends: {sequence: (repeat, endAction)} (endAction 2 hides).
    masks: per-frame piece masks (header bit 0), which paint reads while flagIndex >= 0."""
    out = i16(0) + i16(0) + i64(1 if masks else 0) + i16(len(frames))
    for r in frames:
        _, _, _, w, h = REGIONS[r]
        x, y = (0, 0) if top_left else (-(w // 2), -h)
        out += i16(1) + b8(0) + b8(x) + b8(y) + b8(x + w) + b8(y + h)
        if masks:
            out += i16(len(masks)) + b''.join(i32(m) for m in masks)
        out += b8(x) + b8(y) + i16(r)
    out += i16(SEQS)
    for k in range(SEQS):
        repeat, end = (ends or {}).get(k, (0, 0))
        frame = 1 if (len(frames) == 2 and k == 1) else 0
        out += i16(1) + b8(4) + b8(repeat) + b8(end) + i16(3) + i16(frame)
    return out


def spr_file():
    out = u8(5)
    out += i16(len(REGIONS)) + i16(len(REGIONS))     # one group per region
    for img, x, y, w, h in REGIONS:
        out += i16(1) + b8(img) + u8(x) + u8(y) + b8(w) + b8(h)
    sprites = [
        sprite([2]),                                 # 0 effects / helpers
        sprite([0], {25: (1, 4)}, masks=[-1, -1]),   # 1 player: firing sets flagIndex 1 (all pieces drawn);
                                                     #   a headed bomb (25) goes on to jumpSequence (92)
        sprite([1]),                                 # 2 player bullet
        sprite([3], {1: (1, 2)}),                    # 3 coin: sequence 1 plays once, then hides
        sprite([4], {3: (1, 2)}),                    # 4 score popup: sequence 3 plays once, then hides
        sprite([5], {1: (1, 2)}),                    # 5 enemy: sequence 1 plays once, then hides
        sprite([6]),                                 # 6 loading form (backIndex)
        sprite([7], top_left=True),                  # 7 menus: frontIndex, language form (savedIndex),
                                                     #   drawn level with the highlighted /lp__ row
        sprite([8, 9]),                              # 8 goal icons (pairIndex): seq 0 met, seq 1 missed
        # boss fights (tools/gen_levels.py): the sequences the boss logic waits on end (GameWorld
        # updateSprites / runFrame phases 5-7); end action 16 returns to restartSequence, 8 goes on
        # to the next sequence, 4 to jumpSequence, 32 turns round and goes on, 2 hides
        sprite([10], {13: (3, 16), 9: (3, 16)}),     # 9 type 92: firing (offset 8), hit (offset 4)
        sprite([10], {4: (2, 16), 3: (3, 16)}),      # 10 type 94: start, firing
        sprite([5], {11: (1, 32), 12: (1, 16), 24: (2, 16), 22: (6, 16)}),  # 11 type 90: turn, then
                                                     #   the lead's hit (offset 4) and stun (offset 2)
        sprite([10], {16: (2, 4), 0: (1, 8), 2: (1, 8), 3: (1, 8), 4: (4, 4), 6: (6, 8), 8: (2, 8),
                      10: (1, 8), 11: (1, 8), 13: (2, 16), 15: (2, 4), 17: (2, 8)}),  # 12 types 91/95
        sprite([5], {1: (1, 8), 3: (2, 2)}),         # 13 type 95 shot: reflected, then hit
        sprite([2], {3: (2, 2), 4: (8, 4), 9: (2, 2)}),  # 14 boss effects: bomb hit (92), a landed bomb
                                                     #   rolls, then explodes (jumpSequence 3), shot hit (94)
    ]
    out += i16(len(sprites)) + b''.join(sprites)
    return out


# ---------------------------------------------------------------- /mi (slots 19..34)

def mi_file():
    pics = {
        20: Pic(48, 48, 0xE8E0F8, 0xC0B0E0),         # bottom-right decoration
        21: Pic(48, 48, 0xE8E0F8, 0xC0B0E0),         # bottom-left decoration
        33: cells(5, 1, 12, 12, 0xFFD700, 0x12004D),   # rank strip (5 ranks)
        34: Pic(64, 24, 0xFF5900, 0x12004D),         # progress header
    }
    for n in range(22, 29):                          # main-menu pictures at (85, 160)
        pics[n] = Pic(96, 96, 0xF0F0FF - (n - 22) * 0x080800, 0xC0C0E0)
    for n in range(29, 33):                          # level-type pictures
        pics[n] = Pic(100, 60, [0x90D090, 0xB0B0B0, 0xD0A070, 0x90C0F0][n - 29], 0x12004D)
    for n in range(5):                               # more filled bars for higher ranks
        pics[33].box(n * 12 + 2, 10 - 2 * n - 1, 8, 2 * n + 1, 0x12004D)
    return b''.join(img_set(pics.get(n)) for n in range(19, 35))


# ---------------------------------------------------------------- main

def lang_picture(name):
    p = Pic(100, 16, 0xFFFFFF, 0x12004D)
    p.text(6, 2, name, 0x12004D)
    return p


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        'lang': lang_file(),
        'l': l_file(),
        'spr': spr_file(),
        'mi': mi_file(),
        'font': font_file(),
        'br0': img_b(Pic(160, 100, 0x12004D, 0xFF5900)),
    }
    for n, pic in enumerate(sprite_images()):
        files['s%d' % n] = img_set(pic)
    for lang in LANGS:
        t = TEXTS[lang]
        files['text__%s.txt' % lang] = text_file(t)
        files['title__' + lang] = img_a(Pic(180, 24, 0xFF5900, 0xFFFFFF))
        files['subtitle__' + lang] = img_a(Pic(120, 12, 0xFFFFFF, 0xFF5900))
        files['lp__' + lang] = img_a(lang_picture(t['texts'][12]))
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
