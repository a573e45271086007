import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit {

    public static int baseValue = 1;
    private static final short[] lookupTable = ResourceReader.loadShorts(18);

    public int state;
    public int health;
    public int weapon;
    public int posX;
    public int posY;
    public int kind;
    public int attack;
    public int defense;
    public int speed;
    public int maxHealth;
    public int armor;

    public Unit() {
    }

    public Unit(int kind, int maxHealth, int defense, int attack, int speed) {
        setMaxHealth(maxHealth);
        setHealth(maxHealth);
        setDefense(defense);
        setAttack(attack);
        setSpeed(speed);
        this.kind = kind;
        this.state = 1;
    }

    public final Unit copy() {
        // Building through the constructor sets state to 1 and re-clamps the stats; the
        // assignments that follow copy the live values back, including health, which the
        // constructor had set to maxHealth.
        Unit c = new Unit(kind, maxHealth, defense, attack, speed);
        c.state = state;
        c.health = health;
        c.weapon = weapon;
        c.posX = posX;
        c.posY = posY;
        c.kind = kind;
        c.armor = armor;
        return c;
    }

    // Maximum armor for the decoded kind, read from the lookup table
    public final short maxArmor() {
        return lookup(getKind(), 1);
    }

    // Health clamped into [0, maxHealth]
    public final void setHealth(int value) {
        if (value < 0) value = 0;
        else if (value > maxHealth) value = maxHealth;
        health = value;
    }

    // Max health clamped into [0, 999]
    public final void setMaxHealth(int value) {
        if (value < 0) value = 0;
        else if (value > 999) value = 999;
        maxHealth = value;
    }

    public final void setDefense(int value) {
        if (value < 0) value = 0;
        else if (value > 255) value = 255;
        defense = value;
    }

    public final void setAttack(int value) {
        if (value < 0) value = 0;
        else if (value > 255) value = 255;
        attack = value;
    }

    public final void setSpeed(int value) {
        if (value < 0) value = 0;
        else if (value > 255) value = 255;
        speed = value;
    }

    // Adjust armor, clamped into [0, maximum armor]
    public final void addArmor(int delta) {
        int kindCode = getKind();
        // Compares the sum before adding, so armor never leaves the range [0, lookup(kind, 1)].
        if ((delta + armor) < 0) {
            armor = 0;
            return;
        }
        if ((delta + armor) > lookup(kindCode, 1)) {
            armor = lookup(kindCode, 1);
            return;
        }
        armor += delta;
    }

    // Store the given index as an encoded (negative, byte-sized) kind and
    // refill armor to that kind's maximum
    public final void reset(int index) {
        // Index 0 is stored as -1 and index 3 as -4, so every stored kind is negative and
        // isEncoded holds; getKind returns the original index.
        kind = (byte) -(1 + index);
        armor = lookup(index, 1);
    }

    // Overall stat rating, rounded up
    public final int getRating() {
        // Worked example: defense 10, attack 10, speed 10, maxHealth 100 gives (100 + 60 + 500 +
        // 49) / 50 = 14; the +49 makes the division round up.
        return ((this.defense + this.attack) * 5 + this.speed * 6 + this.maxHealth * 5 + 49) / 50;
    }

    // Encoded units store all their stats; other kinds store only the fields they use
    public final void load(DataInputStream s) throws IOException {
        // Field order and widths must match save exactly: the stream carries no tag, and the kind
        // already set on this object decides which layout is read.
        if (isEncoded()) {
            state = s.readByte();
            attack = s.readUnsignedByte();
            speed = s.readUnsignedByte();
            defense = s.readUnsignedByte();
            weapon = s.readByte();
            // For the encoded layout the stored kind comes from the stream, so the branch is
            // chosen on the kind held before loading.
            kind = s.readByte();
            armor = s.readShort();
            maxHealth = s.readShort();
        } else if (kind == 15) {
            maxHealth = s.readShort();
        } else if (kind == 13) {
            maxHealth = s.readShort();
            attack = s.readUnsignedByte();
            speed = s.readUnsignedByte();
            defense = s.readUnsignedByte();
        } else if (kind == 4) {
            maxHealth = s.readShort();
            attack = s.readUnsignedByte();
        }
        // Health is written last by every layout, including kinds with no other stored fields.
        health = s.readShort();
    }

    public final void save(DataOutputStream s) throws IOException {
        // Must stay in step with load; any change to the order or widths here breaks existing
        // saved data.
        if (isEncoded()) {
            s.writeByte(state);
            s.writeByte(attack);
            s.writeByte(speed);
            s.writeByte(defense);
            s.writeByte(weapon);
            s.writeByte(kind);
            s.writeShort(armor);
            s.writeShort(maxHealth);
        } else if (kind == 15) {
            s.writeShort(maxHealth);
        } else if (kind == 13) {
            s.writeShort(maxHealth);
            s.writeByte(attack);
            s.writeByte(speed);
            s.writeByte(defense);
        } else if (kind == 4) {
            s.writeShort(maxHealth);
            s.writeByte(attack);
        }
        s.writeShort(health);
    }

    // Decodes the kind stored by reset
    public final int getKind() {
        // Reverses the encoding in reset: a stored kind of -4 gives 3. For a non-negative kind the
        // result is negative and must not be used as a lookup row.
        return -(1 + kind);
    }

    // A negative kind is an encoded kind (see reset)
    private boolean isEncoded() {
        return kind < 0;
    }

    // Top-level attack roll. Stores resulting flag bits and damage in the static
    // BattleState fields (the caller reads them back from there).
    public static final void attack(Unit attacker, Unit defender) {
        BattleState.damage = 0;

        int result = computeOutcome(attacker, defender);

        // Neither hit bit set: no damage
        if ((result & 0x00000003) == 0) {
            return;
        }

        if (attacker.weapon == 8) {
            // Clears the hard-hit bit and sets the hit bit and bit 0x10; bit 0x10 later stops the
            // attack bonus in computeDamage.
            BattleState.flags = (BattleState.flags & ~0x00000002) | 0x00000001 | 0x00000010;
        }

        int damage = computeDamage(attacker, defender);

        if (damage == 0) {
            return;
        }

        // Flags and damage are only published when damage is non-zero, so a zero-damage hit leaves
        // damage at 0 from the first line.
        BattleState.flags = result;
        BattleState.damage = damage;
    }

    // Rolls whether the attack hits (bit 1) or hits hard (bit 2), taking the
    // distance between the units and the attack's range into account.
    private static int computeOutcome(Unit attacker, Unit defender) {
        ItemSlot slot = BattleState.slots[attacker.weapon];

        // Distance outside the attack's range
        int rangeRank = 0;
        int hitCap = 0;
        int range = BattleState.rangeIndex((attacker.posX - defender.posX) * (attacker.posX - defender.posX) + (attacker.posY - defender.posY) * (attacker.posY - defender.posY));

        // rangeRank is how many range steps the distance lies outside [minRange, maxRange]; it is
        // 0 inside the window.
        if (range < slot.minRange()) {
            rangeRank = slot.minRange() - range;
        } else if (range > slot.maxRange()) {
            rangeRank = range - slot.maxRange();
        }

        // Flag 0x08 ignores range entirely.
        if ((BattleState.flags & 0x00000008) != 0) {
            rangeRank = 0;
        } // Out of range with a fixed-range attack: flag it and give up
        else if (attacker.weapon != 8 && (slot.minRange() == slot.maxRange() || (BattleState.flags & 0x00000020) != 0) && rangeRank > 0) {
            BattleState.flags |= 0x00000400;
            return BattleState.flags;
        }

        BattleState.hitChance = slot.baseHit();
        // Example: baseHit 100, speed 14, defense 12 gives 100 + 24 - 0 = 124, then 64 is taken
        // off for each step out of range.
        BattleState.hitChance += 6 * (attacker.speed - 10);
        BattleState.hitChance -= 4 * (defender.defense - 12);

        if (attacker.weapon == 8 && range == 1) {
            // At range 1 weapon 8 gains 32 per stored miss; a miss at range 1 increases the
            // count below.
            BattleState.hitChance += GameState.closeMisses * 32;
        } else {
            BattleState.hitChance -= 64 * rangeRank;
        }

        // Always leave a small chance to hit
        if (BattleState.hitChance < 1) {
            BattleState.hitChance = 1;
        }

        if (attacker.isEncoded()) {
            // Only encoded attackers can roll a hard hit; speed 25 against defense 10 gives 30.
            BattleState.hardHitChance = 6 * (attacker.speed - 20);
            BattleState.hardHitChance -= 3 * (defender.defense - 10);
            if (BattleState.hardHitChance < 1) {
                BattleState.hardHitChance = 1;
            }
        } else {
            BattleState.hardHitChance = 0;
        }

        if (App.random() > BattleState.hitChance) {
            if (range == 1) {
                GameState.closeMisses++;
            }
            return BattleState.flags;
        }

        int result;
        // The hard-hit bit 2 and the normal-hit bit 1 are exclusive; attack returns early only
        // when neither is set.
        if (App.random() < BattleState.hardHitChance) {
            result = 0x00000002;
        } else {
            result = 0x00000001;
        }
        BattleState.flags |= result;
        return BattleState.flags;
    }

    // Compute final damage from the roll outcome: base damage scaled by the
    // defender's resistance, minus what the defender's armor absorbs,
    // clamped into [0, 999].
    public static final int computeDamage(Unit attacker, Unit defender) {
        ItemSlot slot = BattleState.slots[attacker.weapon];
        int raw = slot.minDamage();
        byte maxDamage = slot.maxDamage();

        // Hard hit: double the maximum damage
        if ((BattleState.flags & 0x00000002) != 0) {
            raw = maxDamage * 2;
        } else if (slot.minDamage() != maxDamage) {
            // Adds 0 up to maxDamage - minDamage - 1, so the maximum itself is only reached on a
            // hard hit.
            raw += App.random() % (maxDamage - slot.minDamage());
        }

        if ((BattleState.flags & 0x00000010) == 0 && attacker.attack > 20) {
            raw += (attacker.attack - 20) / 2;
        }

        // Resistance multiplier in 1/256 units
        int rating = getResistance(slot, defender);

        // Reduce the multiplier to about 75%
        if ((BattleState.flags & 0x00000200) != 0) {
            // 191/256 is about 0.746, so a neutral 256 becomes 191.
            rating = (rating * 191) >> 8;
        }

        // Immune
        if (rating == 0) {
            return 0;
        }

        if ((BattleState.flags & 0x00000002) != 0 && attacker.speed > 25) {
            rating += ((attacker.speed - 25) * 12) / 5;
        }

        // Shifting left 8 then right 16 divides raw * rating by 256: raw 10 at rating 383 gives
        // 14.
        int damage = ((raw << 8) * rating) >> 16;

        if (damage < 0) {
            BattleState.damage = damage;
            return damage;
        }

        if (damage < 1) {
            damage = 1;
        }

        int armor = (defender.defense - 20) / 4;
        if (armor < 0) {
            armor = 0;
        }
        if (defender.armor > 0) {
            int kindCandidate = defender.getKind();
            int typeBonus = lookup(kindCandidate, 0);
            // A kind 3 defender's table bonus is halved against the listed weapons or when flag
            // 0x100 or 0x200 is set.
            if (kindCandidate == 3 && (attacker.weapon == 20 || attacker.weapon == 25 || attacker.weapon == 28 || attacker.weapon == 29 || attacker.weapon == 35 || (BattleState.flags & 0x00000300) != 0)) {
                typeBonus = typeBonus >> 1;
            }
            armor += typeBonus;
            BattleState.defenderFlag = 1;
        } else {
            BattleState.defenderFlag = 0;
        }

        // Absorb at most the armor value
        int absorbLimit = (armor * slot.defenseScale()) >> 8;
        int absorbed;
        if (damage > absorbLimit) {
            absorbed = absorbLimit;
        } else {
            absorbed = damage;
        }
        int dealt = damage - absorbed;

        if (dealt < 0) {
            dealt = 0;
        }

        if (dealt > 999) {
            dealt = 999;
        }
        BattleState.damage = dealt;
        return BattleState.damage;
    }

    // Damage multiplier in 1/256 units for the attack slot against the target's
    // kind; 256 is neutral.
    private static int getResistance(ItemSlot slot, Unit target) {
        // Index of the slot in the slot table
        int key = 0;
        for (int i = 0; i < BattleState.slots.length; i++) {
            if (slot == BattleState.slots[i]) {
                key = i;
                break;
            }
        }
        // The bit masks below match slot indexes: 112 is slots 4 to 6 and 14 is slots 1 to 3.
        int typeBit = 1 << key;

        int effectiveKind = target.kind;
        // Flag 0x100 makes every target use the kind 5 column.
        if ((BattleState.flags & 0x00000100) != 0) {
            effectiveKind = 5;
        }

        switch (effectiveKind) {
            case 0:
                if ((typeBit & 112) != 0) return 383; // slots 4-6
                return 256;

            case 2:
                if (key == 9) return 511;
                if (key == 2 || key == 7) return 383;
                if (key == 0 || (typeBit & 112) != 0) return 191;
                return 256;

            case 4:
                if (key == 0 || key == 3 || key == 9) return 383;
                if (key == 7) return 319;
                if (key == 1 || (typeBit & 112) != 0) return 127;
                return 256;

            case 5:
                if (key == 0 || key == 3) return 383;
                if (key == 8) return 0;
                if (key == 10) return 256;
                return 127;

            case 6:
                if ((typeBit & 14) != 0) return 319; // slots 1-3
                return 256;

            case 7:
                if (key == 9) return 383;
                if (key == 0 || key == 1 || key == 3 || (typeBit & 112) != 0) return 127;
                return 256;

            case 8:
                if (key == 0 || key == 3) return 383;
                return 256;

            case 9:
                if (key == 2) return 191;
                if (key == 7 || key == 9) return 127;
                if (key == 8) return 383;
                return 256;

            case 10:
                if ((typeBit & 14) != 0) return 383; // slots 1-3
                if (key == 0 || (typeBit & 112) != 0) return 191;
                return 256;

            case 11:
                if (key == 9 || key == 2 || key == 7) return 319;
                if (key == 0 || key == 3) return 63;
                return 256;

            case 13:
                if ((BattleState.flags & 0x00000800) != 0) {
                    if (key == 10) return 511;
                    if (key == 0 || key == 8) return 255;
                    return 75;
                }
                return 255;

            case 15:
                if (key == 10) return 575;
                // Kind 15 takes damage only from slot 10.
                return 0;
        }

        return 256;
    }

    // Two values per row in the lookup table
    public static final short lookup(int row, int col) {
        // The table holds 18 values, so rows 0 to 8 are valid; col 0 is the armor bonus and col 1
        // is the armor maximum.
        return lookupTable[row * 2 + col];
    }
}
