/*
 * Answers the sound question with SOFT_RIGHT in the trial, so soundOn reads false on the main
 * menu. Choosing item 21 then opens screen 5 with the cursor on row 1. UP and FIRE reach screen
 * 11, whose SOFT_LEFT ends the program with requestedUrl set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitUpsellTest {
    @Test
    public void soundNoThenExitYesShowsTheUpsellWhoseBuyRequestsTheUrlAndEnds() {
        GameHarness.start(false);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // soundOn is only read once screen 1 shows, so the answer to the question has been applied
        // by then.
        GameHarness.until(() -> GameScreen.screenId == 1, 5000);
        assertFalse(GameScreen.soundOn);
        GameHarness.choose(21);
        assertEquals(5, GameScreen.screenId);
        assertEquals(1, GameScreen.cursorIndex);
        GameHarness.pressAll(GameHarness.UP, GameHarness.FIRE);
        assertEquals(11, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.programEnded();
        assertEquals("http://www.publisher.example", GameScreen.requestedUrl);
    }
}
