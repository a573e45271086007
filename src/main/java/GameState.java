// The player's figures, inventory, experience and score, and the tracked statistics.
public final class GameState {

    public static Unit player;

    // The player's stats without the ring's bonus
    public static Unit baseStats;
    public static int level;
    public static int xp;
    public static int xpNext;
    public static int gold;
    public static byte[] itemCounts = new byte[13];
    public static int[] ammo = new int[5];

    // Bit i is weapon i, ring i, key i
    public static int weaponsOwned;
    public static int ringsOwned;
    public static int keysOwned;
    public static int equippedRing;
    public static int armorLevel;

    // Gold found, gold spent, best hit, damage dealt, turns drunk, corpses gibbed
    public static int[] stats = new int[6];
    public static int deaths;
    public static int playTime;
    public static int sessionStart;
    public static int totalTurns;
    public static int levelTurns;
    public static int levelXp;
    public static int perfectKills;
    public static int bonusLevels;
    public static int seenCount;
    public static int[] seenMonsters = new int[16];
    public static int[] secrets = new int[2];
    public static int[] monsters = new int[2];
    public static int playerStatus;
    public static int hudFlags;
    public static String[] typeLabels = {"--", "BT", "AR", "ST", "CH"};
    public static int[] lockCounters = new int[1];
    public static int progressFlags;
    public static int questStage;
    public static int eventStage;
    public static int scriptStage;
    public static int closeMisses;
    public static boolean debugOption7;
    public static boolean debugOption9;
    public static boolean debugOption10;
    public static Actor selectedActor;

    // Until this time the border flashes red: the player was hit
    public static int hitFlashEnd;

    public static final void newGame() {
        player = new Unit(0, 100, 12, 12, 12);
        player.reset(0);
        player.weapon = 1;
        // The copy is taken before any ring, so ring bonuses are added on top of it by equipRing.
        baseStats = player.copy();
        level = 1;
        xp = 0;
        xpNext = 100;
        gold = 50;
        itemCounts = new byte[13];
        ammo = new int[5];
        // Bits 0 and 1: weapons 0 and 1 are owned at the start; ring 0 likewise.
        weaponsOwned = 3;
        ringsOwned = 1;
        keysOwned = 0;
        equippedRing = 0;
        armorLevel = 0;
        stats = new int[6];
        playTime = 0;
        sessionStart = App.time;
        totalTurns = 0;
        perfectKills = 0;
        bonusLevels = 0;
        seenCount = 0;
        playerStatus = 0;
        hudFlags = 1;
        lockCounters[0] = 0;
        progressFlags = 0;
        closeMisses = 0;
    }

    // Levels up while xp reaches xpNext: more health and better base stats.
    public static final void addXp(int n) {
        xp += n;
        levelXp += n;
        // One large gain can give several levels. xpNext grows by 100 times the new level: 100,
        // then 300, then 600.
        while (xp >= xpNext) {
            level++;
            xpNext += 100 * level;
            baseStats.setMaxHealth(baseStats.maxHealth + 10);
            baseStats.setDefense(baseStats.defense + 1);
            baseStats.setAttack(baseStats.attack + 1);
            baseStats.setSpeed(baseStats.speed + 1);
            player.setMaxHealth(baseStats.maxHealth);
            // Healing 10 matches the 10 added to the maximum.
            player.setHealth(player.health + 10);
            // The player's stats are rebuilt from the new base stats plus the ring.
            equipRing(equippedRing);
            HudOverlay.showMessage("Level up!");
        }
    }

    // 0 item count, 1 weapon, 2 ring, 3 ammo, 4 gold, 7 armor, 8 key; counts stop at 99.
    public static final void grant(int type, int id, int count, boolean notify) {
        switch (type) {
            case 0:
                // The cast is safe, since the count stops at 99.
                itemCounts[id] = (byte) Math.min(99, itemCounts[id] + count);
                break;
            case 1:
                weaponsOwned |= 1 << id;
                break;
            case 2:
                ringsOwned |= 1 << id;
                break;
            case 3:
                ammo[id] = Math.min(99, ammo[id] + count);
                break;
            case 4:
                gold += count;
                // A negative count is spending and is recorded as a positive amount: -30 adds 30
                // to gold spent. A count of 0 also lands in the spent figure, adding nothing.
                if (count > 0) {
                    stats[0] += count;
                } else {
                    stats[1] -= count;
                }
                break;
            case 7:
                player.reset(id);
                armorLevel = id;
                break;
            case 8:
                keysOwned |= 1 << id;
                break;
        }
        if (notify) {
            Graphics.scratch.setLength(0);
            // For example "+5 Gold"; other types take their name from item record (6, type, id).
            Graphics.scratch.append('+').append(count).append(' ').append(type == 4 ? "Gold" : ItemLookup.get(6, type, id).name);
            HudOverlay.addPopup(Graphics.scratch);
            GameCanvas.itemNoticeTimer = App.time;
        }
    }

