// Stand-in for the game's world and its renderer. A level is a short corridor along column 16
// of the 32 x 32 map, read from /16.bin: the player's start cell and a few actors (monsters
// built from their kind's template in /15.bin, a chest, a merchant, a portal). The view itself
// is drawn black; the HUD and the automap show what is there.
public final class World {

    public static Actor[] actors = new Actor[0];
    public static int actorCount;
    public static int length;
    public static int playerCell;
    public static Unit[] templates;

    static {
        byte[] b = ResourceReader.loadBytes(15);
        // Six bytes per kind, indexed by a monster's subType. A partial record at the end is
        // ignored.
        templates = new Unit[b.length / 6];
        for (int k = 0; k < templates.length; k++) {
            int p = k * 6;
            // The high byte is not masked, so the pair reads signed from -32768 to 32767. Byte 5
            // below is the weapon, also signed.
            templates[k] = new Unit(k, (b[p] << 8) | (b[p + 1] & 0xFF), b[p + 2] & 0xFF, b[p + 3] & 0xFF, b[p + 4] & 0xFF);
            templates[k].weapon = b[p + 5];
        }
    }

    // Builds level n (1..9) as its data has it; the HUD's title names it.
    public static final void build(int n) {
        HudOverlay.titleText.setLength(0);
        HudOverlay.titleText.append(MapNames.levelNames[n - 1]);
        byte[] d = MapNames.levelData;
        int p = MapNames.levelOffsets[n - 1];
        // The header is length, start cell and actor count. Each actor then has 7 bytes: cell,
        // type, subType, rarity and three content bytes.
        length = d[p];
        actorCount = d[p + 2];
        actors = new Actor[actorCount];
        // Sizes for the memory screen.
        ItemTable.mapBytes = 3 + length;
        ItemTable.entityBytes = 7 * actorCount;
        p += 3;
        for (int i = 0; i < actorCount; i++, p += 7) {
            Actor a = new Actor();
            a.x = 16;
            a.y = d[p];
            // The record must exist, or reading its name throws.
            a.data = ItemLookup.get(d[p + 1], d[p + 2], d[p + 3]);
            a.name = a.data.name;
            a.content = new int[] {d[p + 4] & 0xFF, d[p + 5] & 0xFF, d[p + 6] & 0xFF};
            if (a.data.type == 3) {
                a.combat = new Actor.Combat();
                a.combat.stats = templates[a.data.subType].copy();
                a.combat.stats.posX = a.x;
                a.combat.stats.posY = a.y;
                a.flags = 0x400000;
            } else if (a.data.type == 15) {
                // finishLevel uses only the low byte of link, the index into MapNames.names.
                a.link = 0x100 | a.content[0];
            }
            actors[i] = a;
        }
        // Each level starts with an empty automap.
        MapNames.revealed = new boolean[32 * 32];
        moveTo(d[MapNames.levelOffsets[n - 1] + 1]);
    }

    public static final void moveTo(int cell) {
        playerCell = cell;
        GameState.player.posX = 16;
        GameState.player.posY = cell;
        Graphics.focusX = GameCanvas.targetX = 16;
        Graphics.focusY = GameCanvas.targetY = cell;
        // Reveals columns 15..17 and rows cell-1..cell+1, clipped at the edges.
        MapNames.reveal(15, cell - 1, 3, 3);
        select();
    }

