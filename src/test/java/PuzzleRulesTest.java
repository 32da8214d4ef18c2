/*
 * Calls the puzzle logic in GameState directly, with no emulator and no keys. make sets type, size
 * setting, difficulty and seed, then calls generate. The tests check generated grids and their
 * givens against the solution, the seed's effect, the solved check per type, score values at their
 * limits, and saving and restoring a game slot. Every test sets the static fields it relies on,
 * because they carry over between tests in the same run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The puzzle's rules, run without the phone: generation, solving, scores and the saved slot. */
public class PuzzleRulesTest {
    private static void make(int type, int sizeSetting, int difficulty, int seed) {
        GameState.puzzleType = type;
        GameState.sizeSetting = sizeSetting;
        GameState.difficultySetting = difficulty;
        GameState.randomSeed = seed;
        GameState.generate();
    }

    private static int[][] copy(int[][] grid) {
        // A row-by-row clone, so later edits to the game's grid cannot change this snapshot.
        int[][] result = new int[grid.length][];
        for (int i = 0; i < grid.length; i++) {
            result[i] = grid[i].clone();
        }
        return result;
    }

    @Test
    public void eachTypeAndSizeGivesAFullValidGridWithItsGivensAndTypesZeroAndOneAUniqueSolution() {
        // Sizes by type and size setting; only type 2 reaches 10.
        int[][] sizes = {{4, 6, 9}, {4, 6, 9}, {4, 6, 10}};
        for (int type = 0; type < 3; type++) {
            for (int sizeSetting = 0; sizeSetting < 3; sizeSetting++) {
                make(type, sizeSetting, 3, 17 + type);
                int size = sizes[type][sizeSetting];
                assertEquals(size, GameState.size);
                int[][] puzzle = copy(GameState.cellValues);
                // The solution itself, put in place of the board, must pass isSolved.
                GameState.cellValues = copy(GameState.solution);
                assertTrue(GameState.isSolved());
                int open = 0;
                for (int row = 0; row < size; row++) {
                    for (int column = 0; column < size; column++) {
                        if (puzzle[row][column] == 0) {
                            open++;
                        } else {
                            assertEquals(GameState.solution[row][column], puzzle[row][column]);
                        }
                        assertEquals(puzzle[row][column] != 0, GameState.givens[row][column]);
                    }
                }
                // At most 65 percent of cells are open, in integer division: 81 * 65 / 100 = 52.
                // Type 2 must open exactly that many, 65 on its 10 by 10 board.
                assertTrue(open > 0 && open <= size * size * 65 / 100);
                if (type == 2) {
                    assertEquals(size * size * 65 / 100, open);
                } else {
                    // Types 0 and 1 must report exactly one solution when search is given the
                    // limit 2.
                    assertEquals(1, GameState.search(puzzle, 2, false));
                }
            }
        }
    }

    @Test
    public void theSameSeedGivesTheSamePuzzleAndAnotherSeedAnother() {
        make(1, 2, 1, 42);
        int[][] first = copy(GameState.cellValues);
        make(1, 2, 1, 42);
        assertArrayEquals(first, GameState.cellValues);
        make(1, 2, 1, 43);
        assertFalse(java.util.Arrays.deepEquals(first, GameState.cellValues));
        // Par on a 9 by 9 board is 81 * 3 / 20 = 12 minutes after integer division.
        assertEquals(9 * 9 * 3 / 20, GameState.parMinutes);
    }

    @Test
    public void boxesCountExceptInTheLatinSquareAndDiagonalsOnlyInSudokuX() {
        int[][] latinNotSudoku = {{1, 2, 3, 4}, {2, 3, 4, 1}, {3, 4, 1, 2}, {4, 1, 2, 3}};
        int[][] sudokuNotX = {{1, 2, 3, 4}, {3, 4, 1, 2}, {2, 1, 4, 3}, {4, 3, 2, 1}};
        int[][] sudokuX = {{1, 2, 3, 4}, {3, 4, 1, 2}, {4, 3, 2, 1}, {2, 1, 4, 3}};
        // expected[grid][type]: the Latin square passes only type 2, the sudoku without diagonals
        // passes types 0 and 2, and the X sudoku passes all three.
        boolean[][] expected = {{false, false, true}, {true, false, true}, {true, true, true}};
        int[][][] grids = {latinNotSudoku, sudokuNotX, sudokuX};
        for (int type = 0; type < 3; type++) {
            make(type, 0, 0, 1);
            for (int grid = 0; grid < 3; grid++) {
                GameState.cellValues = grids[grid];
                assertEquals("type " + type + " grid " + grid, expected[grid][type], GameState.isSolved());
            }
        }
        GameState.cellValues = copy(sudokuX);
        // A single empty cell must make an otherwise solved grid fail.
        GameState.cellValues[3][3] = 0;
        assertFalse(GameState.isSolved());
    }

