import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class StartTest {

    @Before
    public void setUp() {
        Emulator.start();
    }

    @Test
    public void opensOnTheSoundQuestionThenTheTitle() {
        assertEquals(17, Menu.screenId);
        assertEquals("Enable sounds?", Emulator.row(0));
        Emulator.fire();
        assertEquals(1, Menu.screenId);
        assertEquals(true, Sound.enabled);
    }
}