    // The nearest actor ahead that is still there; a slain monster is gone.
    public static final void select() {
        GameState.selectedActor = null;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // Only actors strictly ahead count, so a passed chest is no longer selected. On a tie
            // the earlier actor wins.
            if (a.y > playerCell && !(a.data.type == 3 && a.combat == null)
                    && (GameState.selectedActor == null || a.y < GameState.selectedActor.y)) {
                GameState.selectedActor = a;
            }
        }
    }

    // One cell forward (1) or back (-1), unless the corridor ends or a monster or the portal
    // stands there; the player walks past chests and merchants.
    public static final void step(int dir) {
        int cell = playerCell + dir;
        Actor ahead = GameState.selectedActor;
        // Only the selected, nearest actor ahead can block a step forward. Stepping back stops
        // only at cell 0.
        if (cell < 0 || cell >= length
                || (dir > 0 && ahead != null && ahead.y == cell && (ahead.combat != null || ahead.data.type == 15))) {
            return;
        }
        moveTo(cell);
        endTurn();
    }

    // Fire: attack the monster ahead, or use the chest, merchant or portal next to the player.
    public static final void act() {
        Actor a = GameState.selectedActor;
        // With nothing ahead no turn passes.
        if (a == null) {
            return;
        }
        // A monster is fought at any distance, and Unit.attack judges the range. Anything else
        // must be in the next cell.
        if (a.combat != null) {
            fight(a);
        } else if (a.y - playerCell != 1) {
            return;
        } else if (a.data.type == 2) {
            // The bit marks an opened chest, so its content is granted once.
            if ((a.flags & 0x400000) == 0) {
                a.flags |= 0x400000;
                GameState.grant(a.content[0], a.content[1], a.content[2], true);
            }
        } else if (a.data.type == 5) {
            Menu.setScreen(40);
        } else if (a.data.type == 15) {
            finishLevel(a.link & 0xFF);
            // Returns before endTurn, so using the portal costs no turn.
            return;
        }
        endTurn();
    }

    private static final void fight(Actor a) {
        Unit player = GameState.player;
        Unit monster = a.combat.stats;
        int ammoType = BattleState.slots[player.weapon].type();
        // Without ammo the shot is refused, though act still ends the turn.
        if (ammoType != 0 && GameState.ammo[ammoType] == 0) {
            HudOverlay.showMessage("No ammo!");
            return;
        }
        if (ammoType != 0) {
            // Spent before the roll, so a miss or an out-of-range shot uses ammo too.
            GameState.ammo[ammoType]--;
        }
        // Cleared before each attack so the earlier attack's flags do not carry over.
        BattleState.flags = 0;
        Unit.attack(player, monster);
        if ((BattleState.flags & 0x400) != 0) {
            HudOverlay.showMessage("Out of range");
        } else if (BattleState.damage > 0) {
            monster.setHealth(monster.health - BattleState.damage);
            // stats[2] keeps the highest single hit and stats[3] the sum.
            GameState.stats[2] = Math.max(GameState.stats[2], BattleState.damage);
            GameState.stats[3] += BattleState.damage;
            message("You hit %1 for %2", a.name, BattleState.damage);
        } else {
            message("You miss %1", a.name, 0);
        }
        // Only a monster left at exactly 0 is slain, and it does not strike back.
        if (monster.health == 0) {
            kill(a);
        } else {
            BattleState.flags = 0;
            Unit.attack(monster, player);
            if (BattleState.damage > 0) {
                player.setHealth(player.health - BattleState.damage);
                // When the hit met armor, the player loses one armor point.
                if (BattleState.defenderFlag != 0) {
                    player.addArmor(-1);
                }
                GameState.hitFlashEnd = App.time + 300;
                message("%1 hits you for %2", a.name, BattleState.damage);
            }
        }
    }

    /**
     * The number is always added, even when the pattern has no %2.
     */
    private static final void message(String pattern, String name, int n) {
        TextFormatter.begin(pattern);
        TextFormatter.addString(name);
        TextFormatter.addInt(n);
        HudOverlay.showMessage(TextFormatter.format());
    }

    private static final void kill(Actor a) {
        Unit monster = a.combat.stats;
        // Cleared first, so select and drawMap already treat the monster as slain.
        a.combat = null;
        message("%1 is slain, +%2 XP", a.name, monster.getRating());
        GameState.addXp(monster.getRating());
        GameState.grant(4, 0, monster.getRating(), true);
        int kind = a.data.subType;
        int i = 0;
        // Each kind is kept once, in the order of its first kill.
        while (i < GameState.seenCount && GameState.seenMonsters[i] != kind) {
            i++;
        }
        if (i == GameState.seenCount) {
            GameState.seenMonsters[GameState.seenCount++] = kind;
        }
        select();
    }

    // The level's title goes with the first turn.
    private static final void endTurn() {
        HudOverlay.titleText.setLength(0);
        GameState.levelTurns++;
        GameState.totalTurns++;
        // Death is checked after every turn.
        if (GameState.player.health == 0) {
            GameState.deaths++;
            Menu.setScreen(34);
        }
    }

    // The portal leads to MapNames.names[index]: the level figures (13) lead to that level, or
    // after the last to the end.
    private static final void finishLevel(int index) {
        GameState.countMonsters();
        if (GameState.monsters[0] == GameState.monsters[1]) {
            // Level 3 sets bit 2 (value 4).
            GameState.perfectKills |= 1 << (MapNames.currentMap - 1);
        }
        // Levels are 1-based, so index 0 leads to level 1.
        MenuActions.nextLevel = (short) (index + 1);
        // Index 9, one past the last level, is the way out.
        GameCanvas.creditsActive = index == MapNames.levelNames.length;
        Menu.setScreen(13);
    }

    // The automap: revealed cells at tileSize pixels, centred on the player.
    public static final void drawMap() {
        int t = GameCanvas.tileSize;
        // Puts column 16's centre at centerX. With t = 8 and centerX = 120, ox is -12 and the cell
        // spans 116..123.
        int ox = Graphics.centerX - 16 * t - t / 2;
        int oy = Graphics.screenBounds[3] / 2 - playerCell * t - t / 2;
        Graphics.setColor(0xFF000000);
        Graphics.fillRect(0, 0, Graphics.screenBounds[2], Graphics.screenBounds[3]);
        for (int j = 0; j < 32; j++) {
            for (int i = 0; i < 32; i++) {
                if (MapNames.revealed[j * 32 + i]) {
                    Graphics.setColor(i == 16 && j < length ? 0xFF808080 : 0xFF303030);
                    // The t - 1 size leaves a 1-pixel gap between cells.
                    Graphics.fillRect(ox + i * t, oy + j * t, t - 1, t - 1);
                }
            }
        }
        for (int k = 0; k < actorCount; k++) {
            // An actor shows only on a revealed cell, red while its monster lives. Its y must be
            // 0..31.
            if (MapNames.revealed[actors[k].y * 32 + 16]) {
                Graphics.setColor(actors[k].combat != null ? 0xFFFF0000 : 0xFFFFD000);
                Graphics.fillRect(ox + 16 * t, oy + actors[k].y * t, t - 1, t - 1);
            }
        }
        Graphics.setColor(0xFFFFFFFF);
        // Drawn last, so the player stays on top.
        Graphics.fillRect(ox + 16 * t, oy + playerCell * t, t - 1, t - 1);
    }
}
