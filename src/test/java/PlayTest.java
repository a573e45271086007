/*
 * Starts a new game from the title with the player's health raised to 999, then plays through
 * GameState.selectedActor, the actor ahead, by either firing on it or stepping up. clearLevel
 * repeats that choice until the level ends so that tests can reach later maps. The hammer test
 * gets to the last maps through the debug menu's map jump, and the death test lowers the player's
 * health instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// Play in the world stand-in, through the keys, the menus and Unit as the game joins them.
public class PlayTest {

    @Before
    public void setUp() {
        Emulator.start();
        Emulator.fire();
        MenuJobsTest.choose(0);
        assertEquals(3, GameCanvas.state);
        assertEquals(1, MapNames.currentMap);
        GameState.player.setMaxHealth(999);
        GameState.player.setHealth(999);
    }

    static void up() {
        Emulator.press(0, Canvas.UP);
    }

    // Fights and walks to the portal, then uses it.
    static void clearLevel() {
        // The 300-step limit stops the loop if the level never ends, so the caller's assertions
        // fail instead of the test hanging.
        for (int i = 0; i < 300 && GameCanvas.state == 3; i++) {
            Actor ahead = GameState.selectedActor;
            // Fires when the actor ahead stands in the next cell and is either fighting or is
            // neither type 5 nor carrying flag 0x400000, which an opened chest gets; in any other
            // case it steps forward.
            if (ahead.y == World.playerCell + 1 && (ahead.combat != null || ahead.data.type != 5 && (ahead.flags & 0x400000) == 0)) {
                Emulator.fire();
            } else {
                up();
            }
            // Health is refilled on every step so that a fight cannot end in death.
            GameState.player.setHealth(999);
        }
    }

    @Test
    public void fightKillChestMerchantAndPortal() {
        // The first actor ahead is type 5, and firing on it after one step opens screen 40.
        assertEquals(5, GameState.selectedActor.data.type);
        up();
        Emulator.fire();
        assertEquals(40, Menu.screenId);
        MenuJobsTest.choose(3);
        MenuJobsTest.choose(2);
        Emulator.fire();
        // Rows 3 then 2 and a confirm leave the player with 30 gold.
        assertEquals(30, GameState.gold);
        Emulator.press(Emulator.SOFT_LEFT, 0);
        Emulator.press(Emulator.SOFT_LEFT, 0);
        assertEquals(3, GameCanvas.state);
        up();
        up();
        Actor rat = GameState.selectedActor;
        assertNotNull(rat.combat);
        // Two more presses move the player only one cell further, to 2, with the rat ahead now in
        // combat.
        assertEquals(2, World.playerCell);
        for (int i = 0; i < 100 && rat.combat != null; i++) {
            Emulator.fire();
        }
        assertTrue(HudOverlay.messageCount > 0);
        assertTrue(GameState.xp > 0);
        assertTrue(GameState.gold > 30);
        assertEquals(1, GameState.seenCount);
        assertTrue(GameState.stats[3] >= 10);
        int gold = GameState.gold;
        up();
        Emulator.fire();
        assertEquals(gold + 50, GameState.gold);
        // Firing on the chest adds 50 gold and sets flag 0x400000 on it, which clearLevel then
        // walks past.
        assertEquals(0x400000, GameState.selectedActor.flags & 0x400000);
        clearLevel();
        assertEquals(13, Menu.screenId);
        // The level-end screen is 13 and one perfect kill is counted; firing there loads map 2
        // with the player at cell 0.
        assertEquals(1, GameState.perfectKills);
        Emulator.fire();
        assertEquals(2, MapNames.currentMap);
        assertEquals(3, GameCanvas.state);
        assertEquals(0, World.playerCell);
    }

    // Only the Holy Hammer hurts the Lich, and weapons can't be changed on the last level.
    @Test
    public void hammerFoundBeforeTheLastLevelLeadsToScoreCreditsAndTitle() {
        GameCanvas.endGame(false);
        Menu.setScreen(1);
        Emulator.type("3666");
        MenuJobsTest.choose(2);
        assertEquals(37, Menu.screenId);
        // Debug row 2 opens screen 37, whose row 6 jumps to map 7 while level stays 1.
        MenuJobsTest.choose(6);
        assertEquals(7, MapNames.currentMap);
        assertEquals(1, GameState.level);
        GameState.player.setMaxHealth(999);
        clearLevel();
        Emulator.fire();
        assertEquals(8, MapNames.currentMap);
        SaveTest.gameMenu(1);
        MenuJobsTest.choose(1);
        MenuJobsTest.choose(MenuJobsTest.find("Holy Hammer"));
        assertEquals(10, GameState.player.weapon);
        for (int i = 0; i < World.actorCount; i++) {
            if (World.actors[i].data.type == 2) {
                assertEquals(150, World.actors[i].content[2]);
            }
        }
        clearLevel();
        Emulator.fire();
        assertEquals(9, MapNames.currentMap);
        clearLevel();
        assertEquals(13, Menu.screenId);
        Emulator.fire();
        // After the last level each fire moves on, through screens 13, 15 and 16 (which shows the
        // score), then GameCanvas state 17, then the title with currentMap back at 0.
        assertEquals(15, Menu.screenId);
        Emulator.fire();
        assertEquals(16, Menu.screenId);
        assertTrue(MenuJobsTest.find("Score: " + GameState.score()) >= 0);
        Emulator.fire();
        assertEquals(17, GameCanvas.state);
        Emulator.fire();
        assertEquals(1, Menu.screenId);
        assertEquals(0, MapNames.currentMap);
    }

    @Test
    public void deathOpensItsScreen() {
        up();
        up();
        GameState.selectedActor.combat.stats.setMaxHealth(999);
        GameState.selectedActor.combat.stats.setHealth(999);
        GameState.player.setDefense(0);
        for (int i = 0; i < 200 && GameCanvas.state == 3; i++) {
            // Keeping the player at 1 health with no armor or defense lets the rat's blows end the
            // game within the loop.
            GameState.player.setHealth(1);
            GameState.player.armor = 0;
            Emulator.fire();
        }
        assertEquals(34, Menu.screenId);
        assertEquals(1, GameState.deaths);
        MenuJobsTest.choose(2);
        assertEquals(3, GameCanvas.state);
        // Row 2 of the death screen returns to play without counting another death.
        assertEquals(1, GameState.deaths);
    }

    @Test
    public void gameMenuAutomapPauseAndInventory() {
        Emulator.press(Emulator.SOFT_LEFT, 0);
        assertEquals(20, Menu.screenId);
        MenuJobsTest.choose(5);
        assertEquals(5, GameCanvas.state);
        Emulator.fire();
        assertEquals(3, GameCanvas.state);
        GameCanvas.instance.hideNotify();
        GameCanvas.tick(50);
        // Hiding the canvas and letting one tick run opens screen 18, and firing there resumes
        // play.
        assertEquals(18, Menu.screenId);
        Emulator.fire();
        assertEquals(3, GameCanvas.state);
        Emulator.press(Emulator.SOFT_RIGHT, 0);
        MenuJobsTest.choose(1);
        assertEquals(49, Menu.screenId);
        MenuJobsTest.choose(1);
        assertEquals(50, Menu.screenId);
        MenuJobsTest.choose(2);
        assertEquals(0, GameState.player.weapon);
        assertEquals(3, GameCanvas.state);
        GameState.grant(2, 1, 1, false);
        Menu.setScreen(51);
        MenuJobsTest.choose(3);
        assertEquals(1, GameState.equippedRing);
        // The ring given by grant(2, 1, 1, false) is equipped from row 3 of screen 51 and adds 2
        // to defense.
        assertEquals(GameState.baseStats.defense + 2, GameState.player.defense);
        GameState.grant(0, 0, 1, false);
        GameState.player.setHealth(10);
        Menu.setScreen(52);
        MenuJobsTest.choose(2);
        assertEquals(54, Menu.screenId);
        Emulator.fire();
        // Using item 0 from screen 52 heals 20, from 10 to 30, and its count falls to 0.
        assertEquals(30, GameState.player.health);
        assertEquals(0, GameState.itemCounts[0]);
    }

    @Test
    public void rangeStepsFollowTheSquaredDistance() {
        assertEquals(1, BattleState.rangeIndex(0));
        assertEquals(1, BattleState.rangeIndex(1));
        assertEquals(2, BattleState.rangeIndex(2));
        assertEquals(3, BattleState.rangeIndex(9));
        // For 1, 2 and 9 the step is the rounded-up square root, while 0 still gives 1 and 100
        // gives 9 rather than 10.
        assertEquals(9, BattleState.rangeIndex(100));
    }
}
