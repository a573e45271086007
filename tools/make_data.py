#!/usr/bin/env python3
# Writes the game's data files and placeholder art into src/main/resources.
# All numbers are big-endian; strings are ASCII (ISO-8859-1) and zero-terminated.
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
NONE = 255


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def cstr(s):
    return s.encode("latin-1") + b"\0"


# ---------------------------------------------------------------- menus.bin
# Row: (label, data, flags) or (label, data, flags, subtitle, tooltip); None label = blank.
def R(label, v=0, flags=0, sub=None, tip=None):
    return (label, sub, tip, v, flags)


C = 8  # centred
HEAD = 9  # centred + unselectable

# screen id: (menuType, backScreen, rows)
SCREENS = [
    (1, 3, 254, [R(s, flags=C) for s in ("Play", "Options", "Help", "About", "Exit")]),
    (2, 3, 1, [R(s, flags=C) for s in ("Back", "How to Play", "Controls", "Combat", "Items", "Credits")]),
    (11, 3, 1, [R(s, flags=C) for s in ("Continue", "New Game", "Back")]),
    (13, 4, 254, [R("Continue", flags=C)]),
    (16, 8, 254, [R("=GAME OVER", flags=C), R(None), R("Score", flags=C), R("Rank", flags=C)]),
    (18, 5, 255, [R("Resume", 0, C), R("Quit", 1, C)]),
    (19, 5, 18, [R("Save and Quit", 0, C), R("Quit", 1, C), R("Cancel", 2, C)]),
    (20, 1, 0, [R("Resume", 0), R("Inventory", 49), R("Stats", 21), R("Save Game"), R("Load Game"),
                R("Automap"), R("Options", 22), R("Help", 23), R("Monsters", 30),
                R("Restart Level", 35), R("Quit", 26)]),
    (21, 1, 20, [R("Back", 20)]),
    (22, 1, 255, [R("Back"), R("Vibration"), R("Sound")]),
    (23, 1, 20, [R("Back"), R("=HELP", flags=HEAD), R("How to Play"), R("Controls"), R("Combat"),
                 R("Items"), R("Credits")]),
    (26, 5, 255, [R("Save and Quit", 0, C), R("Quit", 1, C), R("Cancel", 2, C)]),
    (33, 5, 255, [R("No saved game.", flags=HEAD), R(None, flags=1), R("OK", flags=C)]),
    (34, 5, 34, [R("You have died.", flags=HEAD), R("Load Game", 0, C), R("Restart Level", 1, C),
                 R("Quit", 2, C)]),
    (36, 1, 255, [R(s) for s in (
        "Back", "Memory", "Level Select", "Debug Menu", "Level Up", "Give All", "Reveal Map",
        "Show Paths", "Map Grid", "No Clip", "God Mode", "Show FPS", "Tile Size", "Show Turns",
        "Option 14", "Option 15", "Option 16", "Option 17", "Option 18", "Option 19",
        "Fast Turns", "Option 21", "Option 22", "Option 23")]),
    (38, 1, 36, [R(s) for s in (
        "Free", "Initial Free", "Total", "Used", "Peak", "Min Free", "Data", "Images", "Bitmaps",
        "Sprites", "Maps", "Entities", "Events", "Level Total", "Cache Info", "Cache")]),
    (40, 1, 255, [R("Weapons", 41), R("Armor", 42), R("Rings", 43), R("Items", 44)]),
] + [
    (41 + i, 1, 40, [R("Back", 40), R(h, flags=HEAD)])
    for i, h in enumerate(("=WEAPONS", "=ARMOR", "=RINGS", "=ITEMS"))
] + [
    (46, 5, 255, [R("Not enough gold.", flags=HEAD), R("OK", flags=C)]),
    (47, 5, 255, [R("You can't carry more.", flags=HEAD), R("OK", flags=C)]),
    (49, 1, 20, [R("Back", 20), R("Weapons", 50), R("Rings", 51), R("Armor"), R("Items", 52),
                 R("Other", 53)]),
] + [
    (50 + i, 1, 49, [R("Back", 49), R(h, flags=HEAD)])
    for i, h in enumerate(("=WEAPONS", "=RINGS", "=ITEMS", "=OTHER"))
] + [
    (55 + i, 5, 255, [R(s, flags=HEAD), R("OK", flags=C)])
    for i, s in enumerate(("You are at full health.", "That does nothing now.", "Your armor is full."))
]


