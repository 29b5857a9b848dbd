#!/usr/bin/env python3
"""Writes the level data files into src/main/resources (jar root): /l<N> levels (story 0-21,
bonus 26-30), /b<id> tile maps and /bg<id> tilesets. No level names a backdrop, so no /bx<id>.
Placeholder content in the plainest form the level reader (GameWorld loadLevel, loadLayout,
loadSprites, TileMap.load) accepts. Pure standard library; run from anywhere:
    python3 tools/gen_levels.py
"""
import os, struct

from gen_resources import Pic, img_set

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Sprite ids in /spr (tools/gen_resources.py)
SPR_FX, SPR_PLAYER, SPR_BULLET, SPR_COIN, SPR_POPUP, SPR_ENEMY = 0, 1, 2, 3, 4, 5
SPR_B92, SPR_B94, SPR_B90, SPR_B95, SPR_SHOT, SPR_BOMB = 9, 10, 11, 12, 13, 14

T = 22  # tile size in pixels (TileMap forces 22)


class Buf:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def ubyte(self, v):
        self.b += struct.pack('>B', v)
        return self

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def raw(self, data):
        self.b += data
        return self


# ---------------------------------------------------------------- images

def tileset(colours):
    """One 22x22 frame per colour, left to right (0 solid, 1 sky, 2 exit, 3 hazard); every frame
    but the sky gets a black outline."""
    pic = Pic(T * len(colours), T)
    for i, c in enumerate(colours):
        pic.box(i * T, 0, T, T, c)
        if i != 1:
            pic.frame(i * T, 0, T, T, 0x000000)
    return img_set(pic)


# ---------------------------------------------------------------- tile map

# map tile ids: 1 -> frame 0 (solid), 2 -> frame 1 (sky); 3, 4 -> frames 2, 3 through the frame list
SOLID, EMPTY, EXIT, HAZARD = 1, 2, 3, 4
BLOCK, WATER = 0x01, 0x04          # TileMap attribute bits: wall/floor, deadly


def tile_map(tileset_id, grid, objects):
    """/b<id>: one byte that loadLayout skips, then TileMap.load.
    grid: rows of tile ids; objects: (col, row, w, h, script, condition, keep)."""
    h, w = len(grid), len(grid[0])
    b = Buf().byte(0)
    b.byte(tileset_id).byte(T).byte(0).short(w).short(h)
    b.byte(1).byte(0).byte(0)          # buffered (every cell holds a drawn tile), 2 unused
    b.short(0).short(0)                # repeat count - 1 across / down
    data = bytearray()
    offsets = []
    table = 2 * (h + 1)                # offsets count the offset table itself
    for row in grid:
        offsets.append(table + len(data))
        data += bytes((0, 0, w, 0)) + bytes(row)   # firstCol, leftFill, count, rightFill, tiles
    for o in offsets:
        b.short(o)
    b.short(table + len(data)).raw(bytes(data))
    b.ubyte(2).ubyte(1)                # 2 frame mappings; tile ids 3..4
    b.short(2 + 1).ubyte(EXIT)         # stored frame + 1: tile 3 drawn with frame 2
    b.short(3 + 1).ubyte(HAZARD)       # tile 4 drawn with frame 3
    b.byte(0)                          # default attribute for tiles >= 3
    b.short(2).ubyte(SOLID).byte(BLOCK).ubyte(HAZARD).byte(WATER)
    b.short(0).byte(0)
    b.short(len(objects))
    for col, row, ow, oh, script_id, cond, keep in objects:
        b.int(col | row << 9 | script_id << 18 | keep << 25 | cond << 29).ubyte(ow << 4 | oh)
    return b.b


def room(w, h, ground=2):
    """Sky everywhere, solid floor rows at the bottom, solid walls in the first and last column."""
    g = [[EMPTY] * w for _ in range(h)]
    for r in range(h):
        for c in range(w):
            if r >= h - ground or c in (0, w - 1):
                g[r][c] = SOLID
    return g


def exit_door(g, col, row_top, rows=2):
    for r in range(row_top, row_top + rows):
        g[r][col] = EXIT


