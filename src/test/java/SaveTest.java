/*
 * Each test starts a new game with no save on record, takes one step, and sets distinct gold, item
 * 0 and health values so that assertRestored can tell a loaded game from a restarted one. Saving,
 * loading, restarting and quitting all go through the game menu that the left soft key opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

// Saves in the record store: save, continue, load, restart level, save and quit.
public class SaveTest {

    @Before
    public void setUp() {
        Emulator.start();
        Emulator.fire();
        assertFalse(MapNames.hasSavedGame());
        MenuJobsTest.choose(0);
        PlayTest.up();
        GameState.gold = 123;
        GameState.itemCounts[0] = 3;
        GameState.player.setHealth(77);
    }

    static void gameMenu(int row) {
        Emulator.press(Emulator.SOFT_LEFT, 0);
        MenuJobsTest.choose(row);
    }

    static void assertRestored() {
        assertEquals(3, GameCanvas.state);
        assertEquals(1, MapNames.currentMap);
        assertEquals(1, World.playerCell);
        assertEquals(123, GameState.gold);
        assertEquals(3, GameState.itemCounts[0]);
        assertEquals(77, GameState.player.health);
    }

    @Test
    public void savedGameContinuesFromTheTitle() {
        gameMenu(3);
        assertEquals(3, GameCanvas.state);
        assertTrue(MapNames.hasSavedGame());
        GameCanvas.endGame(false);
        GameState.newGame();
        Menu.setScreen(1);
        MenuJobsTest.choose(0);
        // With a save on record, row 0 of the title opens screen 11 first, and its row 0 loads the
        // save.
        assertEquals(11, Menu.screenId);
        MenuJobsTest.choose(0);
        assertRestored();
    }

    @Test
    public void loadFromTheGameMenu() {
        gameMenu(4);
        // With no save yet, load opens screen 33 and firing returns to play; after a save and a
        // finished level it opens 32 instead, and firing restores the saved state on map 1.
        assertEquals(33, Menu.screenId);
        Emulator.fire();
        assertEquals(3, GameCanvas.state);
        gameMenu(3);
        PlayTest.clearLevel();
        Emulator.fire();
        assertEquals(2, MapNames.currentMap);
        gameMenu(4);
        assertEquals(32, Menu.screenId);
        Emulator.fire();
        assertRestored();
        gameMenu(9);
        Emulator.fire();
        assertEquals(1, MapNames.currentMap);
        // Restarting after that load puts the player at cell 0 of map 1, the loaded map.
        assertEquals(0, World.playerCell);
    }

    @Test
    public void restartLevelAndSaveAndQuit() {
        gameMenu(9);
        assertEquals(35, Menu.screenId);
        Emulator.fire();
        assertEquals(0, World.playerCell);
        // Restarting sets gold to 50 rather than keeping the 123 from setUp.
        assertEquals(50, GameState.gold);
        gameMenu(10);
        assertEquals(26, Menu.screenId);
        MenuJobsTest.choose(0);
        assertEquals(1, Menu.screenId);
        assertEquals(0, MapNames.currentMap);
        MenuJobsTest.choose(0);
        MenuJobsTest.choose(1);
        assertEquals(9, Menu.screenId);
        // Screen 9, reached from row 1 of screen 11, deletes the save when confirmed and then
        // starts play.
        Emulator.fire();
        assertFalse(MapNames.hasSavedGame());
        assertEquals(3, GameCanvas.state);
    }

    @Test
    public void unitsRoundTripInEachLayout() throws Exception {
        assertNull(GameCanvas.readRecord("none"));
        int[] kinds = {-3, 15, 13, 4, 0};
        for (int i = 0; i < kinds.length; i++) {
            Unit u = new Unit(1, 200, 221, 222, 223);
            u.kind = kinds[i];
            u.armor = 40;
            u.weapon = 5;
            u.setHealth(150);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            u.save(new DataOutputStream(bytes));
            Unit back = new Unit();
            back.kind = kinds[i];
            // load reads the layout that belongs to the kind set beforehand, so back is given the
            // same kind as the saved unit.
            back.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(150, back.health);
            assertEquals(kinds[i] == 0 ? 0 : 200, back.maxHealth);
            assertEquals(kinds[i] == 15 || kinds[i] == 0 ? 0 : 222, back.attack);
            assertEquals(kinds[i] == -3 || kinds[i] == 13 ? 221 : 0, back.defense);
            // By kind: 0 keeps only health, 15 adds maxHealth, 4 adds attack, 13 adds defense, and
            // -3 adds armor as well.
            assertEquals(kinds[i] == -3 ? 40 : 0, back.armor);
        }
    }
}