def build_menus():
    strings, index = [], {}

    def sidx(s):
        if s is None:
            return NONE
        assert s and len(s) <= 120 and s.isascii(), s
        if s not in index:
            index[s] = len(strings)
            strings.append(s)
        return index[s]

    screens, rows = b"", b""
    nrows = 0
    for sid, mtype, back, srows in SCREENS:
        assert nrows <= 255
        screens += bytes((sid, mtype, back, nrows, len(srows)))
        for label, sub, tip, v, flags in srows:
            rows += struct.pack(">BBBbB", sidx(label), sidx(sub), sidx(tip), v, flags)
        nrows += len(srows)
    assert len(strings) <= 255
    text = b"".join(cstr(s) for s in strings)
    head = struct.pack(">4h", len(SCREENS), nrows, len(strings), len(text))
    return head + text + screens + rows


# ---------------------------------------------------------------- 9.bin texts
TEXTS = [
    "-", "-", "-",
    # 3 about
    "=ABOUT|A small dungeon crawl.|Fight, find loot and|reach the portal on|each level.",
    # 4..7 the help pages, in the order the Help rows open them: how to play, controls, items,
    # combat
    "=HOW TO PLAY|Each level is a row|of rooms. Move ahead,|beat the monsters|"
    "and press Fire at the|portal to go on.|Save often.",
    "=CONTROLS|Up/Down: move in menus,|step forward or back.|Left/Right: page up|or down in menus.|"
    "Fire: act or attack.|Left soft key: back,|or game menu in play.|Right soft key: select,|"
    "or item info.|0-9: codes.",
    "=ITEMS|Open chests for gold|and supplies.|Potions restore health.|Rings raise attack,|"
    "defense or speed.|Buy gear from the|merchant.",
    "=COMBAT|Walk up to a monster|and press Fire to hit.|Bows and wands hit|from a distance but|"
    "use ammo.|Armor soaks up damage|until it wears out.",
    # 8 credits
    "=CREDITS|Design, code and art|by the game's team.|Thanks for playing.",
    # 9..16 ranks
    "Champion", "A flawless run. Nothing stood in your way.",
    "Veteran", "A strong run with few mistakes.",
    "Fighter", "A fair run. There is room to do better.",
    "Novice", "Keep practising and try again.",
    # 17 monster list title
    "MONSTERS",
]


# ---------------------------------------------------------------- shop (11, 12)
SHOP = (
    [(1, 2, 1, 300), (1, 3, 1, 600), (1, 5, 1, 150), (1, 6, 1, 250)]
    + [(3, 1, 1, 10), (3, 2, 1, 10), (3, 3, 1, 10), (3, 4, 1, 25), (3, 1, 10, 40), (3, 2, 10, 35)]
    + [(7, 1, 1, 100), (7, 2, 1, 200), (7, 3, 1, 350), (7, 4, 1, 500)]
    + [(2, 1, 1, 200), (2, 2, 1, 250), (2, 3, 1, 300), (2, 4, 1, 400)]
    + [(0, i, 1, p) for i, p in enumerate((20, 50, 30, 25, 60, 45, 35, 80, 100, 120, 150))]
)

ARMOR = [(0, 20), (2, 40), (4, 60), (6, 80), (8, 100), (10, 120), (12, 140), (14, 160), (16, 200)]

