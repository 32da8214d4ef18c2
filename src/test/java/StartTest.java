import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadingAndSoundYesReachTheTrialMainMenu() {
        GameState.fullVersion = false;
        GameHarness.start(false);
        assertEquals(21, GameScreen.queuePos);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.until(() -> GameScreen.screenId == 1, 5000);
        assertTrue(GameScreen.soundOn);
        assertArrayEquals(new int[] {126, 153, 9, 3, 4, 17, 21}, GameScreen.menuItems);
    }
}
