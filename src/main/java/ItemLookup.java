// The item, monster and message records of /13.bin: type, subType, rarity, value, then
// name, description and tooltip, each zero-terminated.
public final class ItemLookup {

    /**
     * Null until the first get, which loads every record at once; later calls reuse the array.
     */
    private static ItemData[] records;

    public static final ItemData get(int type, int subType, int rarity) {
        if (records == null) {
            load();
        }
        // Linear scan over all records; on duplicate keys the earlier record wins, and no match
        // returns null.
        for (int i = 0; i < records.length; i++) {
            ItemData r = records[i];
            if (r.type == type && r.subType == subType && r.rarity == rarity) {
                return r;
            }
        }
        return null;
    }

    private static final void load() {
        byte[] b = ResourceReader.loadBytes(13);
        java.util.Vector list = new java.util.Vector();
        // A one-element array, so that readString can move the shared offset past each string it
        // reads.
        int[] pos = {0};
        while (pos[0] < b.length) {
            ItemData r = new ItemData();
            r.type = b[pos[0]];
            r.subType = b[pos[0] + 1];
            r.rarity = b[pos[0] + 2];
            // This is a big-endian signed 16-bit value: bytes 0x01, 0x2C give 300, and 0xFF, 0xFF
            // give -1.
            r.value = (short) ((b[pos[0] + 3] << 8) | (b[pos[0] + 4] & 0xFF));
            pos[0] += 5;
            r.name = readString(b, pos);
            r.description = readString(b, pos);
            r.tooltip = readString(b, pos);
            list.addElement(r);
        }
        records = new ItemData[list.size()];
        list.copyInto(records);
    }

    private static final String readString(byte[] b, int[] pos) {
        StringBuffer sb = new StringBuffer();
        // Each byte becomes a char 0..255, and the terminator is skipped, not kept.
        while (b[pos[0]] != 0) {
            sb.append((char) (b[pos[0]++] & 0xFF));
        }
        pos[0]++;
        return sb.toString();
    }
}