# ---------------------------------------------------------------- 13.bin items
# (type, subType, rarity, value, name, title, tooltip)
ITEMS = [
    (6, 0, 0, 20, "Small Potion", "Small Potion", "Restores a little health."),
    (6, 0, 1, 50, "Large Potion", "Large Potion", "Restores a lot of health."),
    (6, 0, 2, 10, "Bread", "Bread", "Restores a little health."),
    (6, 0, 3, 15, "Herbs", "Herbs", "Restores a little health."),
    (6, 0, 4, 20, "Antidote", "Antidote", "Restores some health."),
    (6, 0, 5, 25, "Fire Bomb", "Fire Bomb", "Restores some health."),
    (6, 0, 6, 20, "Smoke Bomb", "Smoke Bomb", "Restores some health."),
    (6, 0, 7, 25, "Tonic", "Tonic", "Restores some health."),
    (6, 0, 8, 30, "Elixir", "Elixir", "Restores some health."),
    (6, 0, 9, 30, "Holy Water", "Holy Water", "Restores some health."),
    (6, 0, 10, 15, "Torch", "Torch", "Restores a little health."),
    (6, 0, 11, 10, "Old Map", "Old Map", "Restores a little health."),
    (6, 0, 12, 40, "Armor Kit", "Armor Kit", "Repairs your armor."),
] + [
    (6, 1, i, 0, n.replace("Sword", "Swd") if len(n) > 12 else n, n, t)  # name <= 12 chars
    for i, (n, t) in enumerate([
        ("Fists", "Your bare hands. Weak but always there."),
        ("Sword", "A plain steel sword."),
        ("Flaming Sword", "A sword wrapped in fire."),
        ("Vorpal Sword", "A keen blade that cuts through armor."),
        ("Short Bow", "Shoots arrows at range."),
        ("Long Bow", "Shoots arrows harder and farther."),
        ("Crossbow", "Shoots bolts that pierce armor."),
        ("Sling", "Throws stones at range."),
        ("Staff", "A heavy wooden staff."),
        ("Wand", "Fires magic bolts. Uses charges."),
        ("Holy Hammer", "A blessed hammer that hits hard. Only it can hurt the Lich: wield it "
                        "before you enter the Last Gate."),
    ])
] + [
    (6, 2, i, v, n, n, t) for i, (n, v, t) in enumerate([
        ("No Ring", 0x000, "No ring worn."),
        ("Guard Ring", 0x002, "Defense +2."),
        ("Might Ring", 0x020, "Attack +2."),
        ("Swift Ring", 0x200, "Speed +2."),
        ("Even Ring", 0x111, "Attack, defense and speed +1."),
        ("Iron Ring", 0x004, "Defense +4."),
        ("Battle Ring", 0x040, "Attack +4."),
        ("Wind Ring", 0x400, "Speed +4."),
        ("Grand Ring", 0x222, "Attack, defense and speed +2."),
    ])
] + [
    (6, 3, i, 0, n, n, t) for i, (n, t) in enumerate([
        ("None", "No ammo needed."),
        ("Bolts", "Ammo for the crossbow."),
        ("Arrows", "Ammo for bows."),
        ("Stones", "Ammo for the sling."),
        ("Charges", "Power for the wand."),
    ])
] + [
    (6, 7, i, 0, n, n if n.endswith("Mail") else n + " Armor", "Absorbs some damage.")
    for i, n in enumerate(["Cloth", "Padded", "Leather", "Studded", "Hide", "Chain Mail",
                           "Scale Mail", "Plate Mail", "Mithril"])
] + [
    (6, 8, i, 0, n, n, "Opens a locked door.")
    for i, n in enumerate(["Bronze Key", "Silver Key", "Gold Key"])
] + [
    (7, 7, 23, 0, "Notice", "Notice", "You can't change weapons now."),
] + [
    (3, k, 0, 0, n, n, "A hostile creature.")
    for k, n in enumerate(["Rat", "Goblin", "Skeleton", "Orc", "Wolf", "Ghost", "Spider", "Bandit",
                           "Troll", "Wraith", "Ogre", "Golem", "Zombie", "Dragon", "Demon", "Lich"])
] + [
    (2, 2, 0, 0, "Chest", "Chest", "It may hold something useful."),
    (5, 0, 1, 0, "Merchant", "Merchant", "Sells weapons, armor and supplies."),
    (15, 0, 0, 0, "Portal", "Portal", "Leads to the next level."),
]


def build_items():
    out = b""
    for t, s, r, v, name, title, tip in ITEMS:
        assert len(name) <= 12 and len(title) <= 20, name
        out += struct.pack(">BBBh", t, s, r, v) + cstr(name) + cstr(title) + cstr(tip)
    return out


# ---------------------------------------------------------------- 14.bin weapon slots
# (minRange, maxRange, baseHit, minDmg, maxDmg, defenseScale, ammoType)
WEAPONS = [
    (1, 1, 200, 2, 4, 256, 0),     # 0 fists
    (1, 1, 190, 5, 9, 256, 0),     # 1 sword
    (1, 1, 200, 8, 14, 256, 0),    # 2 flaming sword
    (1, 1, 210, 10, 16, 128, 0),   # 3 vorpal sword
    (2, 6, 180, 6, 9, 256, 2),     # 4 short bow
    (2, 6, 190, 7, 10, 256, 2),    # 5 long bow
    (2, 5, 200, 8, 12, 192, 1),    # 6 crossbow
    (2, 5, 170, 3, 6, 256, 3),     # 7 sling
    (1, 1, 180, 4, 7, 256, 0),     # 8 staff
    (1, 6, 220, 6, 11, 64, 4),     # 9 wand
    (1, 1, 185, 9, 15, 256, 0),    # 10 holy hammer
    (1, 1, 150, 2, 5, 256, 0),     # 11 monster: bite
    (1, 1, 160, 3, 7, 256, 0),     # 12 monster: claw
    (1, 1, 170, 4, 9, 256, 0),     # 13 monster: club
    (1, 1, 180, 6, 12, 256, 0),    # 14 monster: heavy blow
    (1, 4, 190, 5, 10, 256, 0),    # 15 monster: ranged spell
]

# ---------------------------------------------------------------- 15.bin monsters
# (maxHealth, defense, attack, speed, slot)
MONSTERS = [
    (10, 8, 8, 14, 11), (16, 9, 10, 12, 11), (20, 10, 11, 10, 11), (28, 11, 12, 10, 12),
    (24, 9, 13, 18, 12), (30, 14, 12, 16, 15), (32, 10, 14, 20, 12), (40, 12, 15, 14, 13),
    (60, 14, 17, 8, 14), (55, 16, 16, 16, 15), (75, 15, 19, 9, 14), (90, 20, 18, 8, 14),
    (50, 12, 14, 8, 13), (120, 18, 24, 12, 15), (110, 19, 22, 15, 14), (100, 17, 21, 13, 15),
]

