/*
 * Walks the bonus puzzles (menu item 46) in name order, each test going on from the previous one's
 * screen. The steps are: continue with no save, a new level and a quit that saves it, continue and
 * solve, a solve with nothing queued, and a restart that must keep the save and the trophy. saved
 * carries a level's cell values across the restart. The tests start with "file", and test e
 * restarts and reads the save back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bonus puzzles in the full version, reached by this test's own call, with the cheats on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest {
    /**
     * The cellValues array captured just before the quit. It is compared by content after the
     * restart.
     */
    private static int[][] saved;

    @BeforeClass
    public static void start() {
        GameHarness.startWithCheats("file");
    }

    private static void newLevel() {
        // Item 74 and a yes confirm a new level, then the helper waits for the puzzle screen and
        // lets it settle.
        GameHarness.choose(74);
        GameHarness.answerYes();
        GameHarness.until(() -> GameScreen.screenId == 102, 10000);
        GameHarness.settled();
    }

    private static void quit() {
        GameHarness.quitPuzzle();
        // Quitting a bonus puzzle returns to screen 19.
        assertEquals(19, GameScreen.screenId);
    }

    @Test
    public void aContinueWithoutASavedPuzzleSaysSo() {
        GameHarness.choose(46);
        // The bonus menu offers 74 and 75; with no save, 75 shows text 78.
        assertArrayEquals(new int[] {74, 75}, GameScreen.menuItems);
        GameHarness.choose(75);
        GameHarness.panelShown();
        assertEquals(GameCanvas.getText(78), new String(GameScreen.textData, StandardCharsets.UTF_8));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.panelGone();
    }

    @Test
    public void bNewStartsTheFirstLevelAndQuitSavesIt() {
        newLevel();
        // The first level has seed 0 and size 4. Quitting must leave savedGames at exactly bit 5.
        assertEquals(0, GameState.randomSeed);
        assertEquals(4, GameState.size);
        quit();
        assertEquals(1 << 5, GameScreen.savedGames);
    }

    @Test
    public void cContinueResumesItAndSolvingShowsAndKeepsItsTrophiesThenTheMenu() {
        GameHarness.choose(75);
        GameHarness.until(() -> GameScreen.screenId == 102, 10000);
        GameHarness.settled();
        assertEquals(0, GameState.randomSeed);
        // Pause-menu item 118 ends the puzzle solved, so levelComplete is set, prevLevel is 0 and
        // trophy bit 13 is queued.
        GameHarness.pauseMenuChoose(118);
        GameHarness.panelShown();
        assertEquals(GameCanvas.getText(2), new String(GameScreen.textData, StandardCharsets.UTF_8));
        assertTrue(GameState.levelComplete);
        assertEquals(0, GameScreen.prevLevel);
        assertTrue((GameScreen.pendingRewards & 1 << 13) != 0);
        GameHarness.until(() -> GameScreen.screenId == 22, 5000);
        GameHarness.skipTrophies();
        // The queued bit moves into achievementBits after the trophy screen 22, and play returns
        // to the menu with the cursor on 46 and no active game.
        assertTrue((GameScreen.achievementBits & 1 << 13) != 0);
        assertEquals(1, GameScreen.screenId);
        assertEquals(46, GameScreen.menuItems[GameScreen.cursorIndex]);
        assertFalse(GameState.gameActive);
    }

    @Test
    public void dSolvingWithNothingQueuedKeepsTheBoardWithAMessage() {
        GameScreen.prevLevel = -1;
        GameHarness.press(GameHarness.FIRE);
        newLevel();
        assertEquals(0, GameState.randomSeed);
        GameHarness.pauseMenuChoose(118);
        GameHarness.panelShown();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(40);
        assertEquals(0, GameScreen.pendingRewards);
        // With nothing queued, the board stays on 102. SOFT_LEFT offers items 8 and 23: FIRE on 8
        // stays in the puzzle, and 23 returns to the menu.
        assertEquals(102, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertArrayEquals(new int[] {8, 23}, GameScreen.menuItems);
        GameHarness.settled();
        GameHarness.press(GameHarness.FIRE);
        assertEquals(102, GameScreen.screenId);
        GameHarness.pauseMenuChoose(23);
        GameHarness.settled();
        assertEquals(1, GameScreen.screenId);
        assertEquals(46, GameScreen.menuItems[GameScreen.cursorIndex]);
    }

    @Test
    public void eTheNextLevelsSavedPuzzleAndTheTrophySurviveARestart() {
        GameHarness.press(GameHarness.FIRE);
        newLevel();
        // The next level has seed 1 and type 1. Typing the solution digit into one open cell
        // changes the values that will be saved.
        assertEquals(1, GameState.randomSeed);
        assertEquals(1, GameState.puzzleType);
        int[] open = GameHarness.findCell(false);
        GameHarness.moveTo(open[0], open[1]);
        GameHarness.press('0' + GameState.solution[open[0]][open[1]]);
        saved = GameState.cellValues;
        quit();
        // SOFT_RIGHT, item 21, then UP and FIRE must end the program.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.choose(21);
        GameHarness.pressAll(GameHarness.UP, GameHarness.FIRE);
        GameHarness.programEnded();

        // After the restart, state is read through GameHarness.field by name, not through the
        // static fields. The key presses must end on screen 102 with seed 1 and the same cell
        // values.
        GameHarness.restart(true);
        GameHarness.freshPress(GameHarness.SOFT_LEFT);
        for (int row = 0; row < 3; row++) {
            GameHarness.freshPress(GameHarness.DOWN);
        }
        GameHarness.freshPress(GameHarness.FIRE);
        GameHarness.freshPress(GameHarness.DOWN);
        GameHarness.freshPress(GameHarness.FIRE);
        GameHarness.until(() -> ((Integer) GameHarness.field("GameScreen", "screenId")) == 102, 10000);
        assertEquals(1, GameHarness.field("GameState", "randomSeed"));
        assertArrayEquals(saved, (int[][]) GameHarness.field("GameState", "cellValues"));
        assertTrue(((Integer) GameHarness.field("GameScreen", "achievementBits") & 1 << 13) != 0);
    }
}
