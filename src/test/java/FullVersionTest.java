/*
 * Runs two ordered tests on one full-version start whose records are kept in files. The first
 * walks the statistics screen's header through its entries and back to the main menu. The second
 * turns the cheats on, solves a puzzle, flips a sound setting and ends the program. It then starts
 * the program again in a fresh class loader and checks the setting, trophies and statistics read
 * back from the records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The full version, reached by this test's own call; its records are kept in files for a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FullVersionTest {
    /**
     * SOFT_LEFT answers the sound question yes, as startToMenu does, so both tests begin on screen
     * 1.
     */
    @BeforeClass
    public static void start() {
        GameHarness.start(true, "file");
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.until(() -> GameScreen.screenId == 1, 5000);
    }

    @Test
    public void aStatisticsGoThroughTheThreeTypesAndAll() {
        GameHarness.choose(47);
        assertEquals(12, GameScreen.screenId);
        int[] shown = new int[5];
        // Four RIGHT presses give five readings of the header; the fifth must equal the first, so
        // the four entries wrap around.
        for (int i = 0; i < 4; i++) {
            shown[i] = GameScreen.menuItems[0];
            GameHarness.press(GameHarness.RIGHT);
        }
        shown[4] = GameScreen.menuItems[0];
        assertArrayEquals(new int[] {51, 52, 53, 117, 51}, shown);
        // LEFT from the first entry wraps back to the last, 117.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(117, GameScreen.menuItems[0]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void bSettingsTrophiesAndStatisticsSurviveARestart() {
        GameHarness.choose(4);
        // The About key code turns the cheats on, which puts item 118 in the pause menu that
        // solveWithCheat uses.
        GameHarness.pressAll('4', '6', '2', '8', '7', '3', GameHarness.SOFT_RIGHT);
        GameHarness.choose(126);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until(() -> GameScreen.screenId == 102, 10000);
        GameHarness.solveWithCheat();
        assertEquals(16, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.choose(9);
        // FIRE on the options screen's second row flips the setting that the restart later reads
        // as musicOn false.
        GameHarness.pressAll(GameHarness.DOWN, GameHarness.FIRE, GameHarness.SOFT_RIGHT);
        GameHarness.settled();
        // Read only after settled, so any pending save has finished before the value is compared
        // with the restarted program's.
        int trophies = GameScreen.achievementBits;
        GameHarness.choose(21);
        GameHarness.pressAll(GameHarness.UP, GameHarness.FIRE);
        GameHarness.programEnded();

        GameHarness.restart(true);
        assertFalse((Boolean) GameHarness.field("GameScreen", "musicOn"));
        // Exactly bits 0, 5 and 6 must be set after one solve from a fresh store: 1 + 32 + 64 =
        // 97.
        assertEquals(1 | 1 << 5 | 1 << 6, trophies);
        assertEquals(trophies, GameHarness.field("GameScreen", "achievementBits"));
        // One solve must show as 1 in both column 0 and column 4 of row 0.
        int[][] statistics = (int[][]) GameHarness.field("GameScreen", "statTable");
        assertEquals(1, statistics[0][0]);
        assertEquals(1, statistics[0][4]);
    }
}
