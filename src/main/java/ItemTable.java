// Monster names, the byte counts of loaded data (shown on the memory screen) and debug flags.
public final class ItemTable {

    public static String[] monsterNames = new String[16];
    public static StringBuffer monsterListTitle;
    public static int[] values = new int[0];
    public static int dataBytes;
    public static int imageBytes;
    public static int bitmapBytes;
    public static int spriteBytes;
    public static int mapBytes;
    public static int mapExtraBytes;
    public static int entityBytes;
    public static int eventBytes;
    public static boolean debugOption14;
    public static boolean debugOption15;
    public static boolean debugOption16;
    public static boolean debugOption17;
    public static boolean debugOption18;
    public static boolean debugOption19;
    public static boolean debugOption21;
    public static boolean debugOption22;
    public static boolean debugOption23;

    static {
        for (int kind = 0; kind < monsterNames.length; kind++) {
            monsterNames[kind] = ItemLookup.get(3, kind, 0).name;
        }
        // Needs at least 18 strings in /9.bin.
        monsterListTitle = ResourceReader.loadTexts(9)[17];
    }

    // Index of the value whose low 16 bits are id, or -1
    public static final int indexOf(int id) {
        // Only the low 16 bits are compared, so the high bits can hold other data. With duplicates
        // the first match wins.
        for (int i = 0; i < values.length; i++) {
            if ((values[i] & 0xFFFF) == id) {
                return i;
            }
        }
        return -1;
    }
}
