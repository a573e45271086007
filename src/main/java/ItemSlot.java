// One row of the weapon table (/14.bin, 8 bytes): the ranges, chance and damage of an attack.
public final class ItemSlot {

    private final byte[] data;
    private final int off;

    /**
     * Keeps the array itself and reads it on each call, so later changes to data show through.
     */
    public ItemSlot(byte[] data, int off) {
        this.data = data;
        this.off = off;
    }

    public final int minRange() {
        return data[off] & 0xFF;
    }

    public final int maxRange() {
        return data[off + 1] & 0xFF;
    }

    // Chance to hit in 1/256
    public final int baseHit() {
        return data[off + 2] & 0xFF;
    }

    /**
     * Signed, unlike the ranges: a byte above 127 reads as negative damage.
     */
    public final byte minDamage() {
        return data[off + 3];
    }

    public final byte maxDamage() {
        return data[off + 4];
    }

    // Share of the defender's armor that counts against this attack, in 1/256
    public final int defenseScale() {
        // Unsigned big-endian 16 bits: 0x01,0x00 gives 256, which counts the whole armor.
        return ((data[off + 5] & 0xFF) << 8) | (data[off + 6] & 0xFF);
    }

    // Ammo type; 0 = none
    public final int type() {
        return data[off + 7];
    }
}
