// The figures of the attack being resolved (see Unit.attack) and the weapon table.
public final class BattleState {

    // Modifier bits in, result bits out: set before Unit.attack
    public static int flags;
    public static int damage;
    public static int hitChance;
    public static int hardHitChance;
    public static int defenderFlag;
    public static ItemSlot[] slots;

    // Squared-distance bounds of the range steps: step 1 is adjacent
    public static int[] ranges = {1, 4, 9, 16, 25, 36, 49, 64};
    public static Actor pendingTarget;
    public static int phase;

    static {
        // Record 14 holds 8 bytes per slot; bytes short of a whole slot at the end are dropped by
        // the division.
        byte[] table = ResourceReader.loadBytes(14);
        slots = new ItemSlot[table.length / 8];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new ItemSlot(table, i * 8);
        }
    }

    /**
     * Returns the first step, counted from 1, whose bound is not below distSq: 10 gives 4 (above
     * 9, within 16), 0 gives 1, and beyond 64 gives 9.
     */
    public static final int rangeIndex(int distSq) {
        int i = 0;
        while (i < ranges.length && distSq > ranges[i]) {
            i++;
        }
        return i + 1;
    }
}
