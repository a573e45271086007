// A thing on the level: a monster, a chest, a merchant or a portal.
public final class Actor {

    // The part of an actor that fights; null for things that don't
    public static final class Combat {
        public Unit stats;
        public int flags;
    }

    public ItemData data;
    public String name;

    // 0x400000: opened, or awake
    public int flags;

    // Portal: 0x100 active, the low byte the map
    public int link;
    public Combat combat;
    public int x;
    public int y;

    // What a chest holds: grant type, id and count
    public int[] content;

    // Squared distance in cells
    public final int distanceTo(int px, int py) {
        // Compared with squared bounds such as BattleState.ranges, so no root is taken: 3 across
        // and 4 down gives 25.
        return (x - px) * (x - px) + (y - py) * (y - py);
    }
}
