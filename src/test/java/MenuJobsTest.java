/*
 * Each test starts at the sound prompt and goes into the title menu, then moves through the menus
 * with choose, which fires on a row, and find, which locates a row by its text. PlayTest, SaveTest
 * and MenuCursorTest use these same helpers. The assertions check screenId, the GameCanvas state
 * and the GameState fields that each choice changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The menus the title leads to, through the keys as GameCanvas hands them to Menu.
public class MenuJobsTest {

    @Before
    public void setUp() {
        Emulator.start();
        assertEquals(17, Menu.screenId);
        assertEquals("Enable sounds?", Emulator.row(0));
        // Firing on the prompt accepts it, which turns sound on and opens the title menu.
        Emulator.fire();
        assertTrue(Sound.enabled);
        assertEquals(1, Menu.screenId);
    }

    static void choose(int row) {
        // Setting the index directly gets around the row skipping done by moveUp and moveDown.
        Menu.selectedIndex = row;
        Emulator.fire();
    }

    static int find(String label) {
        // Returns the first row whose drawn text contains the label, or -1 when no row does,
        // searching only the first entryCount rows.
        for (int i = 0; i < Menu.entryCount; i++) {
            if (Emulator.row(i).indexOf(label) >= 0) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void helpPagesCreditsAndAbout() {
        choose(2);
        assertEquals(2, Menu.screenId);
        int[] pages = {7, 4, 5, 6};
        for (int i = 0; i < pages.length; i++) {
            choose(1 + i);
            assertEquals(pages[i], Menu.screenId);
            assertTrue(Menu.entryCount > 3);
            Emulator.press(Emulator.SOFT_LEFT, 0);
            assertEquals(2, Menu.screenId);
        }
        choose(5);
        // Row 5 leaves the menus for GameCanvas state 17, and the '5' key brings back the title
        // with state 2.
        assertEquals(17, GameCanvas.state);
        Emulator.press('5', 0);
        assertEquals(1, Menu.screenId);
        assertEquals(2, GameCanvas.state);
        choose(3);
        assertEquals(3, Menu.screenId);
        assertTrue(find("VERSION") >= 0);
        Emulator.press(Emulator.SOFT_RIGHT, 0);
        assertEquals(1, Menu.screenId);
    }

    @Test
    public void optionsToggleTheirSubtitlesAndAreKept() {
        choose(1);
        assertEquals(12, Menu.screenId);
        assertEquals("", Menu.entries[1].subtitleBuffer.toString());
        choose(1);
        assertEquals("off", Menu.entries[1].subtitleBuffer.toString());
        choose(2);
        assertEquals("off", Menu.entries[2].subtitleBuffer.toString());
        assertFalse(Sound.enabled);
        Emulator.press(Emulator.SOFT_LEFT, 0);
        assertEquals(1, Menu.screenId);
        // Leaving the screen writes the "options" record, whose two bytes are both 0 once each
        // option is off, and loadOptions sets vibrationEnabled back from it.
        assertArrayEquals(new byte[] {0, 0}, GameCanvas.readRecord("options"));
        GameCanvas.vibrationEnabled = true;
        GameCanvas.loadOptions();
        assertFalse(GameCanvas.vibrationEnabled);
    }

    @Test
    public void exitEndsTheMidlet() {
        choose(4);
        assertEquals(8, Menu.screenId);
        Emulator.fire();
        // running is static, so it is set back after the exit is checked.
        assertFalse(GameCanvas.running);
        GameCanvas.running = true;
    }

    @Test
    public void debugMenu() {
        Emulator.type("3666");
        assertEquals(36, Menu.screenId);
        choose(4);
        assertEquals(2, GameState.level);
        choose(5);
        assertEquals(1050, GameState.gold);
        assertEquals(2047, GameState.weaponsOwned);
        assertEquals(5, GameState.itemCounts[12]);
        assertEquals("off", Menu.entries[7].subtitleBuffer.toString());
        // Row 7 turns debugOption7 on, and its subtitle changes from "off" to empty, which is the
        // same on-state the options screen shows.
        choose(7);
        assertTrue(GameState.debugOption7);
        assertEquals("", Menu.entries[7].subtitleBuffer.toString());
        int size = GameCanvas.tileSize;
        choose(12);
        // Row 12 raises tileSize by one and shows the new size as its subtitle.
        assertEquals(size + 1, GameCanvas.tileSize);
        assertEquals(Integer.toString(size + 1), Menu.entries[12].subtitleBuffer.toString());
        choose(1);
        assertEquals(38, Menu.screenId);
        assertEquals(16, Menu.entryCount);
        Emulator.fire();
        assertEquals(36, Menu.screenId);
        choose(0);
        assertEquals(1, Menu.screenId);
    }

    @Test
    public void shopPurchaseAndItsRefusals() {
        GameState.gold = 1000;
        Menu.setScreen(40);
        choose(0);
        assertEquals(41, Menu.screenId);
        int sword = find("Flaming");
        choose(sword);
        assertEquals(45, Menu.screenId);
        Emulator.fire();
        assertEquals(41, Menu.screenId);
        // The Flaming weapon costs 300: gold falls from 1000 to 700, bit 4 of weaponsOwned is set,
        // and the same bit appears in the row's flags.
        assertEquals(700, GameState.gold);
        assertEquals(300, GameState.stats[1]);
        assertTrue((GameState.weaponsOwned & 4) != 0);
        assertTrue((Menu.entries[sword].flags & 4) != 0);
        GameState.gold = 10;
        choose(find("Vorpal"));
        Emulator.fire();
        // With 10 gold the purchase leads to screen 46 instead, and firing there returns to the
        // list.
        assertEquals(46, Menu.screenId);
        Emulator.fire();
        assertEquals(41, Menu.screenId);
        Menu.selectedIndex = find("Vorpal");
        Emulator.press(Emulator.SOFT_RIGHT, 0);
        // The right soft key opens the row's details on screen 48 without buying.
        assertEquals(48, Menu.screenId);
        assertTrue(find("Damage: 10-16") >= 0);
        Emulator.fire();
        assertEquals(41, Menu.screenId);
        Emulator.press(Emulator.SOFT_LEFT, 0);
        choose(3);
        assertEquals(44, Menu.screenId);
        GameState.gold = 1000;
        GameState.itemCounts[0] = 99;
        choose(2);
        Emulator.fire();
        // Holding 99 of item 0 leads to screen 47 even with 1000 gold.
        assertEquals(47, Menu.screenId);
    }
}