# ---------------------------------------------------------------- 16.bin levels
def mon(cell, kind):
    return (cell, 3, kind, 0, 0, 0, 0)


def chest(cell, a, b, c):
    return (cell, 2, 2, 0, a, b, c)


def merchant(cell):
    return (cell, 5, 0, 1, 0, 0, 0)


# target: the index in MapNames.names of where it leads
def portal(cell, target):
    return (cell, 15, 0, 0, target, 0, 0)


GOLD = (4, 0, 50)
POTIONS = (0, 0, 2)
# (name, length, actors without the portal); only the Holy Hammer (weapon 10) hurts kind 15, and
# weapons can't be changed on the last level, so the Deep Mines' chest holds it
LEVELS = [
    ("Cellar", 8, [merchant(2), mon(3, 0), chest(4, *GOLD), mon(5, 1)]),
    ("Old Tunnels", 9, [mon(2, 1), mon(3, 2), merchant(4), chest(5, *POTIONS), mon(6, 3)]),
    ("Flooded Hall", 10, [mon(2, 2), chest(3, 4, 0, 80), mon(4, 3), merchant(5), mon(7, 4)]),
    ("Crypt", 10, [mon(1, 3), mon(3, 4), merchant(4), mon(5, 5), chest(6, 3, 2, 10), mon(7, 6)]),
    ("Barracks", 11, [mon(2, 4), mon(3, 5), chest(4, *POTIONS), merchant(5), mon(7, 7)]),
    ("Spider Caves", 12, [mon(2, 5), mon(3, 6), merchant(5), mon(6, 8), chest(8, 4, 0, 120)]),
    ("Deep Mines", 12, [mon(2, 6), mon(4, 8), chest(5, 1, 10, 1), merchant(6), mon(8, 9), mon(9, 10)]),
    ("Fire Pits", 13, [mon(2, 9), mon(3, 11), merchant(5), chest(6, 4, 0, 150), mon(8, 12), mon(10, 13)]),
    ("Last Gate", 14, [mon(2, 12), mon(4, 13), chest(5, 0, 1, 2), merchant(6), mon(9, 14), mon(11, 15)]),
]
EXIT_NAME = "Surface"  # where the last level's portal leads


def build_levels():
    out = b""
    for n, (name, length, actors) in enumerate(LEVELS, 1):
        actors = actors + [portal(length - 1, n)]
        cells = [a[0] for a in actors]
        assert 8 <= length <= 14 and cells == sorted(set(cells)) and 0 < cells[0] and cells[-1] < length
        out += bytes((length, 0, len(actors)))
        out += b"".join(bytes(a) for a in actors) + cstr(name)
    return out + cstr(EXIT_NAME)


# ---------------------------------------------------------------- images and sounds
def png(w, h, rgb):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))

    raw = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


IMAGES = {
    2: (120, 40, (60, 40, 30)), 20: (11, 44, (180, 30, 30)), 21: (12, 36, (40, 80, 180)),
    22: (10, 130, (90, 90, 90)), 23: (120, 24, (30, 30, 30)), 24: (44, 22, (200, 170, 60)),
    25: (10, 12, (220, 220, 220)), 26: (12, 12, (60, 160, 60)), 27: (8, 14, (150, 100, 50)),
}


def wav(rate=8000, seconds=0.2):
    data = b"\x80" * int(rate * seconds)  # 8-bit unsigned silence
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)


def main():
    os.makedirs(OUT, exist_ok=True)
    assert len(SHOP) == 29 and len(WEAPONS) == 16 and len(MONSTERS) == 16 and len(TEXTS) == 18
    assert all(w[3] < w[4] for w in WEAPONS)
    write("menus.bin", build_menus())
    write("9.bin", b"".join(cstr(t) for t in TEXTS))
    write("11.bin", b"".join(struct.pack(">3b", t, i, c) for t, i, c, _ in SHOP))
    write("12.bin", b"".join(struct.pack(">h", p) for *_, p in SHOP))
    write("13.bin", build_items())
    write("14.bin", b"".join(struct.pack(">BBBbbHB", *w) for w in WEAPONS))
    write("15.bin", b"".join(struct.pack(">hBBBB", *m) for m in MONSTERS))
    write("16.bin", build_levels())
    write("18.bin", b"".join(struct.pack(">hh", *a) for a in ARMOR))
    for n, (w, h, rgb) in IMAGES.items():
        write("%d.png" % n, png(w, h, rgb))
    for n in (8, 9, 10):
        write("%d.wav" % n, wav())


if __name__ == "__main__":
    main()
