// Lines for the item info screen (48): a weapon's figures, an armor's figures.
public final class WeaponInfo {

    /**
     * Lines are joined by '|', which TextFormatter.formatInto turns into line breaks. A nonzero
     * ammo type names the item record with type 6, subType 3 and that ammo type as rarity.
     */
    public static final StringBuffer describeWeapon(int id) {
        ItemSlot slot = BattleState.slots[id];
        StringBuffer sb = new StringBuffer(64);
        sb.append("Damage: ").append(slot.minDamage()).append('-').append(slot.maxDamage());
        sb.append("|Range: ").append(slot.minRange()).append('-').append(slot.maxRange());
        sb.append("|Ammo: ").append(slot.type() != 0 ? ItemLookup.get(6, 3, slot.type()).name : "None");
        return sb;
    }

    // id -1 is the player's current armor
    public static final StringBuffer describeArmor(int id) {
        StringBuffer sb = new StringBuffer(64);
        // Any negative id, not just -1, takes the player's kind and adds a Points line first.
        if (id < 0) {
            id = GameState.player.getKind();
            sb.append("Points: ").append(GameState.player.armor).append('|');
        }
        sb.append("Bonus: ").append(Unit.lookup(id, 0));
        sb.append("|Maximum: ").append(Unit.lookup(id, 1));
        return sb;
    }
}
