/*
 * Runs Menu's cursor moves on real screens reached after the title, checking selectedIndex and
 * scrollOffset, and changes screen contents through GameState and the entry fields between
 * setScreen calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The cursor skips blank and unselectable rows, wraps at the ends, pages without wrapping,
// and list-only pages scroll instead.
public class MenuCursorTest {

    @Before
    public void setUp() {
        Emulator.start();
        Emulator.fire();
    }

    @Test
    public void skipsBlankAndUnselectableRowsAndWraps() {
        Menu.setScreen(33);
        assertEquals(2, Menu.selectedIndex);
        // Clearing row 0's flags makes that row a stop, while row 1 is skipped both ways, so down
        // from row 2 wraps to 0 and up from 0 wraps to 2.
        Menu.entries[0].flags = 0;
        Menu.moveDown();
        assertEquals(0, Menu.selectedIndex);
        Menu.moveDown();
        assertEquals(2, Menu.selectedIndex);
        Menu.moveUp();
        assertEquals(0, Menu.selectedIndex);
        Menu.moveUp();
        assertEquals(2, Menu.selectedIndex);
    }

    @Test
    public void aCursorPastTheEndOfAShortenedListTakesItsLastRow() {
        for (int i = 0; i < 3; i++) {
            GameState.itemCounts[i] = 1;
        }
        Menu.setScreen(52);
        MenuJobsTest.choose(4);
        assertEquals(54, Menu.screenId);
        // With only item 1 left, the last row is 2, so the cursor kept at 4 drops to it.
        GameState.itemCounts[0] = GameState.itemCounts[2] = 0;
        Menu.setScreen(52);
        assertEquals(2, Menu.selectedIndex);
    }

    @Test
    public void pagesStopAtTheEnds() {
        Menu.setScreen(36);
        GameCanvas.tick(50);
        // Paging up from row 0 stays at 0 rather than wrapping.
        Menu.moveUpPage();
        assertEquals(0, Menu.selectedIndex);
        for (int i = 0; i < 10; i++) {
            Menu.moveDownPage();
        }
        assertEquals(Menu.entryCount - 1, Menu.selectedIndex);
        assertTrue(Menu.scrollOffset > 0);
        // A single step down from the last row does wrap, and it also puts the scroll back at the
        // top.
        Menu.moveDown();
        assertEquals(0, Menu.selectedIndex);
        assertEquals(0, Menu.scrollOffset);
    }

    @Test
    public void listPagesScrollTheView() {
        Menu.setScreen(4);
        Menu.setEntriesFromText(Menu.entryCount, new StringBuffer("1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16|17|18|19|20|21|22|23|24|25|26|27|28|29|30"));
        GameCanvas.tick(50);
        for (int i = 0; i < 50; i++) {
            Menu.moveDown();
        }
        int last = Menu.scrollOffset;
        // On this page the cursor and the scroll offset move together: after fifty steps down the
        // selected row equals the offset, and a step up lowers the offset by one.
        assertEquals(last, Menu.selectedIndex);
        Menu.moveUp();
        assertEquals(last - 1, Menu.scrollOffset);
    }

    @Test
    public void lockedRowsAreSkippedAndDoNothing() {
        GameState.lockCounters[0] = 1;
        Menu.setScreen(20);
        assertEquals(2, Menu.selectedIndex);
        // lockCounters[0] locks row 1, so forcing the cursor onto it and activating leaves screen
        // 20 open.
        Menu.selectedIndex = 1;
        Menu.activate();
        assertEquals(20, Menu.screenId);
        // The counter is static, so it is cleared for the tests that run after this one.
        GameState.lockCounters[0] = 0;
    }

    @Test
    public void backDoesNothingWithoutABackScreen() {
        Menu.setScreen(34);
        Emulator.press(Emulator.SOFT_LEFT, 0);
        assertEquals(34, Menu.screenId);
        Menu.setScreen(1);
        Emulator.press(Emulator.SOFT_LEFT, 0);
        assertEquals(1, Menu.screenId);
    }
}
