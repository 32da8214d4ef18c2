/*
 * Drives the board mode from start to finish through GameHarness, in name order, because each test
 * goes on from the screen and static state the one before it leaves. cells keeps the board's array
 * between tests, and test e reads the board that test d captured. The tests press keys, wait on
 * statics in GameScreen and GameState, and compare panel text with GameCanvas.getText strings.
 * Menu item 45 enters the board. findCandidates is private and is called through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The board in the full version, reached by this test's own call, with the cheats on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    /**
     * Holds the game's own cellData array, so writes here change the live board, as tests d and f
     * rely on. It is indexed cells[ring][cell]; test e finds 4 cells in ring 1 and 8 each in rings
     * 2 and 3.
     */
    private static byte[][] cells;

    @BeforeClass
    public static void start() {
        GameHarness.startWithCheats("memory");
        GameHarness.loader = GameScreen.class.getClassLoader();
    }

    private static String message() {
        // The panel's bytes are decoded as UTF-8 so they compare equal to the getText strings.
        return new String(GameScreen.textData, StandardCharsets.UTF_8);
    }

    /** After a cell is chosen: waits for the announcement, dismisses it and waits for the puzzle. */
    private static void startChosenCell() {
        // Waits until puzzleState 5, phase 1 and scrollPos 0 all hold before reading the panel.
        // The message is text 76 followed by the text at 51 + puzzleType, so it names the chosen
        // puzzle type.
        GameHarness.until(() -> GameScreen.puzzleState == 5 && GameScreen.phase == 1 && GameScreen.scrollPos == 0,
                10000);
        assertEquals(GameCanvas.getText(76) + GameCanvas.getText(51 + GameState.puzzleType), message());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until(() -> GameScreen.screenId == 102, 10000);
        GameHarness.settled();
    }

    /** Solves the puzzle with the cheat and waits for the board's message. */
    private static void solve() {
        GameHarness.solveWithCheat();
        GameHarness.until(() -> GameScreen.phase == 1 && GameScreen.scrollPos == 0, 5000);
    }

    @Test
    public void aTheBoardSpinsStopsOnFireAndStartsThatCellsPuzzle() {
        GameHarness.choose(45);
        assertEquals(17, GameScreen.screenId);
        GameHarness.settled();
        // Captured after settling, so this is the array the running board uses.
        cells = (byte[][]) GameHarness.field("GameScreen", "cellData");
        int offset = GameState.scrollOffset;
        int cell = GameScreen.selectedCellIndex;
        // Three frames of spinning must change both the scroll offset and the selected cell.
        GameHarness.frames(3);
        assertTrue(offset != GameState.scrollOffset && cell != GameScreen.selectedCellIndex);
        GameHarness.press(GameHarness.FIRE);
        // FIRE sets puzzleState 1 at once. The spin has stopped only at state 3, so
        // selectedCellIndex is read after that.
        assertEquals(1, GameScreen.puzzleState);
        GameHarness.until(() -> GameScreen.puzzleState == 3, 10000);
        int chosen = GameScreen.selectedCellIndex;
        startChosenCell();
        // The chosen cell's entry in ring 3 is the puzzle type, and the first puzzle runs at size
        // 0 and difficulty 0.
        assertEquals(cells[3][chosen], GameState.puzzleType);
        assertEquals(0, GameState.sizeSetting);
        assertEquals(0, GameState.difficultySetting);
    }

    @Test
    public void bSolvedCellsLeadByNumberKeysToTheCentreWhichCompletesTheBoard() {
        int chosen = GameScreen.selectedCellIndex;
        int type = GameState.puzzleType;
        // Three rounds, from ring 2 down to 0. Each solve shows text 64; FIRE and '1' then pick a
        // neighbour one ring inward, and selectedGroup must equal that ring. The size setting is 1
        // for ring 2 and 2 after that.
        for (int ring = 2; ring >= 0; ring--) {
            solve();
            assertEquals(2, GameScreen.puzzleState);
            assertEquals(GameCanvas.getText(64), message());
            GameHarness.press(GameHarness.FIRE);
            GameHarness.panelGone();
            GameHarness.press('1');
            assertEquals(ring, GameScreen.selectedGroup);
            startChosenCell();
            assertEquals(ring == 2 ? 1 : 2, GameState.sizeSetting);
        }
        // A solved cell is stored as 3 + its type, here for the cell chosen in test a.
        assertEquals(3 + type, cells[3][chosen]);
        solve();
        // Solving the centre shows texts 68, 90 and 89, raises both difficulty and maxDifficulty
        // to 1, and queues bit 8 in pendingRewards.
        assertEquals(GameCanvas.getText(68) + "\n" + GameCanvas.getText(90) + GameCanvas.getText(89), message());
        assertEquals(1, GameScreen.difficulty);
        assertEquals(1, GameScreen.maxDifficulty);
        assertTrue((GameScreen.pendingRewards & 1 << 8) != 0);
        GameHarness.press(GameHarness.FIRE);
        // Either screen 22 or screen 1 may come next; skipTrophies has to end on screen 1.
        GameHarness.until(() -> GameScreen.screenId == 22 || GameScreen.screenId == 1, 10000);
        GameHarness.skipTrophies();
        assertEquals(1, GameScreen.screenId);
        assertEquals(6, GameScreen.puzzleState);
    }

    @Test
    public void cTheExpertBoardsCentreGivesItsTrophy() {
        // maxDifficulty 3 makes the menu offer four difficulties, 105 to 108, and UP then FIRE
        // picks difficulty 3.
        GameScreen.maxDifficulty = 3;
        GameHarness.choose(45);
        assertArrayEquals(new int[] {105, 106, 107, 108}, GameScreen.menuItems);
        GameHarness.pressAll(GameHarness.UP, GameHarness.FIRE);
        assertEquals(3, GameScreen.difficulty);
        GameHarness.settled();
        // Jumping straight to group 0, cell 0 means the first solve completes the board, with text
        // 68 and trophy bit 14.
        GameScreen.selectedGroup = 0;
        GameScreen.selectedCellIndex = 0;
        GameHarness.press(GameHarness.FIRE);
        startChosenCell();
        assertEquals(3, GameState.difficultySetting);
        solve();
        assertEquals(GameCanvas.getText(68), message());
        assertTrue((GameScreen.pendingRewards & 1 << 14) != 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until(() -> GameScreen.screenId == 22, 10000);
        GameHarness.skipTrophies();
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void dALeftBoardAndAQuitBoardPuzzleAreContinuedAndNoOpenNeighbourEndsTheBoard() {
        GameHarness.choose(45);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.settled();
        // Leaving a started board with SOFT_RIGHT goes back to screen 1. Choosing 45 again shows a
        // panel, where SOFT_LEFT continues the board on screen 17 with text 65.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScreen.screenId);
        GameHarness.choose(45);
        GameHarness.panelShown();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.until(() -> GameScreen.screenId == 17, 5000);
        GameHarness.panelShown();
        assertEquals(GameCanvas.getText(65), message());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.panelGone();
        cells = (byte[][]) GameHarness.field("GameScreen", "cellData");
        GameHarness.press(GameHarness.FIRE);
        startChosenCell();
        // The seed of the board puzzle is kept. After quitting, continuing has to reopen screen
        // 102 with the same seed.
        int seed = GameState.randomSeed;
        GameHarness.quitPuzzle();
        GameHarness.choose(45);
        GameHarness.panelShown();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.until(() -> GameScreen.screenId == 102, 10000);
        assertEquals(seed, GameState.randomSeed);
        GameHarness.settled();
        // Every cell in ring 2 set to 3 (solved) leaves no open neighbour, so the solve ends the
        // board with puzzleState 4 and text 63.
        Arrays.fill(cells[2], (byte) 3);
        solve();
        assertEquals(4, GameScreen.puzzleState);
        assertEquals(GameCanvas.getText(63), message());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until(() -> GameScreen.screenId == 1, 10000);
    }

    @Test
    public void eTheEndedBoardsRingsHoldEveryTypeAndNeighbourListsFollowTheLinksAndSkipSolvedCells()
            throws Exception {
        // For rings 1 to 3, the sorted counts of types 0 to 2 on the board left by test d: ring 1
        // holds 1, 1 and 2, and rings 2 and 3 hold 2, 3 and 3.
        int[][] counts = {{1, 1, 2}, {2, 3, 3}, {2, 3, 3}};
        for (int ring = 1; ring < 4; ring++) {
            int[] types = new int[3];
            for (byte type : cells[ring]) {
                types[type]++;
            }
            Arrays.sort(types);
            assertArrayEquals(counts[ring - 1], types);
        }
        // Zeroing every ring makes each cell unsolved, so no candidate is filtered out.
        for (byte[] ring : cells) {
            Arrays.fill(ring, (byte) 0);
        }
        // Each list is a group and a cell, followed by one group and cell pair per candidate, in
        // order. For example, ring 1 cell 3 gives (0, 0), (2, 6), (2, 7), (2, 0).
        int[][] expected = {{1, 3, 0, 0, 2, 6, 2, 7, 2, 0}, {2, 0, 1, 3, 1, 0, 2, 7, 2, 1, 3, 7, 3, 0},
                {2, 5, 1, 2, 2, 4, 2, 6, 3, 4, 3, 5}, {3, 7, 2, 7, 2, 0}};
        Method find = GameScreen.class.getDeclaredMethod("findCandidates");
        find.setAccessible(true);
        for (int[] list : expected) {
            GameScreen.selectedGroup = list[0];
            GameScreen.selectedCellIndex = list[1];
            find.invoke(null);
            int count = (Integer) GameHarness.field("GameScreen", "candidateCount");
            int[] found = new int[2 + 2 * count];
            found[0] = list[0];
            found[1] = list[1];
            for (int i = 0; i < count; i++) {
                found[2 + 2 * i] = GameScreen.candidates[i][0];
                found[3 + 2 * i] = GameScreen.candidates[i][1];
            }
            assertArrayEquals(list, found);
        }
        // The last list left ring 3, cell 7 selected with two candidates. Marking (2, 7) solved
        // with 4 brings the count down to 1.
        cells[2][7] = 4;
        find.invoke(null);
        assertEquals(1, GameHarness.field("GameScreen", "candidateCount"));
    }

    @Test
    public void fTheSpinSkipsSolvedCells() {
        GameHarness.choose(45);
        // Either screen 17 or screen 23 is accepted before FIRE.
        GameHarness.until(() -> GameScreen.screenId == 17 || GameScreen.screenId == 23, 5000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.settled();
        cells = (byte[][]) GameHarness.field("GameScreen", "cellData");
        for (int i = 0; i < 8; i++) {
            // Every ring 3 cell except cell 5 gets a solved value from 3 to 5, so for ten frames
            // the spin must stay on cell 5.
            cells[3][i] = (byte) (i == 5 ? cells[3][i] : 3 + i % 3);
        }
        for (int frame = 0; frame < 10; frame++) {
            GameHarness.frames(1);
            assertEquals(5, GameScreen.selectedCellIndex);
        }
    }
}