    @Test
    public void scoresAtTheirEdges() {
        GameState.parMinutes = 2;
        GameState.gameMode = 0;
        GameState.dailyBonus = true;
        GameState.errors = 0;
        GameState.reveals = 0;
        // With par 2 minutes, 0 s gives 2000, 120 s gives 1000, and 240 s (twice par) or more
        // gives 0. A perfect run totals 4000, 2000 of it for time.
        GameState.score(0, 40);
        assertEquals(2000, GameState.timeScore);
        assertEquals(100, GameState.accuracyPercent);
        assertEquals(4000, GameState.totalScore);
        GameState.score(120, 40);
        assertEquals(1000, GameState.timeScore);
        GameState.score(240, 40);
        assertEquals(0, GameState.timeScore);
        GameState.score(300, 40);
        assertEquals(0, GameState.timeScore);
        // 30 errors and 20 reveals must hold accuracy and its score at 0 rather than below.
        GameState.errors = 30;
        GameState.reveals = 20;
        GameState.score(120, 40);
        assertEquals(0, GameState.accuracyPercent);
        assertEquals(0, GameState.accuracyScore);
        GameState.errors = 1;
        GameState.reveals = 1;
        GameState.gameMode = 3;
        GameState.score(120, 40);
        assertEquals(95, GameState.accuracyPercent);
        // The total is read as 1000 for time, 1900 for 95 percent accuracy and 1000 more, which
        // appears once gameMode is 3.
        assertEquals(1000 + 1900 + 1000, GameState.totalScore);
    }

    @Test
    public void aSavedSlotIsRebuiltToTheSameBoard() {
        GameState.gameMode = 1;
        make(1, 1, 2, 99);
        // Copied so the edits below touch a separate array.
        GameState.cellValues = copy(GameState.cellValues);
        int row = 0;
        int column = 0;
        // The first open cell in row 0 gets a value; cell (1, 1) gets notes as bits 2 and 5.
        while (GameState.givens[row][column]) {
            column++;
        }
        GameState.cellValues[row][column] = 5;
        GameState.cellNotes[1][1] = 1 << 2 | 1 << 5;
        GameState.errors = 3;
        GameState.reveals = 1;
        GameState.elapsedMinutes = 4;
        GameState.elapsedSeconds = 7;
        int[][] values = copy(GameState.cellValues);
        int[][] notes = copy(GameState.cellNotes);
        GameState.saveCurrentGame();
        // In gameMode 1 the save must show 2 in savedGames.
        assertEquals(2, GameScreen.savedGames);
        // A different puzzle is made first, so startGame must rebuild type, size, board, notes,
        // counters and time from the slot alone.
        make(0, 2, 0, 1);
        GameState.startGame();
        assertEquals(1, GameState.puzzleType);
        assertEquals(6, GameState.size);
        assertArrayEquals(values, GameState.cellValues);
        assertArrayEquals(notes, GameState.cellNotes);
        assertEquals(3, GameState.errors);
        assertEquals(1, GameState.reveals);
        assertEquals(4, GameState.elapsedMinutes);
        assertEquals(7, GameState.elapsedSeconds);
        // Bits 4 and 5 of slot 1's byte 5 must hold 1.
        assertEquals(1, GameState.slotData[1][5] >> 4 & 3);
    }

    @Test
    public void aBonusLevelSetsTypeSizeDifficultyAndSeed() {
        for (int type = 0; type < 3; type++) {
            // Fresh statistics and no saved games, so only prevLevel decides what startGame
            // builds.
            GameScreen.statTable[type] = new int[10];
        }
        GameState.gameMode = 5;
        GameScreen.savedGames = 0;
        // Each row is seed, type, size setting and difficulty. startGame is given prevLevel one
        // below the seed: prevLevel 3 must give seed 4, type 1, size 1, difficulty 0.
        int[][] levels = {{0, 0, 0, 0}, {4, 1, 1, 0}, {13, 1, 1, 1}, {35, 2, 2, 3}};
        for (int[] level : levels) {
            GameScreen.prevLevel = level[0] - 1;
            GameState.startGame();
            assertArrayEquals(level, new int[] {GameState.randomSeed, GameState.puzzleType, GameState.sizeSetting,
                    GameState.difficultySetting});
        }
    }
}
