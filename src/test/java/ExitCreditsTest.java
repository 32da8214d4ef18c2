/*
 * Starts the trial on the main menu, chooses item 21, then presses UP, FIRE and SOFT_RIGHT, and
 * expects screen 100, a program end and no requested URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitCreditsTest {
    @Test
    public void backFromTheUpsellShowsTheCreditsAndEnds() {
        GameHarness.startToMenu(false);
        GameHarness.choose(21);
        GameHarness.pressAll(GameHarness.UP, GameHarness.FIRE, GameHarness.SOFT_RIGHT);
        assertEquals(100, GameScreen.screenId);
        GameHarness.programEnded();
        assertNull(GameScreen.requestedUrl);
    }
}