def exit_gate(col, h, ground=2):
    """Map object over the whole column above the floor (so a jump across it counts too): the player
    touching it (condition 0, no key needed) starts the exit script once."""
    return (col, 0, 1, h - ground, EXIT_SCRIPT, 0, 0)


# ---------------------------------------------------------------- level file

def sprite(idx, **p):
    """SPRITE-RECORD (AnimatedSprite.readSpriteData): sprite id, then tagged properties."""
    tags = {'dir': (0, 'h'), 'tx': (1, 'h'), 'ty': (2, 'h'), 'vx': (3, 'b'), 'vy': (4, 'b'),
            'visible': (5, 'b'), 'px': (6, 'h'), 'py': (7, 'h'), 'health': (8, 'B'),
            'score': (9, 'B'), 'group': (10, 'B'), 'img': (11, 'b'), 'delay': (12, 'b'),
            'seq': (13, 'b'), 'hits': (14, 'b'), 'jump': (15, 'b')}
    b = Buf().byte(idx).short(len(p))
    for k, v in p.items():
        tag, fmt = tags[k]
        b.byte(tag).raw(struct.pack('>' + fmt, v))
    return b.b


def group(records):
    return Buf().short(len(records)).raw(b''.join(records)).b


def script(words, loops=1, state=0):
    """short byteLen, then the words: loop limit, state, then opcode, wait, args... per command."""
    w = [loops, state] + list(words)
    b = Buf().short(2 * len(w))
    for x in w:
        b.short(x)
    return b.b


def code(template, x, y):
    """Packed collectible: template (bits 26-27), x px (13-25), y px (0-12)."""
    return template << 26 | x << 13 | y


def level(spawn, phase_block, actors=(), enemies=(), hazards=(), templates=(), platforms=(),
          icons=(), doors=(), helpers=(), codes=(), coins=(), actors3=(), scripts=()):
    b = Buf().int(0).short(spawn[0]).short(spawn[1]).short(0)
    b.raw(phase_block)
    for g in (actors, enemies, hazards, templates, platforms, icons, doors, helpers):
        b.raw(group(g))
    b.short(len(codes))
    for c in codes:
        b.int(c)
    b.short(0)
    b.raw(group(coins)).raw(group(actors3))
    b.short(len(scripts))
    for s in scripts:
        b.raw(s)
    return b.b


SKY, GROUND = 0x5080C0, 0x305020     # backdrop colours (used only with a backdrop)


def phase_cutscene(after, music=1):
    """Phase 0: no map, no player. 'after' (layerFlag) is what enterMode does with it:
    0 start the next level, -1/-2/-3 finish the level (advanceStage), n start level n."""
    return Buf().byte(0).byte(-1).byte(music).int(0).byte(0).byte(after).short(0).b


def phase_platform(layout, phase=1, music=1, intro=None):
    """Phase 1 / 8. Without intro no options: no start-up script, player in control at once;
    option 0 names the start-up script (introScript)."""
    b = Buf().byte(phase).byte(layout).byte(-1).byte(1).byte(0).int(SKY).int(GROUND)
    b.byte(1).byte(0).byte(music)     # bullet image variant 1 (offset 0), entry speed 0, music
    if intro is None:
        return b.short(0).b
    return b.short(1).byte(0).byte(intro).b


def phase_descend(layout, music=1):
    return Buf().byte(3).byte(layout).byte(-1).byte(1).int(SKY).int(GROUND).byte(music).short(0).b


def phase_boss(phase, boss, layout, bounds, attack, music=1, seconds=90, cooldown=-40):
    """Phase 2/5/6/7 with boss type 'boss'. cooldown (fireOffset): frames, negative, before a
    type 92/94 boss fires again. Options: 0 victory script, 1 leader and 2 follower sprite
    (effect pool), 3 arena bounds (tiles), 4 attack table."""
    b = Buf().byte(phase).byte(layout).byte(-1).byte(1).byte(0).int(SKY).int(GROUND)
    b.byte(1).byte(boss).short(cooldown).byte(music).short(seconds)
    b.short(5)
    b.byte(0).byte(VICTORY_SCRIPT)
    b.byte(1).byte(SPR_BOMB).byte(2).byte(SPR_BOMB)
    b.byte(3).short(len(bounds))
    for v in bounds:
        b.byte(v)
    b.byte(4).short(len(attack))
    for v in attack:
        b.byte(v)
    return b.b