    public static final void selectWeapon(int id) {
        player.weapon = id;
    }

    // The ring's record value holds its bonus: defense in bits 0-3, attack 4-7, speed 8-11.
    public static final void equipRing(int id) {
        equippedRing = id;
        // A value of 0x213 gives defense +3, attack +1 and speed +2.
        int bonus = ItemLookup.get(6, 2, id).value;
        player.setDefense(baseStats.defense + (bonus & 15));
        player.setAttack(baseStats.attack + (bonus >> 4 & 15));
        player.setSpeed(baseStats.speed + (bonus >> 8 & 15));
    }

    // Item 12 refills armor, the others heal by their record's value; false when it would do
    // nothing, and then the item is kept.
    public static final boolean useItem(int code) {
        int value = ItemLookup.get(6, 0, code).value;
        if (itemCounts[code] <= 0) {
            return false;
        }
        if (code == 12) {
            if (player.armor >= player.maxArmor()) {
                return false;
            }
            player.addArmor(value);
        } else {
            if (player.health >= player.maxHealth) {
                return false;
            }
            player.setHealth(player.health + value);
        }
        // The item is used up only after it has had an effect.
        itemCounts[code]--;
        return true;
    }

    public static final int score() {
        // For example level 3, 200 gold found, 1000 damage, 1 death and 2 perfect bits give 3000 +
        // 200 + 1000 - 500 + 1000 = 4700. Only bits 0 to 8 count, and the score never goes below
        // 0.
        int s = 1000 * level + stats[0] + stats[3] - 500 * deaths;
        for (int i = 0; i < 9; i++) {
            if ((perfectKills & 1 << i) != 0) {
                s += 500;
            }
        }
        return s < 0 ? 0 : s;
    }

    // "h:mm:ss"
    public static final String formatTime(int ms) {
        int s = ms / 1000;
        StringBuffer sb = new StringBuffer(8);
        sb.append(s / 3600).append(':');
        // Minutes and seconds are built digit by digit to pad them to two; hours are not padded.
        // 3725000 ms gives "1:02:05".
        sb.append(s / 600 % 6).append(s / 60 % 10).append(':');
        sb.append(s / 10 % 6).append(s % 10);
        return sb.toString();
    }

    // The stand-in world has no secrets.
    public static final void countSecrets() {
        secrets[0] = 0;
        secrets[1] = 0;
    }

    public static final void countMonsters() {
        monsters[0] = 0;
        monsters[1] = 0;
        for (int i = 0; i < World.actorCount; i++) {
            if (World.actors[i].data.type == 3) {
                monsters[1]++;
                // monsters[0] counts type-3 actors with no combat part left, and monsters[1] all
                // type-3 actors.
                if (World.actors[i].combat == null) {
                    monsters[0]++;
                }
            }
        }
    }

    // Back to play after the menu: the player from the base stats and the ring.
    public static final void refresh() {
        equipRing(equippedRing);
        Graphics.invalidate();
    }

    // Resume after a pause: the clocks go on from now.
    public static final void restore() {
        // Play time was banked when the pause began, so restarting the session clock leaves the
        // pause out.
        sessionStart = App.time;
    }

    public static final void drawEffects() {
        // The game clock is used, so the flash holds still while the game is paused.
        if (App.time < hitFlashEnd) {
            Graphics.setColor(0xFFFF0000);
            // Two rectangles make a 2-pixel border; drawRect covers w + 1 pixels, hence the -1 and
            // -3.
            Graphics.drawRect(0, 0, Graphics.screenBounds[2] - 1, Graphics.screenBounds[3] - 1);
            Graphics.drawRect(1, 1, Graphics.screenBounds[2] - 3, Graphics.screenBounds[3] - 3);
        }
    }
}
