/*
 * Plays full-version puzzles on one program start with file-backed records and the cheats on;
 * NAME_ASCENDING makes each test start where the one before left off. The tests cover the locked
 * difficulty notice, every pause menu action, save and continue, give up and new game, the
 * trophies of an expert solve, and a ten by ten save. The last test ends the program and restarts
 * it in a fresh class loader, then drives it by keys to check the saved board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Puzzles in the full version, reached by this test's own call, with the cheats on; one program start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleFullTest {
    @BeforeClass
    public static void start() {
        // The cheats are needed for pause item 118, which solveWithCheat selects.
        GameHarness.startWithCheats("file");
    }

    private static void startPuzzle() {
        // FIRE on the game setup menu's current row starts the puzzle, which shows as screen 102.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until(() -> GameScreen.screenId == 102, 5000);
    }

    private static void quitAndSave() {
        GameHarness.quitPuzzle();
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void aDifficultyThreeIsLockedWithANotice() {
        GameHarness.choose(126);
        // The setup menu starts with three rows of text ids.
        assertArrayEquals(new int[] {51, 58, 54}, GameScreen.menuItems);
        // LEFT on row 1 changes it to 61, and FIRE then shows the lock notice on screen 16.
        GameHarness.pressAll(GameHarness.DOWN, GameHarness.LEFT, GameHarness.FIRE);
        assertEquals(61, GameScreen.menuItems[1]);
        GameHarness.panelShown();
        assertEquals(16, GameScreen.screenId);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.panelGone();
        // RIGHT puts row 1 back to 58 and UP returns to row 0, leaving the menu as later tests
        // expect.
        GameHarness.pressAll(GameHarness.RIGHT, GameHarness.UP);
        assertEquals(58, GameScreen.menuItems[1]);
    }

    @Test
    public void bPauseMenuRevealsChecksRestartsSetsParTimeAndOpensSoundAndHelp() {
        startPuzzle();
        int[] open = GameHarness.findCell(false);
        GameHarness.moveTo(open[0], open[1]);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // Ten pause items in a fixed order; the ten by ten test expects 99 to be absent.
        assertArrayEquals(new int[] {8, 118, 119, 98, 99, 9, 3, 70, 94, 73}, GameScreen.menuItems);
        GameHarness.choose(98);
        assertEquals(102, GameScreen.screenId);
        // Item 98 fills the cursor's cell with its solution value and counts one reveal.
        assertEquals(GameState.solution[open[0]][open[1]], GameState.cellValues[open[0]][open[1]]);
        assertEquals(1, GameState.reveals);
        // findCell reads givens only, so this can be the cell just revealed.
        int[] wrong = GameHarness.findCell(false);
        GameHarness.moveTo(wrong[0], wrong[1]);
        // solution % 4 + 1 always differs from the solution: 1 gives 2, 4 gives 1, and 7 gives 4.
        // It is also a digit key from 1 to 4.
        GameHarness.press('0' + GameState.solution[wrong[0]][wrong[1]] % 4 + 1);
        GameHarness.pauseMenuChoose(99);
        assertEquals(102, GameScreen.screenId);
        GameHarness.panelShown();
        // The panel's text bytes must read as text 0 followed by 1 for the one wrong entry.
        assertEquals(GameCanvas.getText(0) + 1, new String(GameScreen.textData, StandardCharsets.UTF_8));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.panelGone();
        // From the pause menu, sound options and help return to screen 10 on SOFT_RIGHT instead of
        // to the puzzle.
        GameHarness.pauseMenuChoose(9);
        assertEquals(3, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(10, GameScreen.screenId);
        GameHarness.choose(3);
        assertEquals(2, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(10, GameScreen.screenId);
        // Confirming item 70 must empty both cells and zero reveals and errors.
        GameHarness.choose(70);
        GameHarness.panelShown();
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(102, GameScreen.screenId);
        assertEquals(0, GameState.cellValues[open[0]][open[1]]);
        assertEquals(0, GameState.cellValues[wrong[0]][wrong[1]]);
        assertEquals(0, GameState.reveals + GameState.errors);
        GameHarness.panelGone();
        GameHarness.pauseMenuChoose(119);
        // Item 119 sets elapsedMinutes to parMinutes and shows screen 2, from which SOFT_RIGHT
        // returns to the puzzle.
        assertEquals(GameState.parMinutes, GameState.elapsedMinutes);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(102, GameScreen.screenId);
    }

    @Test
    public void cQuitSavesContinueResumesGiveUpDiscardsAndNewAsks() {
        int[] open = GameHarness.findCell(false);
        GameHarness.moveTo(open[0], open[1]);
        // Enters the correct value so that the saved board differs from a new one.
        GameHarness.press('0' + GameState.solution[open[0]][open[1]]);
        int[][] values = GameState.cellValues;
        int minutes = GameState.elapsedMinutes;
        quitAndSave();
        assertEquals(1, GameScreen.savedGames);
        GameHarness.choose(126);
        // With a saved game the setup menu offers only 127 and 130; FIRE on 127 must restore the
        // board and the minutes.
        assertArrayEquals(new int[] {127, 130}, GameScreen.menuItems);
        startPuzzle();
        assertTrue(Arrays.deepEquals(values, GameState.cellValues));
        assertEquals(minutes, GameState.elapsedMinutes);
        // Confirming item 94 must clear the save and return the setup menu to its three rows.
        GameHarness.pauseMenuChoose(94);
        GameHarness.answerYes();
        assertEquals(16, GameScreen.screenId);
        assertEquals(0, GameScreen.savedGames);
        assertArrayEquals(new int[] {51, 58, 54}, GameScreen.menuItems);
        startPuzzle();
        quitAndSave();
        GameHarness.choose(126);
        // Row 1, item 130, asks; yes must discard the save that quitAndSave just made.
        GameHarness.pressAll(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.answerYes();
        assertEquals(16, GameScreen.screenId);
        assertEquals(0, GameScreen.savedGames);
    }

    @Test
    public void dSolvingALargeExpertPuzzleFlawlesslyAndFastGivesItsTrophiesAndTheLastOne() {
        GameScreen.maxDifficulty = 3;
        // 0x7fff minus bits 0, 3, 4, 5 and 6 leaves ten trophies set. The solve must award those
        // five plus bit 15, six screens in all, reaching 0xffff.
        GameScreen.achievementBits = 0x7fff & ~(1 | 1 << 3 | 1 << 4 | 1 << 5 | 1 << 6);
        // With maxDifficulty 3 these keys set rows 1 and 2 to 61 and 56 and end on row 0.
        GameHarness.pressAll(GameHarness.DOWN, GameHarness.LEFT, GameHarness.DOWN, GameHarness.LEFT, GameHarness.UP,
                GameHarness.UP);
        assertArrayEquals(new int[] {51, 61, 56}, GameScreen.menuItems);
        startPuzzle();
        assertEquals(6, GameHarness.solveWithCheat());
        assertEquals(0xffff, GameScreen.achievementBits);
        assertEquals(16, GameScreen.screenId);
    }

    @Test
    public void eZeroWritesTenOnALatinTenByTenWithNoCheckAndItsSaveSurvivesARestart() {
        // Two RIGHT presses move row 0 from 51 to 53, which gives a size of 10.
        GameHarness.pressAll(GameHarness.RIGHT, GameHarness.RIGHT);
        assertArrayEquals(new int[] {53, 61, 56}, GameScreen.menuItems);
        startPuzzle();
        assertEquals(10, GameState.size);
        int[] open = GameHarness.findCell(false);
        GameHarness.moveTo(open[0], open[1]);
        // The '0' key enters the value 10 on this board.
        GameHarness.press('0');
        assertEquals(10, GameState.cellValues[open[0]][open[1]]);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertArrayEquals(new int[] {8, 118, 119, 98, 9, 3, 70, 94, 73}, GameScreen.menuItems);
        // FIRE on item 8, the first row, closes the pause menu before quitting.
        GameHarness.press(GameHarness.FIRE);
        quitAndSave();
        GameHarness.choose(21);
        GameHarness.pressAll(GameHarness.UP, GameHarness.FIRE);
        GameHarness.programEnded();

        GameHarness.restart(true);
        // The restarted program can only be driven blind, so these keys repeat the path from the
        // sound question to the saved game.
        GameHarness.freshPress(GameHarness.SOFT_LEFT);
        GameHarness.freshPress(GameHarness.FIRE);
        GameHarness.freshPress(GameHarness.RIGHT);
        GameHarness.freshPress(GameHarness.RIGHT);
        GameHarness.freshPress(GameHarness.FIRE);
        GameHarness.until(() -> ((Integer) GameHarness.field("GameScreen", "screenId")) == 102, 10000);
        int[][] values = (int[][]) GameHarness.field("GameState", "cellValues");
        // The value 10 must survive the restart through the file records.
        assertEquals(10, values[open[0]][open[1]]);
    }
}
