/*
 * Plays one puzzle of the trial from a single program start, with the three tests run in name
 * order so that each begins on the screen the one before left. The class setup brings the game to
 * its menu once. Test a picks a puzzle type and waits for the board. Test b edits cells, makes one
 * counted error, fills in the solution and checks the result screens and statistics. Test c starts
 * another puzzle, walks the pause and side screens and ends on the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a puzzle in the trial, one program start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTrialTest {
    @BeforeClass
    public static void start() {
        // Runs once for the whole class, so all tests share one game state and nothing resets it
        // between them.
        GameHarness.startToMenu(false);
    }

    @Test
    public void aEachTypeIsChosenWithItsFixedSettingsAndStartsAfterLoading() {
        // Each RIGHT press changes all three setup items together, so each puzzle type comes with
        // fixed settings.
        GameHarness.choose(126);
        assertArrayEquals(new int[] {51, 59, 56}, GameScreen.menuItems);
        GameHarness.press(GameHarness.RIGHT);
        assertArrayEquals(new int[] {52, 59, 55}, GameScreen.menuItems);
        GameHarness.press(GameHarness.RIGHT);
        assertArrayEquals(new int[] {53, 58, 55}, GameScreen.menuItems);
        // After RIGHT then LEFT the first item is still 53, and DOWN leaves the cursor on item 0.
        GameHarness.pressAll(GameHarness.RIGHT, GameHarness.LEFT, GameHarness.DOWN);
        assertEquals(0, GameScreen.cursorIndex);
        assertEquals(53, GameScreen.menuItems[0]);
        GameHarness.press(GameHarness.FIRE);
        // FIRE shows screen 9 first, and the board screen 102 follows within the 5000 ms wait.
        assertEquals(9, GameScreen.screenId);
        GameHarness.until(() -> GameScreen.screenId == 102, 5000);
        assertEquals(2, GameState.puzzleType);
        assertEquals(6, GameState.size);
        assertEquals(0, GameState.difficultySetting);
    }

    @Test
    public void bValuesNotesAndClearsAreWrittenErrorsCountedAndAFullBoardIsSolved() {
        // The selection must end on row 5, column 5.
        GameHarness.pressAll(GameHarness.UP, GameHarness.LEFT);
        assertEquals(5, GameState.selectedRow);
        assertEquals(5, GameState.selectedColumn);
        int[] given = GameHarness.findCell(true);
        GameHarness.moveTo(given[0], given[1]);
        int value = GameState.cellValues[given[0]][given[1]];
        // The value maps 1 to 6 onto a different digit, for example 6 to 1 and 3 to 4, so the
        // unchanged cell shows that the given refused the key.
        GameHarness.press('0' + value % 6 + 1);
        assertEquals(value, GameState.cellValues[given[0]][given[1]]);
        int[] open = GameHarness.findCell(false);
        GameHarness.moveTo(open[0], open[1]);
        // Star switches to notes, so keys 1 and 3 set bits 0 and 2, which gives a mask of 5.
        GameHarness.pressAll('*', '1', '3');
        assertEquals(1 | 1 << 2, GameState.cellNotes[open[0]][open[1]]);
        GameHarness.pressAll('*', '#');
        assertEquals(0, GameState.cellNotes[open[0]][open[1]]);
        // Takes the last given value in the open cell's row, so entering it repeats a row value
        // and counts as an error.
        int repeated = 0;
        for (int column = 0; column < 6; column++) {
            if (GameState.givens[open[0]][column]) {
                repeated = GameState.cellValues[open[0]][column];
            }
        }
        GameHarness.press('0' + repeated);
        assertEquals(repeated, GameState.cellValues[open[0]][open[1]]);
        assertEquals(1, GameState.errors);
        GameHarness.press('#');
        assertEquals(0, GameState.cellValues[open[0]][open[1]]);
        // The index runs from 0 to 35 over the 6 by 6 board, for example 13 gives row 2, column 1,
        // and each open cell gets its solution digit.
        for (int cell = 0; cell < 36; cell++) {
            if (!GameState.givens[cell / 6][cell % 6]) {
                GameHarness.moveTo(cell / 6, cell % 6);
                GameHarness.press('0' + GameState.solution[cell / 6][cell % 6]);
            }
        }
        assertTrue(GameState.levelComplete);
        GameHarness.until(() -> GameScreen.screenId == 6, 5000);
        // The one counted error keeps accuracy below 100.
        assertTrue(GameState.accuracyPercent < 100);
        GameHarness.settled();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.skipTrophies();
        assertEquals(16, GameScreen.screenId);
        // Row 2 of the table has the same index as the puzzle type chosen in test a.
        assertEquals(1, GameScreen.statTable[2][4]);
        assertEquals(1, GameScreen.statTable[2][0]);
        assertTrue((GameScreen.achievementBits & 1 << 2) != 0);
    }

    @Test
    public void cTrialPauseMenuResumesOpensSoundAndLeavesAndHelpResumes() {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until(() -> GameScreen.screenId == 102, 5000);
        // SOFT_RIGHT opens screen 2, and a second SOFT_RIGHT returns to the board.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(102, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertArrayEquals(new int[] {8, 9, 23}, GameScreen.menuItems);
        // FIRE on the first pause item returns to the board.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(102, GameScreen.screenId);
        GameHarness.pauseMenuChoose(9);
        assertEquals(3, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(10, GameScreen.screenId);
        GameHarness.choose(23);
        assertEquals(1, GameScreen.screenId);
    }
}
