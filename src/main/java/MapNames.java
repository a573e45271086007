import javax.microedition.rms.RecordStore;

// The levels' names (from /16.bin), the level being played and the automap's revealed cells.
public final class MapNames {

    public static String[] levelNames = new String[9];
    // Where the portals lead (a portal's link holds the index): the levels, then the way out
    // after the last
    public static String[] names = new String[10];

    // Offset of each level's record in levelData
    public static int[] levelOffsets = new int[9];
    /**
     * Loaded during class initialization, before the static block below parses it.
     */
    public static byte[] levelData = ResourceReader.loadBytes(16);

    // The level being played; 0 = none
    public static int currentMap;
    public static int levelStartTime;
    public static boolean debugOption8;

    // The automap's 32 x 32 cells, true where revealed
    public static boolean[] revealed = new boolean[32 * 32];

    static {
        // Nine records, each 3 header bytes (actor count at +2) and 7 bytes per actor, then a
        // zero-terminated name. One more name follows with no record. With 2 actors the name
        // starts 17 bytes after the offset.
        int pos = 0;
        for (int n = 0; n < 10; n++) {
            if (n < 9) {
                levelOffsets[n] = pos;
                pos += 3 + 7 * levelData[pos + 2];
            }
            StringBuffer sb = new StringBuffer();
            while (levelData[pos] != 0) {
                sb.append((char) levelData[pos++]);
            }
            pos++;
            names[n] = sb.toString();
        }
        // levelNames shares the first nine strings with names.
        System.arraycopy(names, 0, levelNames, 0, 9);
    }

    /**
     * Clipped to the grid, so parts outside, such as y = -1, are dropped and never wrap. A zero or
     * negative w or h marks nothing.
     */
    public static final void reveal(int x, int y, int w, int h) {
        for (int j = Math.max(0, y); j < Math.min(32, y + h); j++) {
            for (int i = Math.max(0, x); i < Math.min(32, x + w); i++) {
                revealed[j * 32 + i] = true;
            }
        }
        redraw(true);
    }

    public static final void refresh() {
        Graphics.invalidate();
    }

    public static final void redraw(boolean full) {
        Graphics.invalidate();
    }

    public static final boolean hasSavedGame() {
        // The store name follows the current save slot, so each slot has its own saved game.
        return GameCanvas.readRecord("save" + GameCanvas.saveSlot()) != null;
    }

    public static final void deleteSavedGame() {
        try {
            // Deleting a store that does not exist throws, and that case is ignored here.
            RecordStore.deleteRecordStore("save" + GameCanvas.saveSlot());
        } catch (Exception e) {
            // There was none.
        }
    }
}