# scripts shared by the playable levels:
# 0 spare (give control: opcode 3), 1 exit: opcode 48 arg 0 -> endScene(true),
# 2 victory (started when the boss is beaten; as the queued script, its end calls endScene(true)),
# 3 arena entry (type 90): opcode 6 blocks map objects of script 2 (startObjFrame) until the boss is beaten
EXIT_SCRIPT, VICTORY_SCRIPT, ENTRY_SCRIPT = 1, 2, 3
SCRIPTS = [script([3, 0]), script([48, 0, 0]), script([3, 0]), script([6, 0, VICTORY_SCRIPT])]
# player helper effects (doorSprites): [0] muzzle flash, [1] hit shield / flight effect (delay 1: hidden
# once its moveSteps run out), [2] hit marker
DOORS = [sprite(SPR_FX, visible=0), sprite(SPR_FX, visible=0, delay=1), sprite(SPR_FX, visible=0)]
# templates: 0 coin (score 10 x 10), 1 score popup (actor placeholders copy it, sequence 3)
TEMPLATES = [sprite(SPR_COIN, score=10), sprite(SPR_POPUP, visible=0)]


def walker(tx, ty, **extra):
    """Plain walker (delay 3): walks right at speed 3, turns at walls and ledges, stomp kills it."""
    p = dict(dir=1, tx=tx, ty=ty, vx=3, score=10, delay=3, hits=0)
    p.update(extra)
    return sprite(SPR_ENEMY, **p)


# ---------------------------------------------------------------- the kinds of level

PW, PH = 40, 16                      # platform map


def platform_map():
    g = room(PW, PH)
    for c in range(17, 20):          # a low step to jump over
        g[PH - 3][c] = SOLID
    exit_door(g, PW - 3, PH - 4)
    return tile_map(0, g, [exit_gate(PW - 3, PH)])


def platform_level(music):
    """Phase 1: walk right, take the coins, stomp or jump the walker, touch the exit."""
    floor = (PH - 2) * T
    coins = [code(0, c * T + 11, floor) for c in (6, 8, 10, 22, 24)]
    return level((2, PH - 3), phase_platform(0, 1, music), actors=[walker(12, PH - 3)],
                 templates=TEMPLATES, doors=DOORS, codes=coins, scripts=SCRIPTS)


DW, DH = 16, 60                      # descending shaft


def descend_map():
    g = room(DW, DH)
    for r, cols in ((14, range(1, 6)), (28, range(10, 15)), (42, range(1, 6))):
        for c in cols:               # deadly ledges, alternating sides
            g[r][c] = HAZARD
    for c in range(10, 15):          # a solid ledge carrying the walker
        g[20][c] = SOLID
    row = DH - 5
    return tile_map(1, g, [(1, row, DW - 2, 1, EXIT_SCRIPT, 0, 0)])


def descend_level(music):
    """Phase 3: the player falls down the shaft, steers left/right around the red ledges;
    crossing the row near the bottom runs the exit script."""
    coins = [code(0, 7 * T + 11, r * T) for r in (8, 18, 24, 34, 48)]
    return level((7, 1), phase_descend(1, music), actors=[walker(11, 19)],
                 templates=TEMPLATES, doors=DOORS, codes=coins, scripts=SCRIPTS)


