/**
 * Holds one item's value, texts and type codes; idCounter starts at 1.
 */
public final class ItemData {
    public static int idCounter;

    public short value;

    public String name;

    public String description;

    public String tooltip;

    public byte type;

    public byte subType;

    public byte rarity;

    static {
        idCounter = 1;
    }
}
