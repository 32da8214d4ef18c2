/*
 * Holds the globals shared with GameCanvas and GameScreen, and runs the puzzle screen 102.
 * startGame restores a saved slot or builds a new puzzle through generate, which fills a grid by
 * seeded backtracking and then empties cells. Because the same settings and seed always give the
 * same puzzle, a save needs only the settings, the seed, the counters and the cell values and
 * notes. Each frame, updatePuzzle advances the clock, checks for a solution and applies keys;
 * completeLevel scores, records statistics and trophies, and starts a celebration. drawPuzzle fits
 * the grid to the screen.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game-wide state and the puzzle itself (screen 102): flags, the frame loop's fields, the back
 * buffer, keys, the random generator, music, and the puzzles of types 0 Sudoku, 1 Sudoku X and
 * 2 Latin square.
 */
public final class GameState {
    /** The trial check: nothing in the program sets it. */
    static boolean fullVersion = false;
    static boolean upsellEnabled = true;
    static boolean moreGamesEnabled = true;
    static boolean bonusModeEnabled = true;
    static boolean cheatsEnabled = false;
    static String moreGamesUrl = "http://www.publisher.example";
    static String moreGamesLabel;
    static String version = "1.0";
    /**
     * Cleared by destroyApp; ends the frame loop in GameCanvas.run.
     */
    static boolean running = true;
    /**
     * Start time of the current frame in ms, set by the loop before any update.
     */
    static long now;
    static int tick;
    static boolean ready;
    static int runState;
    static int inputState;
    static boolean gameActive;
    static boolean levelComplete;
    static int dirtyStart;
    static int dirtyEnd;
    /**
     * Screen-sized off-screen image made by initResources and copied to the display by drawScene.
     */
    static Image buffer;
    static Graphics bufferGraphics;
    static int bufferWidth;
    static int bufferHeight;
    static int bufferCenterX;
    static int bufferCenterY;
    static int centerX;
    static int centerY;
    /**
     * scrollPeriod is the overlay width set by loadResource; scrollOffset is the x position of the
     * first overlay tile.
     */
    static int scrollOffset;
    static int scrollPeriod;
    private static Image overlay;
    /**
     * State of random(); only the low 48 bits are kept.
     */
    private static long seed;
    private static Player musicPlayer;
    static int gameMode;
    static int puzzleType;
    static int sizeSetting;
    static int difficultySetting;
    /**
     * Seed of the current puzzle; in mode 5 it is the level number.
     */
    static int randomSeed;
    static boolean dailyBonus;
    static boolean solvedByCheat;
    /** Per slot: 0 difficulty, 1 size, 2 type, 3 errors, 4 reveals, 5 flags, 6 seed, 7 seconds. */
    static int[][] slotData = new int[6][8];
    /** Per cell and slot: value | notes << 4. */
    static short[][][] boardData = new short[10][10][6];
    /**
     * Player grid indexed [row][column]: 0 for empty, else 1..size.
     */
    static int[][] cellValues;
    /**
     * Pencil notes: bit n-1 set for digit n.
     */
    static int[][] cellNotes;
    static int[][] solution;
    /**
     * True for cells filled when the puzzle was built; updatePuzzle never writes to them.
     */
    static boolean[][] givens;
    /**
     * Grid side: 4, 6, 9 or 10.
     */
    static int size;
    /**
     * Box shape: 2x2 for size 4, 2x3 for sizes 6 and 10, 3x3 for size 9; Latin squares ignore
     * boxes.
     */
    private static int boxRows;
    private static int boxColumns;
    static int selectedRow = -1;
    static int selectedColumn = -1;
    static boolean pencilMode;
    /**
     * While set, drawPuzzle tints wrong cells; the next key clears it.
     */
    private static boolean showMistakes;
    static int errors;
    static int reveals;
    static int elapsedMinutes;
    static int elapsedSeconds;
    static int parMinutes;
    /**
     * Time of the last clock tick. It moves in 1000 ms steps, so fractions of a second carry over
     * between frames.
     */
    private static long timerMark;
    /**
     * Frames left of the solve celebration.
     */
    private static int celebrationTicks;
    static int accuracyPercent;
    static int timeScore;
    static int accuracyScore;
    static int totalScore;

    static boolean isKeyPressed(int key) {
        // Reads the frame snapshot, so the answer stays the same for the whole update.
        return (GameCanvas.framePressed & 1 << key) != 0;
    }