AW, AH = 24, 16                      # boss arena
# attack table: 94 shot speed, steering frames, tower push length and step; 95 shot speed, steering
# frames, reflected shot speed and steering frames
ATTACK = {94: [5, 20, 3, 2], 95: [15, 20, 30, 20]}
FLOOR = AH - 3                       # row the player and walkers stand in
PLAT = 10                            # type 94: row above the central platform (cols 6..17)
LEDGE = 4                            # type 90: the ledge the player starts on covers cols 1..LEDGE
# bounds (tiles; setupBoss turns them into pixels by boss type):
#  92: x limits and heights of the bombs: left, top (a headed bomb above it can hit the boss), right, floor
#  94: left, top, right limit: an enemy falling below 'top' beyond a limit hits that tower (the
#      central platform's edges); 91/95: walk-to x, sweep height, sweep end x, floor, beam span x0..x1
ARENA = {92: [2, AH - 4, AW - 4, AH - 2], 94: [5, PLAT, 17, FLOOR],
         90: [2, AH - 4, AW - 3, FLOOR], 91: [4, 6, AW - 5, FLOOR, 9, 14], 95: [4, 6, AW - 5, FLOOR, 9, 14]}
LAYOUT = {92: 2, 91: 2, 95: 2, 94: 4, 90: 5}


def arena_map(kind=None):
    """/b2 plain arena; /b4 (type 94) with a central platform the enemies walk on; /b5 (type 90)
    with a ledge at the left the boss turns at, the entry object (script 3) over it and the
    victory object (script 2) over the rest of the floor. No exit: a boss fight ends with the boss."""
    g = room(AW, AH)
    objects = []
    if kind == 94:
        for c in range(6, 18):
            g[PLAT + 1][c] = SOLID
    if kind == 90:
        for r in range(FLOOR - 1, FLOOR + 1):
            for c in range(1, LEDGE + 1):
                g[r][c] = SOLID
        objects += [(1, 0, LEDGE, AH - 2, ENTRY_SCRIPT, 0, 0),
                    (LEDGE + 1, 0, AW - 5 - LEDGE, AH - 2, VICTORY_SCRIPT, 0, 0)]
    return tile_map(2, g, objects)


def boss(idx, tx, ty, delay, hp=3, **extra):
    p = dict(dir=3, tx=tx, ty=ty, health=hp, hits=hp, score=50, delay=delay)
    p.update(extra)
    return sprite(idx, **p)


def hidden(idx=SPR_ENEMY, **extra):
    return sprite(idx, visible=0, **extra)


def boss_level(phase, boss_type, music):
    coins = [code(0, c * T + 11, (AH - 2) * T) for c in (4, 6)]
    groups = dict(templates=TEMPLATES, doors=DOORS, codes=coins, scripts=SCRIPTS)
    spawn = (2, FLOOR)
    cooldown = -40
    if boss_type == 90:
        # actors[1] charges from wall to wall (turning at the ledge), actors[0] rides on it; shots
        # and stomps cost actors[1]'s 3 hits; at 0 it crashes into the right wall (the wreck is
        # doors[1]) and actors[0] fights on in sequences 20.. (jump): shots stun it, a stomp beats it
        groups.update(actors=[boss(SPR_B90, 12, FLOOR, 90, hp=1, seq=5, jump=20, vx=10),
                              boss(SPR_B90, 12, FLOOR, 90, hp=3, seq=5, vx=40)],
                      actors3=[hidden(), hidden()])
        spawn = (2, FLOOR - 2)
    elif boss_type in (91, 95):      # boss actors[0] (sequence 16 goes on to 'jump'); actors[1..3] its shots
        groups.update(actors=[boss(SPR_B95, 14, FLOOR, boss_type, vx=2, vy=2, jump=1)]
                      + [hidden(SPR_SHOT, delay=96, score=1) for _ in range(3)])
        spawn = (AW - 6, FLOOR)
    elif boss_type == 92:            # hovering bomber; 'health' is the far patrol column
        groups.update(actors=[boss(SPR_B92, 6, 8, 92, hp=17, hits=3, vx=10, seq=5, dir=1)])
    elif boss_type == 94:            # shoots from above; the enemy pushed off the platform hits a tower (doors)
        groups.update(actors=[boss(SPR_B94, 12, 4, 94)],
                      enemies=[sprite(SPR_ENEMY, dir=3, tx=10, ty=PLAT, hits=1)],
                      actors3=[sprite(SPR_ENEMY, tx=2, ty=FLOOR), sprite(SPR_ENEMY, tx=AW - 3, ty=FLOOR)])
        spawn = (15, PLAT)
        cooldown = -100
    return level(spawn, phase_boss(phase, boss_type, LAYOUT[boss_type], ARENA[boss_type], ATTACK.get(boss_type, ATTACK[94]), music,
                                   cooldown=cooldown), **groups)


