/*
 * Drives HudOverlay's static message queue and popup list directly, moving App.time forward by
 * hand and calling draw or updatePopupTimer so that expiry gets checked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

// The HUD's message queue (five lines, repeats dropped, timed out) and popups (three, 3 s).
public class HudQueueTest {

    @Before
    public void setUp() {
        Emulator.start();
        HudOverlay.initBuffers();
    }

    @Test
    public void messagesQueueDropRepeatsAndTimeOut() {
        HudOverlay.showMessage("You hit Rat for 5");
        HudOverlay.showMessage("You hit Rat for 5");
        assertEquals(1, HudOverlay.messageCount);
        HudOverlay.showMessage("Rat hits you for 2");
        assertEquals(2, HudOverlay.messageCount);
        for (int i = 0; i < 6; i++) {
            HudOverlay.showMessage("line " + i);
        }
        assertEquals(5, HudOverlay.messageCount);
        // Passing 1 leaves only this message, so the count falls from 5 to 1.
        HudOverlay.showMessage("at once", 1);
        assertEquals(1, HudOverlay.messageCount);
        HudOverlay.showMessage("next");
        App.time += 2400;
        HudOverlay.draw(3);
        assertEquals(2, HudOverlay.messageCount);
        // After 2400 units nothing has expired, and after 2551 in total one of the two messages
        // has.
        App.time += 151;
        HudOverlay.draw(3);
        assertEquals(1, HudOverlay.messageCount);
    }

    @Test
    public void popupsKeepThreeAndExpire() {
        for (int i = 0; i < 4; i++) {
            HudOverlay.addPopup(new StringBuffer("+" + i + " Gold"));
        }
        assertEquals(3, HudOverlay.popupCount);
        App.time += 3001;
        // After 3001 units, one update removes one of the three popups rather than all of them.
        HudOverlay.updatePopupTimer();
        assertEquals(2, HudOverlay.popupCount);
        // An empty buffer clears every popup and takes the count to 0.
        HudOverlay.addPopup(new StringBuffer());
        assertEquals(0, HudOverlay.popupCount);
    }
}