    static boolean isKeyRepeated(int key) {
        return (GameCanvas.frameRepeated & 1 << key) != 0;
    }

    static int pressedNumber() {
        return GameCanvas.frameDigit;
    }

    /** The back buffer, then the saved progress; the saving notice needs panel sprite 10. */
    static void initResources() {
        bufferWidth = GameCanvas.screenWidth;
        bufferHeight = GameCanvas.screenHeight;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        bufferCenterX = bufferWidth >> 1;
        bufferCenterY = bufferHeight >> 1;
        GameScreen.loadSprite(10);
        GameScreen.loadGame(-1);
    }

    static void drawScene(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static void drawCursor(Graphics graphics, int x, int y, int width, int height) {
        // Two nested one-pixel rectangles give a 2 px red frame inside width by height.
        graphics.setColor(0xff0000);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    static void loadResource(int id) {
        try {
            // On failure the overlay is null and drawBoardOverlay draws nothing.
            overlay = Image.createImage(GameCanvas.imageName(id));
            scrollPeriod = overlay.getWidth();
        } catch (Exception e) {
            overlay = null;
        }
    }

    /** Tiles the overlay strip across the board screen, just above the soft-key bar. */
    static void drawBoardOverlay(Graphics graphics) {
        if (overlay != null) {
            int y = GameCanvas.screenHeight - GameScreen.footerHeight - overlay.getHeight();
            // Starts at scrollOffset and steps by the image width. For example, offset -10 and
            // width 32 on a 128 px screen draws at -10, 22, 54, 86 and 118.
            for (int x = scrollOffset; x < GameCanvas.screenWidth; x += scrollPeriod) {
                graphics.drawImage(overlay, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    static void setSeed(int value) {
        // Same scrambling as java.util.Random.setSeed.
        seed = (value ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    }

    /** 0..bound-1 from a 48-bit linear congruential generator: the same on every phone. */
    static int random(int bound) {
        // Same update step as java.util.Random. The top 31 of the 48 bits give a non-negative
        // number, which is taken modulo bound; bound must be positive.
        seed = seed * 0x5DEECE66DL + 0xBL & ((1L << 48) - 1);
        return (int) ((seed >>> 17) % bound);
    }

    static void playMusic(int track) {
        // Any current track is closed first, so at most one player exists.
        stopMusic();
        if (GameScreen.soundOn && GameScreen.musicOn) {
            try {
                InputStream in = GameState.class.getResourceAsStream(
                        new StringBuffer().append("/m").append(track).append(".mid").toString());
                musicPlayer = Manager.createPlayer(in, "audio/midi");
                // Loops until stopMusic closes it. Any failure, including a missing file, leaves
                // no player and no music.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            } catch (Throwable t) {
                musicPlayer = null;
            }
        }
    }

    static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
            } catch (Throwable t) {
                // Already closed.
            }
            musicPlayer = null;
        }
    }

    /** Starts the loaded puzzle: the saved one of this mode, else a new one. */
    static void startGame() {
        // The current mode's saved game is resumed if there is one; mode 5 also needs bit 1 of its
        // slot flags.
        if (GameScreen.hasSavedGame() && (gameMode != 5 || (slotData[5][5] & 2) != 0)) {
            int slot = gameMode;
            difficultySetting = slotData[slot][0];
            sizeSetting = slotData[slot][1];
            puzzleType = slotData[slot][2];
            randomSeed = slotData[slot][6];
            // generate rebuilds the same givens and solution from the stored seed and settings.
            // The saved counters, clock and cells must be applied after it, because generate
            // resets them.
            generate();
            errors = slotData[slot][3];
            reveals = slotData[slot][4];
            elapsedMinutes = slotData[slot][7] / 60;
            elapsedSeconds = slotData[slot][7] % 60;
            for (int row = 0; row < size; row++) {
                for (int column = 0; column < size; column++) {
                    // Unpacks the value from the low 4 bits and the notes from the bits above.
                    cellValues[row][column] = boardData[row][column][slot] & 15;
                    cellNotes[row][column] = boardData[row][column][slot] >> 4;
                }
            }
        } else {
            if (gameMode == 5) {
                // Mode 5 walks through levels, and the next level number picks type, size and
                // difficulty in turn. For example, level 14 gives type 2, size 1 and difficulty 1.
                int level = GameScreen.prevLevel + 1;
                puzzleType = level % 3;
                sizeSetting = level / 3 % 3;
                difficultySetting = level / 9 % 4;
                randomSeed = level;
            }
            generate();
            // Counts a newly started puzzle of this type; a restored game is not counted again.
            GameScreen.statTable[puzzleType][0]++;
            solvedByCheat = false;
        }
        selectedRow = 0;
        selectedColumn = 0;
        pencilMode = false;
        showMistakes = false;
        gameActive = true;
        resumeGame();
    }

    /**
     * Builds the puzzle of puzzleType, sizeSetting, difficultySetting and randomSeed: a full grid,
     * then cells emptied in random order; types 0 and 1 keep an emptied cell only while the
     * solution stays unique.
     */
    static void generate() {
        // Size setting 0 gives 4, 1 gives 6, and 2 gives 9, or 10 for Latin squares.
        size = sizeSetting == 0 ? 4 : sizeSetting == 1 ? 6 : puzzleType == 2 ? 10 : 9;
        boxRows = size == 9 ? 3 : 2;
        boxColumns = size == 4 ? 2 : 3;
        // Seeding first makes the whole build repeatable: the same solution and the same emptied
        // cells every time.
        setSeed(randomSeed);
        solution = new int[size][size];
        // Starting from an empty grid with limit 1, the randomized search leaves one complete
        // solution in place.
        search(solution, 1, true);
        cellValues = new int[size][size];
        cellNotes = new int[size][size];
        givens = new boolean[size][size];
        int[] order = new int[size * size];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
            // Starts from the full solution; cells are then emptied in shuffled order.
            cellValues[i / size][i % size] = solution[i / size][i % size];
        }
        shuffle(order);
        // Number of cells to empty: 35% at difficulty 0 up to 65% at difficulty 3. For example,
        // 9x9 at difficulty 2 aims for 81*55/100 = 44.
        int target = size * size * (35 + 10 * difficultySetting) / 100;
        for (int i = 0, removed = 0; i < order.length && removed < target; i++) {
            int row = order[i] / size;
            int column = order[i] % size;
            cellValues[row][column] = 0;
            // For the Sudoku types, a removal that leaves anything other than exactly one solution
            // is undone, so the target can fall short. Latin squares skip this check, so every
            // removal stands.
            if (puzzleType != 2 && search(cellValues, 2, false) != 1) {
                cellValues[row][column] = solution[row][column];
            } else {
                removed++;
            }
        }
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                // The givens are whichever cells survived the removals.
                givens[row][column] = cellValues[row][column] != 0;
            }
        }
        // Par in minutes. For example, 9x9 at difficulty 1 gives 81*3/20 = 12, and 4x4 at
        // difficulty 0 gives 32/20 = 1.
        parMinutes = size * size * (difficultySetting + 2) / 20;
        if (parMinutes < 1) {
            parMinutes = 1;
        }
        errors = 0;
        reveals = 0;
        elapsedMinutes = 0;
        elapsedSeconds = 0;
    }

    /**
     * Counts the solutions of grid up to limit, trying the cell with the fewest choices first. With
     * shuffle the values are tried in random order and the first solution stays in the grid.
     */
    static int search(int[][] grid, int limit, boolean shuffle) {
        // Finds the empty cell with the fewest legal values; an empty cell with no legal value
        // means a dead end, and the search returns 0.
        int bestRow = -1;
        int bestColumn = -1;
        int bestMask = 0;
        int bestCount = size + 1;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                if (grid[row][column] == 0) {
                    int mask = 0;
                    int count = 0;
                    for (int value = 1; value <= size; value++) {
                        if (!breaksRule(grid, row, column, value)) {
                            mask |= 1 << value;
                            count++;
                        }
                    }
                    if (count == 0) {
                        return 0;
                    }
                    if (count < bestCount) {
                        bestCount = count;
                        bestMask = mask;
                        bestRow = row;
                        bestColumn = column;
                    }
                }
            }
        }
        // No empty cell is left: the grid is one complete solution.
        if (bestRow < 0) {
            return 1;
        }
        int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            values[i] = i + 1;
        }
        if (shuffle) {
            shuffle(values);
        }
        int found = 0;
        // Each value's subtree is asked only for the solutions still needed, so counting stops
        // once limit solutions are found.
        for (int i = 0; i < size; i++) {
            if ((bestMask & 1 << values[i]) != 0) {
                grid[bestRow][bestColumn] = values[i];
                found += search(grid, limit - found, shuffle);
                // When filling, the winning value stays in the grid, so the caller gets back the
                // completed solution.
                if (found >= limit && shuffle) {
                    return found;
                }
                // When counting, every trial value is undone, so the grid is unchanged on return.
                grid[bestRow][bestColumn] = 0;
                if (found >= limit) {
                    return found;
                }
            }
        }
        return found;
    }

    /** Fisher-Yates with random(), so the same seed gives the same order. */
    private static void shuffle(int[] values) {
        for (int i = values.length - 1; i > 0; i--) {
            int other = random(i + 1);
            int swap = values[i];
            values[i] = values[other];
            values[other] = swap;
        }
    }

    /** Whether value at (row, column) repeats one in its row, column, box or diagonal. */
    static boolean breaksRule(int[][] grid, int row, int column, int value) {
        // Checks the other cells of the row and column; the cell itself is skipped, so a placed
        // value does not clash with itself.
        for (int i = 0; i < size; i++) {
            if (i != column && grid[row][i] == value || i != row && grid[i][column] == value) {
                return true;
            }
            // In Sudoku X a cell on the main diagonal or the anti-diagonal also checks that line;
            // the centre cell of an odd-sized grid checks both.
            if (puzzleType == 1 && (row == column && i != row && grid[i][i] == value
                    || row + column == size - 1 && i != row && grid[i][size - 1 - i] == value)) {
                return true;
            }
        }
        if (puzzleType != 2) {
            // Rounds down to the box corner. For example, on 6x6 the cell at (4,5) is in the 2x3
            // box that starts at (4,3).
            int top = row - row % boxRows;
            int left = column - column % boxColumns;
            for (int r = top; r < top + boxRows; r++) {
                for (int c = left; c < left + boxColumns; c++) {
                    if ((r != row || c != column) && grid[r][c] == value) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean isSolved() {
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                // A full grid that breaks no rule counts as solved, even if it differs from the
                // stored solution.
                if (cellValues[row][column] == 0 || breaksRule(cellValues, row, column, cellValues[row][column])) {
                    return false;
                }
            }
        }
        return true;
    }

    static void resumeGame() {
        // Common return path from the menus: back to screen 102, with the clock mark reset so
        // paused time is not counted, stale keys dropped, and music track 1 + type playing.
        GameScreen.screenId = 102;
        GameScreen.menuItems = null;
        GameScreen.returnToGame = true;
        runState = 2;
        timerMark = now;
        GameCanvas.clearKeys();
        playMusic(1 + puzzleType);
    }

    /** The puzzle's frame on screen 102: time, solving, messages and keys. */
    static void updatePuzzle() {
        // The celebration advances even while a panel is open.
        if (celebrationTicks > 0) {
            GameScreen.updateParticles();
            celebrationTicks--;
            // When it ends, modes other than 5 open the result screen; mode 5 defers an action
            // only if rewards are pending.
            if (celebrationTicks == 0 && gameMode != 5) {
                GameScreen.openResultScreen();
                return;
            }
            if (celebrationTicks == 0 && GameScreen.pendingRewards != 0) {
                gameActive = false;
                GameScreen.setPendingAction(1, 46);
                return;
            }
        }
        if (GameScreen.phase != 0) {
            GameScreen.updateScroll();
            // While a panel is open the puzzle is frozen, and moving the mark keeps the panel's
            // time off the clock.
            timerMark = now;
            return;
        }
        if (!levelComplete) {
            // Adds one second per frame at most, so after a long stall the clock catches up over
            // several frames.
            if (now - timerMark >= 1000) {
                timerMark += 1000;
                // Also adds each played second to column 9 of this type's statistics.
                GameScreen.statTable[puzzleType][9]++;
                if (++elapsedSeconds == 60) {
                    elapsedSeconds = 0;
                    elapsedMinutes++;
                }
            }
            if (isSolved()) {
                completeLevel();
                return;
            }
            // Any key or digit hides the mistake marks set by checkErrors.
            if (GameCanvas.framePressed != 0 || pressedNumber() != -1) {
                showMistakes = false;
            }
        }
        // Key 3 (code -6) opens the pause menu, even after the puzzle is solved.
        if (isKeyPressed(3)) {
            GameScreen.returnToGame = true;
            GameScreen.openPauseMenu(8);
            return;
        }
        if (levelComplete) {
            return;
        }
        // Key 4 (code -7) shows help text.
        if (isKeyPressed(4)) {
            GameScreen.showHelpText(6);
            return;
        }
        // Only one action runs per frame, in this order. Cursor moves use the repeat set, so a
        // held key keeps moving, and they wrap around: up from row 0 on 9x9 gives (0+8)%9 = 8.
        if (isKeyRepeated(1)) {
            selectedRow = (selectedRow + size - 1) % size;
        } else if (isKeyRepeated(6)) {
            selectedRow = (selectedRow + 1) % size;
        } else if (isKeyRepeated(2)) {
            selectedColumn = (selectedColumn + size - 1) % size;
        } else if (isKeyRepeated(5)) {
            selectedColumn = (selectedColumn + 1) % size;
        } else if (isKeyPressed(7)) {
            pencilMode = !pencilMode;
        } else if (!givens[selectedRow][selectedColumn]) {
            int digit = pressedNumber();
            // Pound clears both the value and the notes.
            if (isKeyPressed(9)) {
                cellValues[selectedRow][selectedColumn] = 0;
                cellNotes[selectedRow][selectedColumn] = 0;
            } else if (digit == 0 && size < 10) {
                cellValues[selectedRow][selectedColumn] = 0;
            } else if (digit >= 0) {
                if (digit == 0) {
                    digit = 10;
                }
                // Digits larger than the grid size are ignored, for example 7 on a 6x6 grid.
                if (digit > size) {
                    return;
                }
                if (pencilMode) {
                    // Flips the note bit for the digit: 3 flips bit 2.
                    cellNotes[selectedRow][selectedColumn] ^= 1 << digit - 1;
                } else {
                    writeValue(selectedRow, selectedColumn, digit);
                }
            }
        }
    }

    /**
     * Writing a value clears the cell's notes. An error is counted only when the value clashes
     * with values now on the grid, not when it differs from the solution.
     */
    private static void writeValue(int row, int column, int value) {
        cellValues[row][column] = value;
        cellNotes[row][column] = 0;
        if (breaksRule(cellValues, row, column, value)) {
            errors++;
        }
    }

    /** Scores, statistics and trophies of a solved puzzle, then the celebration. */
    private static void completeLevel() {
        // Set first, so later frames stop the clock and ignore input during the celebration.
        levelComplete = true;
        // Open cells are those the player had to fill; accuracy is divided by this count.
        int open = 0;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                if (!givens[row][column]) {
                    open++;
                }
            }
        }
        int seconds = elapsedMinutes * 60 + elapsedSeconds;
        score(seconds, open);
        int[] stats = GameScreen.statTable[puzzleType];
        stats[1] += accuracyPercent;
        // Column 2 holds the best time, and 0 there means no time yet.
        if (stats[2] == 0 || seconds < stats[2]) {
            stats[2] = seconds;
        }
        stats[3] = seconds;
        stats[4]++;
        stats[5] += seconds;
        // Column 8 is the mean time: column 5 divided by column 4, which was just incremented and
        // so is never zero.
        stats[8] = stats[5] / stats[4];
        GameScreen.unlockTrophy(1 + puzzleType);
        if (sizeSetting == 2) {
            GameScreen.unlockTrophy(4);
        }
        if (difficultySetting == 3) {
            GameScreen.unlockTrophy(5);
        }
        if (accuracyPercent == 100) {
            GameScreen.unlockTrophy(6);
        }
        // Needs under half of par: par 12 minutes means under 360 seconds.
        if (seconds * 2 < parMinutes * 60) {
            GameScreen.unlockTrophy(7);
        }
        if (gameMode == 3) {
            GameScreen.unlockTrophy(8);
            GameScreen.recordDayResult(totalScore);
        } else if (gameMode == 4) {
            GameScreen.cellSolved = true;
            GameScreen.setCellValue((byte) (3 + puzzleType));
            GameScreen.stars += elapsedMinutes;
        } else if (gameMode == 5) {
            GameScreen.unlockTrophy(14);
            GameScreen.prevLevel = randomSeed;
        }
        // Needs all of bits 0-14 set across achievementBits and pendingRewards together.
        if (((GameScreen.achievementBits | GameScreen.pendingRewards) & 0x7fff) == 0x7fff) {
            GameScreen.unlockTrophy(16);
        }
        // The finished puzzle's slot is cleared before progress is saved.
        GameScreen.clearSavedGame();
        GameScreen.saveGame(-1);
        GameScreen.focusX = GameCanvas.screenWidth << 9;
        GameScreen.focusY = GameCanvas.screenHeight << 9;
        GameScreen.resetParticles();
        GameScreen.burstParticles();
        // 33 frames is about two seconds at 60 ms per frame.
        celebrationTicks = 33;
        if (gameMode == 5) {
            GameScreen.showMessage(GameCanvas.getText(2));
        }
    }

    /** Accuracy from errors and reveals per open cell, time against par, and their total. */
    static void score(int seconds, int open) {
        // For example, 3 errors and 1 reveal over 40 open cells give 100 - 400/40 = 90; a result
        // below 0 is held at 0.
        accuracyPercent = 100 - 100 * (errors + reveals) / (open > 0 ? open : 1);
        if (accuracyPercent < 0) {
            accuracyPercent = 0;
        }
        // 2000 at zero seconds, 1000 at par, 0 at twice par or slower. For example, par 12 with
        // 540 seconds gives 2000 - 540000/720 = 1250.
        timeScore = 2000 - 1000 * seconds / (60 * parMinutes);
        if (timeScore < 0) {
            timeScore = 0;
        }
        // Up to 2000 for full accuracy; with the mode 3 daily bonus the highest total is 5000.
        accuracyScore = 20 * accuracyPercent;
        totalScore = timeScore + accuracyScore + (gameMode == 3 && dailyBonus ? 1000 : 0);
    }

    static void revealCell() {
        // Counts against accuracy, copies the solution into the cursor cell and clears its notes,
        // then returns to play.
        reveals++;
        cellValues[selectedRow][selectedColumn] = solution[selectedRow][selectedColumn];
        cellNotes[selectedRow][selectedColumn] = 0;
        resumeGame();
    }

    /** Marks every filled cell that differs from the solution until the next key. */
    static void checkErrors() {
        // Returns to play first. It then counts filled cells that differ from the solution, which
        // is unlike the rule check in writeValue.
        resumeGame();
        int count = 0;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                if (cellValues[row][column] != 0 && cellValues[row][column] != solution[row][column]) {
                    count++;
                }
            }
        }
        showMistakes = true;
        // Text 0 followed by the count.
        GameScreen.showMessage(new StringBuffer().append(GameCanvas.getText(0)).append(count).toString());
    }

    static void restartLevel() {
        // Keeps the same puzzle and its givens, empties the player's cells and all notes, and
        // resets the counters and the clock.
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                if (!givens[row][column]) {
                    cellValues[row][column] = 0;
                }
                cellNotes[row][column] = 0;
            }
        }
        errors = 0;
        reveals = 0;
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        levelComplete = false;
    }

    /** Writes value at (row, column), or with all every open cell from the solution. */
    static void solve(int row, int column, int value, boolean all) {
        // The single-cell form writes the value with no rule check, no note change and no error
        // count.
        if (!all) {
            cellValues[row][column] = value;
            return;
        }
        // The all form copies the whole solution, givens included. Notes stay, but drawPuzzle
        // shows notes only in empty cells.
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                cellValues[r][c] = solution[r][c];
            }
        }
    }

    /** Stores the puzzle in slot gameMode and saves it. */
    static void saveCurrentGame() {
        int slot = gameMode;
        slotData[slot][0] = difficultySetting;
        slotData[slot][1] = sizeSetting;
        slotData[slot][2] = puzzleType;
        slotData[slot][3] = errors;
        slotData[slot][4] = reveals;
        // Keeps the low four flag bits and stores the type above them.
        slotData[slot][5] = slotData[slot][5] & 15 | puzzleType << 4;
        slotData[slot][6] = randomSeed;
        slotData[slot][7] = elapsedMinutes * 60 + elapsedSeconds;
        // Writes the whole 10x10 area, so cells outside a smaller grid are stored as 0.
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 10; column++) {
                boardData[row][column][slot] = (short) (row < size && column < size
                        ? cellValues[row][column] | cellNotes[row][column] << 4 : 0);
            }
        }
        // Marks this mode as having a saved game before writing it.
        GameScreen.savedGames |= 1 << gameMode;
        GameScreen.saveGame(slot);
    }

    static void exitToMenu() {
        // Modes 3, 4 and 5 return to their own screens; the others go through a deferred action.
        switch (gameMode) {
            case 3:
                GameScreen.openCalendar();
                break;
            case 4:
                GameScreen.openBoard(false);
                break;
            case 5:
                GameScreen.openCustomMenu();
                break;
            default:
                GameScreen.setPendingAction(16, 0);
                break;
        }
    }

    /** The grid with its box lines, values, notes and cursor, the type, the time and the keys. */
    static void drawPuzzle(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        GameScreen.clipScreen(graphics);
        // The grid sits below the title line and above the footer.
        int top = GameScreen.marginY + GameScreen.lineHeight + 4;
        int space = GameCanvas.screenHeight - GameScreen.footerHeight - top;
        // The cell side is the smaller of the width fit, with 4 px spare on each side, and the
        // height fit. For example, 176x208 with top 24 and footer 20 gives space 164, 168/9 = 18
        // and 164/9 = 18, so 18.
        int cell = (GameCanvas.screenWidth - 8) / size;
        if (space / size < cell) {
            cell = space / size;
        }
        // Centres the grid both ways; the shift applies after the subtraction.
        int left = GameCanvas.screenWidth - cell * size >> 1;
        top += space - cell * size >> 1;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                cell < 20 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        graphics.setFont(font);
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                int x = left + column * cell;
                int y = top + row * cell;
                int value = cellValues[row][column];
                // Colour order: mistake marks from checkErrors first, then the Sudoku X diagonals,
                // else white.
                if (showMistakes && value != 0 && value != solution[row][column]) {
                    graphics.setColor(0xff9090);
                } else if (puzzleType == 1 && (row == column || row + column == size - 1)) {
                    graphics.setColor(0xdde8ff);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.fillRect(x, y, cell, cell);
                if (value != 0) {
                    // Givens are black and player entries blue.
                    graphics.setColor(givens[row][column] ? 0x000000 : 0x1040c0);
                    String text = String.valueOf(value);
                    graphics.drawString(text, x + (cell - font.stringWidth(text) >> 1) + 1,
                            y + (cell - font.getHeight() >> 1) + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0x808080);
                    // Notes are 2x2 dots: note n sits at column n % columns and row n / columns,
                    // spaced a third or a quarter of the cell apart.
                    int columns = size > 4 ? 3 : 2;
                    int step = (cell - 2) / (size > 6 ? 4 : 3);
                    for (int note = 0; note < size; note++) {
                        if ((cellNotes[row][column] & 1 << note) != 0) {
                            graphics.fillRect(x + 2 + note % columns * step, y + 2 + note / columns * step, 2, 2);
                        }
                    }
                }
            }
        }
        graphics.setColor(0x404040);
        for (int i = 0; i <= size; i++) {
            int width = i % boxColumns == 0 && puzzleType != 2 || i == 0 || i == size ? 2 : 1;
            int height = i % boxRows == 0 && puzzleType != 2 || i == 0 || i == size ? 2 : 1;
            graphics.fillRect(left + i * cell - (width >> 1), top, width, cell * size);
            graphics.fillRect(left, top + i * cell - (height >> 1), cell * size, height);
        }
        // The cursor box is one pixel larger than the cell, so it also covers the grid line on its
        // far edges.
        drawCursor(graphics, left + selectedColumn * cell, top + selectedRow * cell, cell + 1, cell + 1);
        String title = GameCanvas.getText(51 + puzzleType).toLowerCase();
        if (pencilMode) {
            title = new StringBuffer().append(title).append(" - ").append(GameCanvas.getText(1)).toString();
        }
        GameScreen.drawText(graphics, title, GameScreen.marginX, GameScreen.marginY, 0, 0);
        // Time as minutes:seconds with the seconds padded to two digits, for example 3:07.
        GameScreen.drawText(graphics, new StringBuffer().append(elapsedMinutes).append(elapsedSeconds < 10 ? ":0" : ":")
                .append(elapsedSeconds).toString(), GameCanvas.screenWidth - GameScreen.marginX, GameScreen.marginY, 8,
                0);
        GameScreen.drawText(graphics, GameCanvas.getText(22).toLowerCase(), GameScreen.marginX, GameScreen.textY, 0,
                0);
        GameScreen.drawText(graphics, GameCanvas.getText(3).toLowerCase(), GameCanvas.screenWidth - GameScreen.marginX,
                GameScreen.textY, 8, 0);
        // Particles and any open panel draw last, over the grid.
        if (celebrationTicks > 0) {
            GameScreen.drawParticles(graphics);
        }
        if (GameScreen.phase != 0) {
            GameScreen.drawScrollPanel(graphics);
        }
    }
}
