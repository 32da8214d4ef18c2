/*
 * Starts the trial on the main menu and chooses item 17, whose question is accepted with
 * SOFT_LEFT; the program must then end with requestedUrl set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void buyAsksThenRequestsTheUrlAndEnds() {
        GameHarness.startToMenu(false);
        GameHarness.choose(17);
        GameHarness.panelShown();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.programEnded();
        assertEquals("http://www.publisher.example", GameScreen.requestedUrl);
    }
}