BW, BH = 40, 16                      # bonus map


def bonus_map():
    g = room(BW, BH)
    for c in list(range(12, 16)) + list(range(24, 28)):   # two shelves, 3 tiles up (a jump reaches ~3.6)
        g[BH - 5][c] = SOLID
    exit_door(g, BW - 3, BH - 4)
    return tile_map(3, g, [exit_gate(BW - 3, BH)])


def bonus_level(music):
    """Phase 8: one collectible per template, all 'ordered' (delay 3): each can be taken only after
    the ones before it; taking the last calls advanceScreen (level done). Exit object as well."""
    spots = [(6, BH - 3), (13, BH - 6), (20, BH - 3), (25, BH - 6), (33, BH - 4)]
    items = [sprite(SPR_COIN, tx=c, ty=r, score=10, delay=3) for c, r in spots]
    # phase 8 builds no sprite from the codes; they only give the item total (resetLevel)
    codes = [code(0, c * T + 11, (r + 1) * T) for c, r in spots]
    return level((2, BH - 3), phase_platform(3, 8, music), actors=[walker(17, BH - 3)],
                 templates=items, doors=DOORS, codes=codes, scripts=SCRIPTS)


def scene_level(music):
    """A closing scene played by its start-up script (phase 1: phase 0 leaves a level as it loads,
    GameWorld.enterMode): the bars close in (opcode 53), a text box shows help group 21 line 0
    (opcode 4, setState mode 3; the player pages it with the keys), the bars open and opcode 48
    finishes the level."""
    scene = script([53, 0, 1, 4, 1, -1, 0, 21, 0, 3, 53, 8, 0, 48, 0, 0])
    return level((2, PH - 3), phase_platform(0, 1, music, intro=4), templates=TEMPLATES, doors=DOORS,
                 scripts=SCRIPTS + [scene])


# level index -> kind; every kind lies within levels 0-13, the ones /l names and the campaign plays
KINDS = {0: ('cut', 0), 21: ('scene',),
         3: ('boss', 2, 92), 8: ('boss', 5, 91), 11: ('boss', 6, 94), 12: ('boss', 7, 90), 13: ('boss', 5, 95),
         6: ('descend',), 10: ('descend',), 15: ('descend',), 18: ('descend',)}


def make_level(n):
    kind = KINDS.get(n, ('bonus',) if n >= 26 else ('platform',))
    music = 1 + n % 7
    if kind[0] == 'cut':
        return level((0, 0), phase_cutscene(kind[1], music))
    if kind[0] == 'scene':
        return scene_level(music)
    if kind[0] == 'boss':
        return boss_level(kind[1], kind[2], music)
    if kind[0] == 'descend':
        return descend_level(music)
    if kind[0] == 'bonus':
        return bonus_level(music)
    return platform_level(music)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        # tilesets: frame 0 solid, 1 sky, 2 exit, 3 hazard
        'bg0': tileset([0x8B5A2B, 0x87CEEB, 0xFFD700, 0xE02020]),
        'bg1': tileset([0x707070, 0x203060, 0xFFD700, 0xE02020]),
        'bg2': tileset([0x802020, 0x301010, 0xFFD700, 0xE02020]),
        'bg3': tileset([0x8040C0, 0xF0C0E0, 0xFFD700, 0xE02020]),
        'b0': platform_map(), 'b1': descend_map(), 'b2': arena_map(), 'b3': bonus_map(),
        'b4': arena_map(94), 'b5': arena_map(90),
    }
    for n in list(range(0, 22)) + list(range(26, 31)):
        files['l%d' % n] = make_level(n)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
