/*
 * Checks Unit.computeDamage with BattleState.flags set by hand, and Unit.attack with the flags
 * cleared, using two identical units one cell apart. The expected figures come from the game's
 * data resources, which Emulator.start loads before each test, so they change when that data does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Unit.attack and computeDamage: the hit roll's range rules, resistances, armor and immunity.
public class CombatTest {

    private Unit attacker;
    private Unit defender;

    @Before
    public void setUp() {
        Emulator.start();
        attacker = new Unit(1, 50, 12, 12, 12);
        defender = new Unit(1, 50, 12, 12, 12);
        attacker.posY = 0;
        defender.posY = 1;
    }

    /**
     * Flag 2 takes the hard-hit path; for weapon 1 it gives exactly 18, against 5..8 for flag 1.
     */
    static int hardHit(Unit a, Unit d) {
        BattleState.flags = 2;
        return Unit.computeDamage(a, d);
    }

    @Test
    public void hardHitDoublesTheMaximum() {
        attacker.weapon = 1;
        assertEquals(18, hardHit(attacker, defender));
    }

    @Test
    public void normalHitsRollBelowTheMaximum() {
        attacker.weapon = 1;
        // Indexed by damage; both ends of the range must turn up within 400 rolls.
        boolean[] seen = new boolean[10];
        for (int i = 0; i < 400; i++) {
            BattleState.flags = 1;
            int damage = Unit.computeDamage(attacker, defender);
            assertTrue(damage >= 5 && damage <= 8);
            seen[damage] = true;
        }
        assertTrue(seen[5] && seen[8]);
    }

    @Test
    public void resistancesScaleTheDamage() {
        attacker.weapon = 4;
        defender.kind = 0;
        // Integer division truncates: 18 * 383 / 256 is 26, and 30 * 575 / 256 is 67.
        assertEquals(18 * 383 / 256, hardHit(attacker, defender));
        defender.kind = 15;
        assertEquals(0, hardHit(attacker, defender));
        attacker.weapon = 10;
        assertEquals(30 * 575 / 256, hardHit(attacker, defender));
    }

    @Test
    public void armorAbsorbsByTheAttacksScale() {
        defender.reset(2);
        defender.setDefense(24);
        attacker.weapon = 1;
        // Armor takes 5 off weapon 1's hard hit and 2 off weapon 3's. With armor 0 one point is
        // still taken, and defenderFlag drops to 0; World.fight reads this flag to cost the player
        // an armor point.
        assertEquals(18 - 5, hardHit(attacker, defender));
        assertEquals(1, BattleState.defenderFlag);
        attacker.weapon = 3;
        assertEquals(32 - 2, hardHit(attacker, defender));
        defender.armor = 0;
        attacker.weapon = 1;
        assertEquals(18 - 1, hardHit(attacker, defender));
        assertEquals(0, BattleState.defenderFlag);
    }

    @Test
    public void attackHitsOrIsOutOfRange() {
        attacker.weapon = 1;
        attacker.setSpeed(60);
        BattleState.flags = 0;
        Unit.attack(attacker, defender);
        assertEquals(1, BattleState.flags & 3);
        assertTrue(BattleState.damage >= 5 && BattleState.damage <= 8);
        // Three cells away is out of weapon 1's range: bit 0x400 is set and no damage is dealt.
        defender.posY = 3;
        BattleState.flags = 0;
        Unit.attack(attacker, defender);
        assertEquals(0x400, BattleState.flags & 0x400);
        assertEquals(0, BattleState.damage);
        defender.kind = 15;
        BattleState.flags = 8;
        Unit.attack(attacker, defender);
        assertEquals(0, BattleState.damage);
    }
}
