/*
 * Runs the game's menus, text panels, calendar, trophy grid, loading sequence and ring board from
 * static state. Each tick, update() dispatches input handling on screenId, and paint() draws the
 * matching screen into the buffer and onto the display. changeScreen() resets the shared cursor,
 * redraw flags and soft-key labels, and the opener that calls it then fills menuItems. A text
 * panel slides in over the current screen while phase is 1 and out while it is 2;
 * onQuestionAnswered routes each answer by textId. Progress lives in dayStatus, statTable,
 * cellData and flag fields, which saveGame writes to numbered records only after a notice panel
 * has slid in, and which loadGame reads back.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * Set once the boot or loading background has been painted. changeScreen clears it so that
     * background is painted once per screen, and handleLoading waits for it before loading
     * anything.
     */
    private static boolean splashShown;
    /**
     * Guards the one-time background paint into the off-screen buffer. changeScreen clears it so
     * each new screen repaints the background once.
     */
    private static boolean backgroundDrawn;
    /**
     * Width last passed to wrapText; drawTextPage reuses it so lines are drawn at the width they
     * were counted at.
     */
    private static int textWrapWidth;
    /**
     * Counts the font entries already handled in introQueue; each one loads font 1 + this value,
     * so three entries load fonts 1, 2 and 3.
     */
    private static int fontLoadIndex;
    /**
     * Three rows of ten int columns, allocated in init. The stats screen reads column 0 as played
     * and 4 as completed, column 1 as a percent total divided by column 4, and columns 2, 3, 8 and
     * 9 as seconds. saveGame keeps only 3 bytes per value, so bits above 0xFFFFFF are lost on a
     * save.
     */
    static int[][] statTable = new int[3][];
    /**
     * 0 means no save is pending; saveGame sets 1 and returns without writing. updateTransition
     * then opens notice 124 and sets 2, and it performs the real write once the panel has fully
     * slid in.
     */
    static int pendingState;
    /**
     * Slot handed to the deferred saveGame call; -1 writes only the shared records.
     */
    static int pendingSaveSlot;
    static int logoSpriteId;
    /**
     * When set, the scroll-up arrow and the menu up/down arrows are hidden, page keys are ignored,
     * and openBoard drops the left soft-key label.
     */
    static boolean frozen = false;
    /**
     * Layout spacing; layout() shrinks these four values on screens shorter than 140 pixels.
     */
    public static int marginX = 4;
    public static int marginY = 4;
    public static int lineThickness = 3;
    public static int logoMargin = 4;
    /**
     * Latches a held digit key so it counts once toward the secret sequence on the about screen
     * until the key is released.
     */
    private static boolean keyLatched;
    /**
     * Position reached in the digit sequence checked by handleAbout; reset on a wrong digit, on
     * completion and by openAbout.
     */
    private static int codeIndex = 0;
    /**
     * Indexed as palette[difficulty], palette[difficulty + 4] and palette[difficulty + 8], so it
     * holds three groups of four colours, one colour per difficulty level.
     */
    private static final int[] palette = {11917663, 9100090, 12627017, 13954030, 13691518, 16765775, 15246694,
            9693181, 7895921, 7567723, 6654596, 3619900};
    private static int boardSpriteId;
    private static int cellSpriteId;
    private static int headerSpriteId;
    private static int footerSpriteId;
    /**
     * Twelve particles of six ints each, allocated in init. Entries 0 and 1 are position and 2 and
     * 3 velocity, all in 1/1024 pixel. Entry 4 is a rotation from 0 to 8191 whose top bits pick
     * the frame, with -1 marking a free slot. Entry 5 is filled at spawn.
     */
    private static int[][] particles = new int[12][];
    /**
     * Spawn origin for particles in 1/1024 pixel; drawTrophies sets it above the celebrated trophy
     * tile.
     */
    static int focusX;
    static int focusY;
    /**
     * Number of particles still allowed to spawn; handleTrophies refills it to 100 each tick while
     * celebrating, and burstParticles sets it to the pool size.
     */
    static int spawnBudget;
    /**
     * Ticks left before the next unforced spawn; spawnParticle sets it to 4, and updateParticles
     * counts it down.
     */
    static int spawnCooldown;
    /**
     * Left edge of the scrolling trophy description. It moves 3 pixels left per frame and restarts
     * at the right screen edge whenever the trophy cursor moves.
     */
    private static int marqueeX;
    /**
     * Saved as one byte in record 0; the about-screen digit sequence sets it to 31.
     */
    static byte progress;
    /**
     * Bit t-1 set means trophy t is unlocked; saved as two bytes, so only trophies 1 to 16
     * persist.
     */
    static int achievementBits;
    /**
     * 0 browses the trophy grid; any other value shows the celebration of a newly unlocked trophy,
     * with particles.
     */
    static int subMode;
    /**
     * Where setPendingAction goes after any queued trophy screens: 1 rebuilds the main menu on
     * pendingArg, 16 opens the mode menu, and anything else exits through GameState.exitToMenu.
     */
    static int pendingAction;
    static int pendingArg;
    /**
     * Bit t-1 marks trophy t as earned but not yet shown; setPendingAction shows them lowest bit
     * first, one per call.
     */
    static int pendingRewards;
    /**
     * After updateDate, the zero-based day of the current month, so the first day of a month is 0.
     */
    static int today;
    static int currentMonth;
    static int currentYear;
    /**
     * Weekday column (0 to 6) of day 0 of the current month, counted so that the epoch day maps to
     * column 3.
     */
    static int currentWeekday;
    /**
     * Consecutive-day counter from loadGame's streak rule; the continuing case stops counting at
     * 4.
     */
    static int playStreak;
    /**
     * (month + 10) % 12 / 4 gives 0 for months 2 to 5, 1 for months 6 to 9, and 2 for months 10,
     * 11, 0 and 1. It offsets the header/footer sprite ids and the loading queue entries 4 and 21.
     */
    static int seasonIndex;
    /**
     * Zero-based day under the calendar cursor, computed as cursorRow * 7 + cursorCol -
     * viewFirstWeekday. It goes negative or past the month end on blank cells.
     */
    static int selectedDay;
    static int viewMonth;
    static int viewYear;
    static int viewFirstWeekday;
    /**
     * Index of the calendar's bottom row; in daily mode that row holds only three day cells
     * followed by the month-total cell.
     */
    static int lastCalendarRow;
    /**
     * Day, month and year-offset of the daily puzzle last started. recordDayResult uses them to
     * find the dayStatus entry to fill, even after the month has rolled over.
     */
    static int pickDay;
    static int pickMonth;
    static int pickYear;
    /**
     * Per-day challenge built by buildCalendar: value >> 12 is the puzzle type and the low 12 bits
     * are its random seed.
     */
    static int[] dayChallenges = new int[31];
    // 17185 marks a day without a result, 17186 a day whose puzzle was started
    static int[] dayStatus = new int[62];
    /**
     * Sum of the scored days of whichever half recalcScore last summed, drawn in the calendar's
     * total cell.
     */
    static int monthTotal = 0;
    static int cursorCol;
    static int cursorRow;
    /**
     * Top, left and cell size of whichever grid (calendar or trophies) was drawn last.
     */
    static int gridTop;
    static int gridLeft;
    static int gridCellSize;
    static int prevLevel;
    static int maxLevel;
    /**
     * Top of the result panel; 0 means not yet measured, and drawStatusPanel's first pass computes
     * it without drawing.
     */
    static int statusY;
    /**
     * 0 to 2 show one mode's stats; 3 aggregates all three modes, labelled with text 117.
     */
    private static int statsMode = 0;
    /**
     * Non-leap month lengths; callers add one day to month 1 whenever the year is divisible by 4.
     */
    static final int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Vertical offset of the about text. It is positive and centres the text when it fits, and it
     * counts negative as the text scrolls up.
     */
    private static int creditsOffset;
    /**
     * 0 means no text panel; 1 means a panel is sliding in or shown and takes the input; 2 means
     * it is sliding out, and updateScroll returns it to 0.
     */
    public static int phase;
    /**
     * Text id of the current panel; onQuestionAnswered switches on it, and showMessage sets -1 so
     * no question case matches.
     */
    private static int textId;
    private static int textStyle;
    /**
     * True while the panel is a yes/no question, so confirm and back are routed to
     * onQuestionAnswered.
     */
    private static boolean awaitingInput;
    static int panelWidth;
    /**
     * Horizontal slide of the text panel in 1/1024 pixel: 0 is fully shown and about panelWidth <<
     * 10 is fully off to the left.
     */
    static int scrollPos;
    /**
     * Soft-key labels shown while a panel is up; drawOverlayText prefers them over leftTextId and
     * rightTextId when phase is 1.
     */
    static int promptLeftId;
    static int promptRightId;
    /**
     * scrollIndex is the panel's pixel scroll into its text; scrollLimit is the target that
     * updateScroll eases scrollIndex toward.
     */
    static int scrollIndex;
    static int scrollLimit;
    private static int textWidth;
    public static boolean settingFlag = false;
    /**
     * Link to open after the run loop stops; set together with GameState.running = false.
     */
    static String requestedUrl;
    /**
     * Height left for menu rows after the footer and logo; layout(false) computes it.
     */
    private static int menuAreaHeight;
    private static int logoHeight;
    private static int listAreaHeight;
    /**
     * Menu rows that fit on screen, from 0 to 4.
     */
    private static int visibleRows;
    private static int scrollbarX;
    private static int scrollbarMargin;
    /**
     * Lines of wrapped text per page on the scrolling text screens; handlePageKeys steps pageIndex
     * by this amount.
     */
    private static int pageRows;
    static int footerHeight;
    static int messageWidth;
    /**
     * Stamped by changeScreen and selectCell; the splash, loading, about and board code time their
     * delays from it.
     */
    static long lastInputTime;
    /**
     * Time at which the about text finished scrolling; the screen returns to the menu 4 seconds
     * after it.
     */
    static long holdStartTime;
    /**
     * Pixels the about text has scrolled. It starts at minus one font height and grows by one per
     * tick once 2 seconds have passed.
     */
    private static int idleTicks;
    /**
     * Bit n is set while game mode n has a saved game; hasSavedGame and clearSavedGame test and
     * clear the bit for GameState.gameMode.
     */
    static int savedGames;
    static boolean soundOn;
    static boolean advancedOn;
    static boolean musicOn;
    static int storyId;
    /**
     * Settings as they were when the sound menu opened; leaving the menu saves only if one of them
     * changed.
     */
    static boolean prevSoundOn;
    static boolean prevAdvancedOn;
    static boolean prevMusicOn;
    public static int settingValue = -1;
    /**
     * Next entry of the active loading queue; runQueue and handleLoading load one entry per tick
     * and advance it.
     */
    public static short queuePos;
    /**
     * Arrow highlight countdowns: set to 5 on a key press and decremented once per update.
     */
    private static int upHighlight;
    private static int downHighlight;
    private static int leftHighlight;
    private static int rightHighlight;
    /**
     * One byte array per ring, sized to that ring's point count: 1, 4, 8 and 8. A value below 3 is
     * an open cell and its puzzle type; 3 or more marks a cell that cannot be entered.
     */
    private static byte[][] cellData;
    /**
     * Board rings of x,y pairs: ring 0 is the centre point, ring 1 has 4 points, and rings 2 and 3
     * have 8 each. x is added to the centre x; y is shifted so the centre point's y lands on the
     * centre y.
     */
    static int[][] ringPoints = {{-1, 162}, {24, 136, 24, 189, -24, 189, -24, 136},
            {-1, 88, 48, 111, 66, 162, 48, 214, -1, 235, -48, 214, -66, 162, -48, 111},
            {47, 60, 100, 111, 100, 214, 47, 265, -48, 265, -100, 211, -100, 111, -48, 60}};
    /**
     * Set after openBoard scales ringPoints in place, so the scaling runs at most once.
     */
    static boolean boardScaled = false;
    /**
     * Sprite cache indexed by resource id; entries are nulled to free memory and refilled through
     * loadSprite.
     */
    public static Sprite[] sprites = new Sprite[86];
    /**
     * Resources loaded by runQueue before GameState.startGame, one per tick.
     */
    private static final short[] startQueue = {3, 20};
    /**
     * Boot loading order. Entry 82 means load the next font, and entries 4 and 21 are shifted by
     * seasonIndex to pick the seasonal art.
     */
    private static final short[] introQueue = {25, 10, 33, 34, 4, 21, 8, 82, 82, 82, 31, 38, 36, 37, 35, 32, 1, 39, 79,
            80, 81};
    static short[] activeQueue;
    public static TextRenderer[] fonts = new TextRenderer[4];
    public static int lineHeight;
    /**
     * Screen dispatched by update and paint. 100 is the boot splash, 101 the loading screen, and
     * 102 is skipped by both.
     */
    static int screenId;
    static int cursorIndex;
    static int scrollStart;
    static int scrollX;
    static int scrollTargetX;
    /**
     * Text ids of the rows on the current screen; special ids such as 17 and 35 are drawn with
     * GameState.moreGamesLabel.
     */
    static int[] menuItems;
    private static int menuTop;
    private static int contentTop;
    private static int bottomBarHeight;
    static int titleBottom;
    private static int bannerHeight;
    public static int pageCount;
    public static int pageIndex;
    public static int scrollOffsetY;
    static int panelWrapWidth;
    private static boolean showingCredits;
    static boolean busy = false;
    public static boolean paused = false;
    private static int rowHeight;
    static int selectedGroup;
    static int selectedCellIndex;
    static byte difficulty;
    static byte maxDifficulty;
    private static int prevGroup;
    private static int prevCell;
    private static int moveAccum;
    private static int moveStep;
    private static int frameCount;
    private static int candidateCount;
    /**
     * Up to six ring cells, as group and index pairs, that the player can move to next; filled by
     * findCandidates.
     */
    public static int[][] candidates = new int[6][2];
    /**
     * Board state: 0 roaming, 1 slowing down, 2 waiting for a number key, 3 cell chosen, 4 board
     * finished, 5 start the chosen puzzle, 6 fresh board from resetCells.
     */
    static int puzzleState;
    static int stars;
    static boolean cellSolved;
    private static int savedCursor;
    static boolean returnToGame = false;
    /**
     * Marks the help text opened from inside a game with topic 6, so back resumes the game.
     */
    private static boolean textFinal;
    public static int textY;
    static int leftTextId;
    static int rightTextId;
    public static int titleTextId;
    /**
     * Redraw requests: the full flag redraws the buffer frame, and the list flag redraws the
     * scrolling text area.
     */
    public static boolean needsFullRedraw = true;
    public static boolean needsSoftRedraw = true;
    public static boolean needsListRedraw = true;
    /**
     * Whether page keys scroll text; changeScreen enables it only for screens 2, 6 and 11.
     */
    public static boolean hasScrollArrows = true;
    /**
     * Stat rows that fit on screen; below 6 the stats screen shows one row at a time.
     */
    private static int statRowsFit;
    /**
     * Scroll indicator geometry, computed lazily by handleMenuKeys; changeScreen sets indicatorX
     * to -1 to request a recompute.
     */
    private static int indicatorX;
    private static int indicatorLength;
    /**
     * Encoded text from the last wrapText call, drawn by the panel, text page and loading screens.
     */
    protected static byte[] textData;

    /**
     * Sets up layout, particle slots, the date, the ring cell arrays and the stats rows.
     * layout(true) reads sprites[9], so that sprite must already be loaded when this runs.
     */
    public static void init() {
        pendingState = 0;
        layout(true);
        pendingRewards = 0;
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new int[6];
        }
        updateDate();
        logoSpriteId = 26;
        phase = 0;
        messageWidth = GameCanvas.screenWidth - 4;
        // One byte per ring point: each ringPoints entry holds x,y pairs, so its length is halved.
        cellData = new byte[ringPoints.length][];
        for (int i = 0; i < cellData.length; i++) {
            cellData[i] = new byte[ringPoints[i].length >> 1];
        }
        for (int i = 0; i < statTable.length; i++) {
            statTable[i] = new int[10];
        }
    }

    /**
     * Computes screen layout from the screen size and the loaded sprites. The first pass runs
     * before the logo and banner art exist, so it leaves the logo out; handleLoading calls
     * layout(false) again once everything is loaded.
     */
    private static void layout(boolean initial) {
        headerSpriteId = 4 + seasonIndex;
        footerSpriteId = 21 + seasonIndex;
        if (GameCanvas.screenHeight < 140) {
            lineThickness = 1;
            marginX = 2;
            marginY = 0;
            logoMargin = 2;
        }
        if (sprites[headerSpriteId] != null) {
            footerHeight = sprites[headerSpriteId].getHeight();
        } else {
            footerHeight = lineHeight + 2;
        }
        // A sixteenth of the screen width is reserved on the right for the scrollbar.
        scrollbarMargin = GameCanvas.screenWidth >> 4;
        if (!initial) {
            menuAreaHeight = GameCanvas.screenHeight - footerHeight;
            if (GameCanvas.resourceStatus(logoSpriteId) != -2) {
                logoHeight = sprites[logoSpriteId].cellHeight(0) + logoMargin;
                if (GameCanvas.resourceStatus(25) != -2) {
                    logoHeight += sprites[25].cellHeight(0);
                }
            } else {
                logoHeight = 0;
            }
            menuAreaHeight -= logoHeight;
        }
        visibleRows = 0;
        scrollbarX = GameCanvas.screenWidth - (scrollbarMargin >> 1);
        panelWidth = GameCanvas.screenWidth * 90 / 100;
        rowHeight = sprites[9].getHeight();
        // Counts rows of rowHeight plus a 4-pixel gap, up to 4. Example: with 100 pixels and
        // 20-pixel rows, the space left goes 80, 56, 32, 8 after each row, giving 4 rows.
        for (int remaining = menuAreaHeight; remaining > 1 && visibleRows < 4; remaining -= 4) {
            if ((remaining -= rowHeight) > 1) {
                visibleRows++;
            }
        }
        titleBottom = marginY + lineHeight;
        // Centres the row block in the menu area below the logo. Example: 4 rows of 20 pixels take
        // 4 * 24 - 4 = 92 pixels, so with a 100-pixel area the rows start 4 pixels below the logo.
        menuTop = (menuAreaHeight - (visibleRows * (rowHeight + 4) - 4) >> 1) + logoHeight;
        contentTop = titleBottom + lineThickness * 3;
        if (GameCanvas.resourceStatus(headerSpriteId) != -2 && !initial) {
            bottomBarHeight = sprites[headerSpriteId].getHeight();
        } else {
            bottomBarHeight = footerHeight;
        }
        listAreaHeight = GameCanvas.screenHeight - titleBottom - lineThickness - bottomBarHeight;
        messageWidth = GameCanvas.screenWidth - scrollbarMargin - 4;
        pageRows = listAreaHeight / lineHeight;
        textY = bottomBarHeight;
        textY = GameCanvas.screenHeight - textY + (textY - lineHeight >> 1) + lineThickness;
        if (GameCanvas.resourceStatus(31) != -2 && !initial) {
            bannerHeight = sprites[31].getHeight();
            return;
        }
        bannerHeight = lineHeight + 4;
    }

    /**
     * Paints the boot splash once, then drops sprite 0 so its memory can be reclaimed. In credits
     * mode it adds the credit lines and, when upsell applies, the two soft-key labels.
     */
    private static void drawBootBackground(Graphics graphics) {
        if (!splashShown) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            sprites[0].draw(graphics, GameState.centerX, GameState.centerY, 3);
            sprites[0] = null;
            GameCanvas.freeMemory();
            if (showingCredits) {
                fonts[3].drawString(graphics, "(c) 2009 publisher", GameState.centerX, marginY, 1);
                fonts[3].drawString(graphics, "www.publisher.example", GameState.centerX,
                        GameCanvas.screenHeight - (lineHeight << 1), 33);
                if (GameState.upsellEnabled && GameState.fullVersion) {
                    fonts[3].drawString(graphics, GameState.moreGamesLabel.toLowerCase(), 1,
                            GameCanvas.screenHeight - 1, 32);
                    fonts[3].drawString(graphics, GameCanvas.getText(21).toLowerCase(), GameCanvas.screenWidth - 1,
                            GameCanvas.screenHeight - 1, 40);
                }
            }
            splashShown = true;
        }
    }

    /**
     * Shows the boot splash, either as the start of loading or as the closing credits. Credits
     * drop sprites 1 to 80 and stop the music; otherwise the tick counter is reset and sprite 9 is
     * loaded for layout. changeScreen runs first, because it frees memory before sprite 0 is
     * loaded.
     */
    public static void setCreditsMode(boolean credits) {
        showingCredits = credits;
        changeScreen(100, -1, -1, -1);
        if (credits) {
            for (int i = 1; i < 81; i++) {
                sprites[i] = null;
            }
            GameState.stopMusic();
            GameCanvas.freeMemory();
        } else {
            GameState.tick = 0;
            loadSprite(9);
        }
        loadSprite(0);
    }

    /**
     * Rebuilds the main menu with the cursor on selectedItem, falling back to the first row when
     * that item is missing. The full version lists 9 items and the trial 6, plus the bonus entry
     * (full version only) and the more-games entry when enabled; the close item 21 always comes
     * last.
     */
    static void buildMenu(int selectedItem) {
        int index = 0;
        GameState.inputState = 2;
        returnToGame = false;
        if (GameState.moreGamesLabel == null) {
            GameState.moreGamesLabel = GameCanvas.getText(GameState.fullVersion ? 17 : 35);
        }
        changeScreen(1, 26, -1, 19);
        int count;
        if (GameState.fullVersion) {
            count = 10;
        } else {
            count = 7;
        }
        if (GameState.bonusModeEnabled && GameState.fullVersion) {
            count++;
        }
        if (GameState.moreGamesEnabled) {
            count++;
        }
        count--;
        menuItems = new int[count];
        menuItems[index++] = 126;
        if (GameState.fullVersion) {
            menuItems[index++] = 44;
            menuItems[index++] = 45;
            if (GameState.bonusModeEnabled) {
                menuItems[index++] = 46;
            }
        }
        menuItems[index++] = 153;
        if (GameState.fullVersion) {
            menuItems[index++] = 47;
        }
        menuItems[index++] = 9;
        menuItems[index++] = 3;
        menuItems[index++] = 4;
        if (GameState.moreGamesEnabled) {
            menuItems[index++] = 17;
        }
        menuItems[index] = 21;
        cursorIndex = indexOfMenuItem(selectedItem);
        // Tries to centre the cursor in the visible rows; drawMenuList later clamps scrollStart so
        // the cursor stays visible.
        scrollStart = cursorIndex - (visibleRows >> 1);
        if (scrollStart + visibleRows > count && count >= visibleRows) {
            scrollStart = visibleRows - visibleRows;
        }
        GameState.runState = 1;
    }

    /**
     * Two-row yes/no exit menu with the cursor starting on the second row, which returns to the
     * main menu.
     */
    private static void openExitMenu() {
        changeScreen(5, 26, 25, 24);
        menuItems = new int[]{12, 13};
        cursorIndex = 1;
    }

    /**
     * The stats screen has a single row whose label names the current statsMode: 51 + mode, or 117
     * for the aggregate.
     */
    private static void openStatsScreen() {
        changeScreen(12, -1, 25, 47);
        menuItems = new int[]{statsMode == 3 ? 117 : 51 + statsMode};
    }

    /**
     * Result screen for a finished puzzle; statusY is cleared so drawStatusPanel measures the
     * panel again before drawing it.
     */
    static void openResultScreen() {
        GameState.playMusic(0);
        pageIndex = 0;
        returnToGame = false;
        statusY = 0;
        changeScreen(6, 30, -1, GameState.puzzleType + 51);
    }

    /**
     * Draws the time, accuracy and, in mode 3, the per-line scores and total. When statusY is 0
     * the pass only measures and then centres the block. Example: with font height 10 in mode 3
     * with a daily bonus, y ends at 80, so statusY = (screen 320 - 90) >> 1 = 115.
     */
    private static void drawStatusPanel(Graphics graphics) {
        // Mode 3 draws labels on the left at x 12 with scores right-aligned; the other modes
        // centre single lines.
        int x = GameState.gameMode == 3 ? 12 : GameState.centerX;
        int y = statusY;
        boolean visible = statusY != 0;
        int anchor = GameState.gameMode == 3 ? 0 : 1;
        int fontHeight = fonts[3].getHeight();
        if (visible) {
            drawText(graphics, GameCanvas.getText(187), GameState.centerX, y, 1, 0);
        }
        y += fontHeight << 1;
        if (visible) {
            drawText(graphics,
                    new StringBuffer().append(GameCanvas.getText(112)).append(": ").append(GameState.elapsedMinutes)
                    .append(":").append(GameState.elapsedSeconds < 10 ? "0" : "").append(GameState.elapsedSeconds)
                    .toString(), x, y, anchor, 3);
        }
        if (GameState.gameMode == 3 && visible) {
            drawText(graphics, String.valueOf(GameState.timeScore), GameCanvas.screenWidth - x, y, 8, 3);
        }
        y += fontHeight << 1;
        if (visible) {
            drawText(graphics, new StringBuffer().append(GameCanvas.getText(111)).append(": ")
                    .append(GameState.accuracyPercent).append("%").toString(), x, y, anchor, 3);
        }
        if (GameState.gameMode == 3) {
            if (visible) {
                drawText(graphics, String.valueOf(GameState.accuracyScore), GameCanvas.screenWidth - x, y, 8, 3);
            }
            y += fontHeight << 1;
            if (GameState.dailyBonus) {
                if (visible) {
                    drawText(graphics, GameCanvas.getText(188), x, y, 0, 3);
                    drawText(graphics, String.valueOf(1000), GameCanvas.screenWidth - x, y, 8, 3);
                }
                y += fontHeight << 1;
            }
            if (visible) {
                drawText(graphics, GameCanvas.getText(123), x, y, 0, 3);
                drawText(graphics, String.valueOf(GameState.totalScore), GameCanvas.screenWidth - x, y, 8, 3);
            }
        }
        if (!visible) {
            statusY = GameCanvas.screenHeight - (y + fontHeight) >> 1;
        }
    }

    /**
     * Help topic list; cursor restores the row the player left, since handleHelpMenu stores it in
     * savedCursor.
     */
    private static void openHelpMenu(int cursor) {
        changeScreen(15, 26, 25, 3);
        menuItems = new int[]{51, 52, 53, 87, 86};
        cursorIndex = cursor;
    }

    private static void openLinkConfirm() {
        showQuestion(18);
    }

    /**
     * Builds the help text for topic 0 to 6 and wraps it to the message width. Topics 5 and 6
     * share one text; 6 also sets textFinal so back returns to the game.
     */
    static void showHelpText(int topic) {
        changeScreen(2, -1, 25, 3);
        pageIndex = 0;
        textFinal = false;
        String text = "";
        switch (topic) {
            case 0:
                text = new StringBuffer().append(GameCanvas.getText(51).toUpperCase()).append("\n")
                        .append(GameCanvas.getText(79)).toString();
                break;
            case 1:
                text = new StringBuffer().append(GameCanvas.getText(52).toUpperCase()).append("\n")
                        .append(GameCanvas.getText(80)).toString();
                break;
            case 2:
                text = new StringBuffer().append(GameCanvas.getText(53).toUpperCase()).append("\n")
                        .append(GameCanvas.getText(81)).toString();
                break;
            case 3:
                {
                    String intro = GameCanvas.getText(84);
                    if (GameState.bonusModeEnabled) {
                        intro = new StringBuffer().append(intro).append(GameCanvas.getText(120)).toString();
                    }
                    String body = new StringBuffer().append(intro).append(GameCanvas.getText(121)).toString();
                    if (GameState.moreGamesEnabled) {
                        body = new StringBuffer().append(body).append("\n\n- ").append(GameState.moreGamesLabel)
                                .append(" -").append(GameCanvas.getText(GameState.fullVersion ? 88 : 192))
                                .toString();
                    }
                    text = new StringBuffer().append(body).append(GameCanvas.getText(122)).toString();
                    break;
                }
            case 4:
                text = new StringBuffer().append(GameCanvas.getText(82)).append("\n\n").append(GameCanvas.getText(83))
                        .toString();
                break;
            case 5:
                text = new StringBuffer().append(GameCanvas.getText(86)).append("\n\n").append(GameCanvas.getText(83))
                        .toString();
                break;
            case 6:
                textFinal = true;
                text = new StringBuffer().append(GameCanvas.getText(86)).append("\n\n").append(GameCanvas.getText(83))
                        .toString();
                break;
            default:
                break;
        }
        wrapText(text, messageWidth, 0);
    }

    /**
     * Trial upsell text; left soft key opens the store link and back shows the credits.
     */
    private static void openUpsellScreen() {
        changeScreen(11, 37, 21, 35);
        pageIndex = 0;
        wrapText(new StringBuffer().append(GameCanvas.getText(39)).append(GameCanvas.getText(36)).toString(),
                messageWidth, 2);
    }

    /**
     * Boot sound question on screen 103; answering it goes through onQuestionAnswered case 38 to
     * the main menu.
     */
    private static void openSoundPrompt() {
        changeScreen(103, -1, -1, -1);
        showQuestion(38);
    }

    /**
     * Yes/no panel with soft keys 12 and 13; awaitingInput routes confirm and back to
     * onQuestionAnswered.
     */
    private static void showQuestion(int id) {
        showTextById(id, 12, 13, 2);
        awaitingInput = true;
    }

    private static void showTextById(int id, int leftText, int rightText, int style) {
        textId = id;
        showText(GameCanvas.getText(id), leftText, rightText, style);
    }

    /**
     * Opens the sliding text panel. The opening sound plays only when no panel was already up. The
     * text wraps to the panel width minus one edge tile, and the scroll state is reset. Texts
     * longer than six lines show only prompt 30 until updateScroll reaches the end.
     */
    private static void showText(String text, int leftText, int rightText, int style) {
        if (phase == 0) {
            GameCanvas.playSound(18);
        }
        textWidth = panelWidth - sprites[10].cellWidth(1);
        wrapText(text, textWidth, 0);
        phase = 1;
        pageIndex = 0;
        scrollIndex = 0;
        scrollLimit = 0;
        awaitingInput = false;
        textStyle = style;
        if (pageCount > 6) {
            promptLeftId = 30;
            promptRightId = -1;
        } else {
            promptLeftId = leftText;
            promptRightId = rightText;
        }
        needsFullRedraw = true;
    }

    /**
     * Draws the panel from tiles of sprite 10, shifted left by the slide amount. Example: width
     * 216 with 16-pixel tiles needs 14 columns starting at x -8; six 14-pixel lines plus one give
     * 98 pixels, or 7 tile rows.
     */
    public static void drawScrollPanel(Graphics graphics) {
        int startX = 0;
        int tile = sprites[10].cellWidth(0);
        int columns = panelWidth / tile;
        int lines = pageCount <= 6 ? pageCount : 6;
        int textHeight;
        int rows = (textHeight = lineHeight * (lines + 1)) / tile;
        if (textHeight % tile != 0) {
            rows++;
        }
        if (panelWidth % tile != 0) {
            startX = -(tile - panelWidth % tile);
            columns++;
        }
        int top = GameCanvas.screenHeight - textHeight >> 1;
        int slide = scrollPos >> 10;
        int x = startX - slide;
        for (; columns > 0; columns--) {
            // The last column uses the odd frames (1, 3, 5) and the others the even ones, for the
            // top, middle and bottom tiles.
            int lastColumn = columns == 1 ? 1 : 0;
            int y = top;
            sprites[10].drawFrame(graphics, x, top, 0 + lastColumn, 0);
            for (int i = 0; i < rows - 2; i++) {
                y += tile;
                sprites[10].drawFrame(graphics, x, y, 2 + lastColumn, 0);
            }
            sprites[10].drawFrame(graphics, x, y + tile, 4 + lastColumn, 0);
            x += tile;
        }
        int maxScroll;
        // Arrows appear only when the text has more than six lines; the up arrow also needs
        // scrollIndex above 0.
        if ((maxScroll = (pageCount - 6) * lineHeight) > 0) {
            int arrowWidth = sprites[8].frameWidth(0);
            if (scrollIndex > 0 && !frozen) {
                sprites[8].drawFrame(graphics, panelWidth - arrowWidth - slide, top + textHeight - tile - 1, 0, 0);
            }
            if (scrollIndex < maxScroll - 1) {
                sprites[8].drawFrame(graphics, panelWidth - arrowWidth - slide, top + textHeight - tile + 1, 2, 0);
            }
        }
        clipScreen(graphics);
        if (GameCanvas.resourceStatus(37) != -2) {
            sprites[37].drawFrame(graphics, (panelWidth >> 1) - slide, top, textStyle, 0);
        }
        // Centres the visible lines in the tiled area; drawLines clips to six lines starting
        // scrollIndex pixels into the text.
        int textTop = top + (tile * rows - lines * lineHeight >> 1);
        fonts[0].drawLines(graphics, textData, (panelWidth - (sprites[10].cellWidth(1) - 6) >> 1) - slide, textTop,
                textWidth, 6 * lineHeight, scrollIndex, 1);
    }

    /**
     * Sound options menu; it snapshots the current flags so leaving can tell whether anything
     * changed.
     */
    private static void openSoundMenu() {
        changeScreen(3, 26, 25, 9);
        menuItems = new int[3];
        menuItems[0] = soundOn ? 10 : 11;
        menuItems[1] = musicOn ? 91 : 92;
        menuItems[2] = 103;
        prevSoundOn = soundOn;
        prevAdvancedOn = advancedOn;
        prevMusicOn = musicOn;
    }

    /**
     * Per-tick input and animation. Screen 102 skips everything but the frame counter. A pending
     * save blocks input until it is written, a pause waits for confirm, and busy blocks input.
     * Otherwise the panel scroll runs, then the screen handler, then the shared menu navigation.
     */
    public static void update() {
        if (screenId != 102) {
            if (pendingState != 0) {
                updateTransition();
            } else if (paused && screenId != 100) {
                handleResume();
            } else if (!busy) {
                if (upHighlight > 0) {
                    upHighlight--;
                }
                if (downHighlight > 0) {
                    downHighlight--;
                }
                if (leftHighlight > 0) {
                    leftHighlight--;
                }
                if (rightHighlight > 0) {
                    rightHighlight--;
                }
                updateScroll();
                switch (screenId) {
                    case 1:
                        handleMainMenu();
                        break;
                    case 2:
                        handleHelpText();
                        break;
                    case 3:
                        handleOptionsMenu();
                        break;
                    case 4:
                        handleAbout();
                        break;
                    case 5:
                        handleExitMenu();
                        break;
                    case 6:
                        if (isConfirmPressed()) {
                            setPendingAction(-1, -1);
                        }
                        break;
                    case 9:
                        runQueue();
                        break;
                    case 10:
                        handlePauseMenu();
                        break;
                    case 11:
                        handleUpsell();
                        break;
                    case 12:
                        handleStatsScreen();
                        break;
                    case 13:
                        handleNotice();
                        break;
                    case 15:
                        handleHelpMenu();
                        break;
                    case 16:
                        handleModeMenu();
                        break;
                    case 17:
                        handleCellGame();
                        break;
                    case 18:
                        handleCalendar();
                        break;
                    case 19:
                        handleCustomMenu();
                        break;
                    case 21:
                        handleDailyMenu();
                        break;
                    case 22:
                        handleTrophies();
                        break;
                    case 23:
                        handleDifficultyMenu();
                        break;
                    case 100:
                        handleSplash();
                        break;
                    case 101:
                        handleLoading();
                        break;
                    default:
                        break;
                }
                // Menu navigation is skipped while a panel is up; in the trial, the mode menu's
                // rows are also locked.
                if (menuItems != null && phase != 1 && (GameState.fullVersion || screenId != 16)) {
                    handleMenuKeys();
                }
            }
        }
        frameCount++;
        if (hasScrollArrows && !frozen && !paused) {
            handlePageKeys();
        }
    }

    /**
     * Runs the deferred save. It first opens notice 124, then waits until the panel has slid fully
     * in (scrollPos 0) before writing, so the notice is on screen during the write. saveGame then
     * sets phase 2, which slides the panel out.
     */
    static void updateTransition() {
        if (pendingState == 1) {
            showTextById(124, -1, -1, 1);
            pendingState = 2;
            return;
        }
        updateScroll();
        if (scrollPos == 0) {
            saveGame(pendingSaveSlot);
            pendingState = 0;
        }
    }

    /**
     * The rows are 105 + i for i up to maxDifficulty, so the cursor row is the chosen difficulty.
     */
    private static void handleDifficultyMenu() {
        if (checkBack(true)) {
            buildMenu(45);
            return;
        }
        if (isConfirmPressed()) {
            difficulty = (byte) cursorIndex;
            openBoard(true);
        }
    }

    /**
     * In browse mode the cursor moves through a 4 by 4 grid with wrapping. In celebration mode
     * confirm leaves through setPendingAction, and particles keep spawning.
     */
    private static void handleTrophies() {
        boolean leave;
        if (subMode == 0) {
            leave = checkBack(true);
        } else {
            leave = isConfirmPressed();
        }
        if (leave) {
            setPendingAction(pendingAction, pendingArg);
            return;
        }
        if (subMode == 0) {
            // Key code 1 moves up a row and wraps to the bottom. Example: cursor 2 becomes -2,
            // then 14.
            if (GameState.isKeyPressed(1)) {
                cursorIndex -= 4;
                if (cursorIndex < 0) {
                    cursorIndex += 16;
                }
                marqueeX = GameCanvas.screenWidth;
                return;
            }
            if (GameState.isKeyPressed(6)) {
                cursorIndex += 4;
                if (cursorIndex >= 16) {
                    cursorIndex -= 16;
                }
                marqueeX = GameCanvas.screenWidth;
                return;
            }
            // Moving left from the first column wraps to the last column of the same row. Example:
            // cursor 4 becomes 7, and moving right from 7 wraps to 8 and back to 4.
            if (GameState.isKeyPressed(2)) {
                if (cursorIndex % 4 == 0) {
                    cursorIndex += 3;
                } else {
                    cursorIndex--;
                }
                marqueeX = GameCanvas.screenWidth;
                return;
            }
            if (GameState.isKeyPressed(5)) {
                cursorIndex++;
                if (cursorIndex % 4 == 0) {
                    cursorIndex -= 4;
                }
                marqueeX = GameCanvas.screenWidth;
                return;
            }
        } else {
            // The budget is refilled every tick so freed slots keep respawning for the whole
            // celebration.
            spawnBudget = 100;
            updateParticles();
        }
    }

    /**
     * Moves each live particle, adds gravity of 341 (about a third of a pixel per tick) to its
     * vertical speed, and caps that speed at 16 pixels per tick. The rotation turns against the
     * horizontal speed and wraps into 0 to 8191. A particle that leaves the screen by more than
     * the sprite radius is freed.
     */
    static void updateParticles() {
        int radius = sprites[36].frameWidth(0) >> 1;
        for (int i = 0; i < particles.length; i++) {
            int[] particle = particles[i];
            if (particle[4] >= 0) {
                particle[0] += particle[2];
                particle[1] += particle[3];
                particle[3] += 341;
                particle[4] -= particle[2];
                // Horizontal speed stays below 2048, so one wrap of 8192 is enough to bring the
                // rotation back into range.
                if (particle[4] < 0) {
                    particle[4] += 8192;
                } else if (particle[4] >= 8192) {
                    particle[4] -= 8192;
                }
                int x = particle[0] >> 10;
                if (particle[1] >> 10 <= GameCanvas.screenHeight + radius && x >= -radius
                        && x <= GameCanvas.screenWidth + radius) {
                    if (particle[3] > 16384) {
                        particle[3] = 16384;
                    }
                } else {
                    particle[4] = -1;
                }
            } else if (spawnBudget > 0) {
                spawnParticle(particle, false);
            }
        }
        if (spawnCooldown > 0) {
            spawnCooldown--;
        }
    }

    /**
     * Rotation >> 10 gives frames 0 to 7.
     */
    static void drawParticles(Graphics graphics) {
        for (int i = 0; i < particles.length; i++) {
            int[] particle = particles[i];
            if (particle[4] >= 0) {
                int x = particle[0] >> 10;
                int y = particle[1] >> 10;
                sprites[36].drawFrame(graphics, x, y, particle[4] >> 10, 0);
            }
        }
    }

    /**
     * Animates the text panel and handles its keys. While sliding out, scrollPos covers half the
     * remaining distance each tick. Example: a 200-pixel panel passes 100, 150, 175, 187, 193,
     * 196, 198 and 199, then phase returns to 0. While shown, scrollPos halves toward 0, and the
     * text scrolls toward scrollLimit.
     */
    public static void updateScroll() {
        if (phase != 0) {
            if (phase == 2) {
                scrollPos += (panelWidth << 10) - scrollPos >> 1;
                if (scrollPos >> 10 >= panelWidth - 1) {
                    phase = 0;
                    needsFullRedraw = true;
                    return;
                }
            } else {
                scrollPos >>= 1;
                // The save notice takes no input; updateTransition closes it.
                if (textId == 124) {
                    return;
                }
                // Eases the text toward the target in steps of at most 16 pixels, half the gap
                // each tick, and snaps once the gap is below 2. Example: a gap of 84 takes steps
                // of 16, 16, 16, 16, 10, 5 and 2, then snaps.
                if (scrollLimit > scrollIndex) {
                    int step;
                    if ((step = scrollLimit - scrollIndex >> 1) > 16) {
                        step = 16;
                    }
                    scrollIndex += step;
                    if (scrollLimit - scrollIndex < 2) {
                        scrollIndex = scrollLimit;
                    }
                    return;
                }
                int maxScroll;
                // Only text longer than six lines can scroll; scrollIndex stays below maxScroll,
                // and pageIndex follows it in whole lines.
                if ((maxScroll = (pageCount - 6) * lineHeight) > 0) {
                    if (GameCanvas.isKeyHeld(6)) {
                        scrollIndex += 2;
                        if (scrollIndex >= maxScroll) {
                            scrollIndex = maxScroll - 1;
                        }
                        pageIndex = scrollIndex / lineHeight;
                    } else if (GameCanvas.isKeyHeld(1)) {
                        scrollIndex -= 2;
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                        }
                        scrollLimit = scrollIndex;
                        pageIndex = scrollIndex / lineHeight;
                    }
                }
                // Confirm pages six lines forward until the end is reached. At the end, a question
                // gets its yes/no prompts back. A further confirm answers yes, or closes a plain
                // message.
                if (isConfirmPressed()) {
                    if (scrollIndex < maxScroll) {
                        scrollLimit = scrollIndex + 6 * lineHeight;
                        if (scrollLimit > maxScroll) {
                            scrollLimit = maxScroll;
                            if (awaitingInput) {
                                needsFullRedraw = true;
                                promptLeftId = 12;
                                promptRightId = 13;
                            }
                        }
                        GameCanvas.playSound(17);
                        return;
                    }
                    if (awaitingInput) {
                        onQuestionAnswered(true);
                        return;
                    }
                    GameCanvas.playSound(18);
                    phase = 2;
                    GameCanvas.clearKeys();
                    return;
                }
                if (awaitingInput && isBackPressed()) {
                    onQuestionAnswered(false);
                }
            }
        }
    }

    /**
     * Loads one queued resource per tick so the progress bar on screen 9 advances, then starts the
     * game. Nothing loads while paused.
     */
    private static void runQueue() {
        if (!paused) {
            if (queuePos < activeQueue.length) {
                loadSprite(activeQueue[queuePos]);
                queuePos++;
                return;
            }
            GameState.startGame();
        }
    }

    /**
     * Left soft key stops the game loop and requests the store link; back shows the closing
     * credits.
     */
    private static void handleUpsell() {
        if (isSoftKeyA()) {
            GameState.running = false;
            requestedUrl = GameState.moreGamesUrl;
            return;
        }
        if (checkBack(true)) {
            setCreditsMode(true);
            return;
        }
        updateTextScroll();
    }

    /**
     * Left and right cycle statsMode through 0, 1, 2 and 3 with wrapping, and relabel the single
     * row.
     */
    private static void handleStatsScreen() {
        if (checkBack(true)) {
            buildMenu(47);
            return;
        }
        if (isLeftKey()) {
            leftHighlight = 5;
            rightHighlight = 0;
            statsMode--;
            if (statsMode < 0) {
                statsMode = 3;
            }
            menuItems[0] = statsMode == 3 ? 117 : 51 + statsMode;
            return;
        }
        if (isRightKey()) {
            rightHighlight = 5;
            leftHighlight = 0;
            statsMode++;
            if (statsMode > 3) {
                statsMode = 0;
            }
            menuItems[0] = statsMode == 3 ? 117 : 51 + statsMode;
        }
    }

    /**
     * Back returns to the game, to the pause menu or to the help menu, depending on where the text
     * was opened from.
     */
    private static void handleHelpText() {
        if (checkBack(true)) {
            if (textFinal) {
                GameState.resumeGame();
                return;
            }
            if (returnToGame) {
                openPauseMenu(3);
                return;
            }
            openHelpMenu(savedCursor);
            return;
        }
        updateTextScroll();
    }

    /**
     * Eases scrollOffsetY toward the current page, moving half the gap each tick with at most 32
     * pixels, and keeps the text redrawing until it lands. Example: a target of 60 from 0 passes
     * 30, 45, 52, 56, 58 and 59, then snaps to 60.
     */
    private static void updateTextScroll() {
        int target;
        needsListRedraw = (target = pageIndex * fonts[3].getHeight()) != scrollOffsetY;
        if (needsListRedraw) {
            int step;
            if ((step = target - scrollOffsetY >> 1) > 32) {
                step = 32;
            } else if (step < -32) {
                step = -32;
            }
            scrollOffsetY += step;
            if (step < 2 && step > -2) {
                scrollOffsetY = target;
            }
        }
    }

    /**
     * Dispatches the chosen main-menu item to its screen. Items 44 and 45 first ask question 48
     * when progress exists (a saved game, or a board not in its fresh state 6).
     */
    private static void handleMainMenu() {
        if (isConfirmPressed()) {
            int item;
            if ((item = menuItems[cursorIndex]) == 126) {
                openModeMenu();
                return;
            }
            if (item == 45) {
                GameState.gameMode = 4;
                if (puzzleState != 6) {
                    showQuestion(48);
                    return;
                }
                openDifficultyMenu();
                return;
            }
            if (item == 47) {
                openStatsScreen();
                return;
            }
            if (item == 46) {
                GameState.gameMode = 5;
                openCustomMenu();
                return;
            }
            if (item == 44) {
                GameState.gameMode = 3;
                if (hasSavedGame()) {
                    GameState.dailyBonus = false;
                    showQuestion(48);
                    return;
                }
                openCalendar();
                return;
            }
            // Trophies open in browse mode; when left, setPendingAction returns to the main menu
            // on this item.
            if (item == 153) {
                openTrophies(0);
                pendingAction = 1;
                pendingArg = 153;
                return;
            }
            if (item == 9) {
                openSoundMenu();
                return;
            }
            if (item == 3) {
                openHelpMenu(0);
                return;
            }
            if (item == 4) {
                openAbout();
                return;
            }
            if (item == 21) {
                openExitMenu();
                return;
            }
            if (item == 17) {
                openLinkConfirm();
            }
        }
    }

    /**
     * The chosen row is stored so back from the help text lands on it again.
     */
    private static void handleHelpMenu() {
        if (isConfirmPressed()) {
            savedCursor = cursorIndex;
            showHelpText(cursorIndex);
            return;
        }
        if (checkBack(true)) {
            buildMenu(3);
        }
    }

    /**
     * Row 0 leaves the game: the trial with upsell shows the upsell first, and otherwise sound is
     * turned off and the credits run. Row 1, or back, returns to the main menu.
     */
    private static void handleExitMenu() {
        if (isConfirmPressed()) {
            if (cursorIndex == 0) {
                if (!GameState.fullVersion && GameState.upsellEnabled) {
                    openUpsellScreen();
                    return;
                }
                soundOn = false;
                setCreditsMode(true);
                return;
            }
            buildMenu(21);
            return;
        }
        if (isBackPressed() && GameState.runState == 1) {
            buildMenu(21);
            GameCanvas.playSound(4);
        }
    }

    /**
     * Row 0 asks question 97 before a new custom puzzle. Row 1 continues slot 5 and sets bit 2 in
     * its flags, or shows message 78 when nothing is saved.
     */
    private static void handleCustomMenu() {
        if (checkBack(true)) {
            buildMenu(46);
            return;
        }
        if (isConfirmPressed()) {
            switch (cursorIndex) {
                case 0:
                    showQuestion(97);
                    return;
                case 1:
                    if (hasSavedGame()) {
                        loadGame(5);
                        GameState.slotData[5][5] |= 2;
                        openGame();
                        return;
                    }
                    showMessage(GameCanvas.getText(78));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Left and right cycle the daily difficulty through 0 to 3, labelled 58 + value. Confirm
     * records which day was started, marks it with 17186, saves and starts the puzzle.
     */
    private static void handleDailyMenu() {
        if (checkBack(true)) {
            openCalendar();
            return;
        }
        if (isLeftKey()) {
            leftHighlight = 5;
            // Wraps from the lowest label 58 up to 61; the other labels step down and are
            // recomputed from the setting.
            switch (menuItems[cursorIndex]) {
                case 58:
                    GameState.difficultySetting = 3;
                    menuItems[cursorIndex] = 61;
                    break;
                case 59:
                case 60:
                case 61:
                    GameState.difficultySetting--;
                    menuItems[cursorIndex] = 58 + GameState.difficultySetting;
                    break;
                default:
                    break;
            }
            return;
        }
        if (isRightKey()) {
            rightHighlight = 5;
            switch (menuItems[cursorIndex]) {
                case 58:
                case 59:
                case 60:
                    GameState.difficultySetting++;
                    menuItems[cursorIndex] = 58 + GameState.difficultySetting;
                    break;
                case 61:
                    GameState.difficultySetting = 0;
                    menuItems[cursorIndex] = 58;
                    break;
                default:
                    break;
            }
            return;
        }
        if (isConfirmPressed()) {
            pickDay = selectedDay;
            pickMonth = currentMonth;
            pickYear = currentYear - 2009;
            recordDayResult(17186);
            saveGame(-1);
            openGame();
        }
    }

    /**
     * Mode menu rows: 0 is the mode (51 to 53 for new, 127 to 129 with a save), 1 is difficulty
     * (58 to 61) and 2 is size (54 to 56). Left and right cycle whichever row holds the cursor,
     * wrapping at both ends.
     */
    private static void handleModeMenu() {
        if (phase != 1) {
            if (checkBack(true)) {
                buildMenu(126);
                return;
            }
            if (isLeftKey()) {
                leftHighlight = 5;
                rightHighlight = 0;
                switch (menuItems[cursorIndex]) {
                    case 51:
                    case 127:
                        selectMode(2);
                        break;
                    case 52:
                    case 53:
                    case 128:
                    case 129:
                        selectMode(GameState.gameMode - 1);
                        break;
                    case 54:
                        GameState.sizeSetting = 2;
                        menuItems[2] = 56;
                        break;
                    case 55:
                    case 56:
                        GameState.sizeSetting--;
                        menuItems[2] = 54 + GameState.sizeSetting;
                        break;
                    case 58:
                        GameState.difficultySetting = 3;
                        menuItems[1] = 61;
                        break;
                    case 59:
                    case 60:
                    case 61:
                        GameState.difficultySetting--;
                        menuItems[1] = 58 + GameState.difficultySetting;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (isRightKey()) {
                rightHighlight = 5;
                leftHighlight = 0;
                switch (menuItems[cursorIndex]) {
                    case 51:
                    case 52:
                    case 127:
                    case 128:
                        selectMode(GameState.gameMode + 1);
                        break;
                    case 53:
                    case 129:
                        selectMode(0);
                        break;
                    case 54:
                    case 55:
                        GameState.sizeSetting++;
                        menuItems[2] = 54 + GameState.sizeSetting;
                        break;
                    case 56:
                        GameState.sizeSetting = 0;
                        menuItems[2] = 54;
                        break;
                    case 58:
                    case 59:
                    case 60:
                        GameState.difficultySetting++;
                        menuItems[1] = 58 + GameState.difficultySetting;
                        break;
                    case 61:
                        GameState.difficultySetting = 0;
                        menuItems[1] = 58;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (isConfirmPressed()) {
                // With a save, row 0 continues it using the slot's stored difficulty, size and
                // type, and row 1 asks question 49 before discarding it.
                if (menuItems[0] >= 127 && menuItems[0] <= 129) {
                    if (cursorIndex == 0) {
                        loadGame(GameState.gameMode);
                        GameState.difficultySetting = GameState.slotData[GameState.gameMode][0];
                        GameState.sizeSetting = GameState.slotData[GameState.gameMode][1];
                        GameState.puzzleType = GameState.slotData[GameState.gameMode][2];
                        openGame();
                        return;
                    }
                    showQuestion(49);
                    return;
                }
                GameState.puzzleType = GameState.gameMode;
                // Difficulty 3 is allowed only once maxDifficulty is above this puzzle type;
                // otherwise notice 96 is shown instead.
                if (GameState.difficultySetting != 3 || maxDifficulty > GameState.puzzleType) {
                    GameState.randomSeed = GameState.random(10000);
                    openGame();
                    return;
                }
                showTextById(96, 30, -1, 1);
            }
        }
    }

    /**
     * Calendar navigation and day choice. Confirm works only for days of the current month up to
     * today; it decodes the day's type and seed and grants the daily bonus while the day has no
     * result. Only the current and the previous month can be viewed.
     */
    private static void handleCalendar() {
        if (checkBack(true)) {
            buildMenu(44);
            return;
        }
        if (isConfirmPressed()) {
            if (viewMonth == currentMonth && selectedDay >= 0 && selectedDay <= today) {
                GameState.sizeSetting = 2;
                GameState.puzzleType = dayChallenges[selectedDay] >> 12;
                GameState.randomSeed = dayChallenges[selectedDay] & 0xfff;
                GameState.dailyBonus = dayStatus[selectedDay] == 17185;
                openDailyMenu();
                return;
            }
        } else {
            if (GameState.isKeyPressed(1)) {
                // At the top row, key code 1 moves back to the previous month, which recalcScore
                // sums from the second half of dayStatus.
                if (cursorRow == 0) {
                    if (viewMonth == currentMonth) {
                        previousMonth(true);
                        recalcScore(false);
                    }
                } else {
                    cursorRow--;
                }
            } else if (GameState.isKeyPressed(6)) {
                if (cursorRow == lastCalendarRow) {
                    if (viewMonth != currentMonth) {
                        nextMonth(true);
                        recalcScore(true);
                    }
                } else {
                    cursorRow++;
                }
            } else if (GameState.isKeyPressed(2)) {
                // On the daily last row, columns 0 to 2 are days and column 3 is the wide total
                // cell, so left and right cycle through 0 to 3 only.
                if (cursorRow == lastCalendarRow) {
                    if (cursorCol >= 3) {
                        cursorCol = 2;
                    } else if (cursorCol > 0) {
                        cursorCol--;
                    } else {
                        cursorCol = 3;
                    }
                } else if (cursorCol > 0) {
                    cursorCol--;
                } else {
                    cursorCol = 6;
                }
            } else if (GameState.isKeyPressed(5)) {
                if (cursorRow == lastCalendarRow) {
                    if (cursorCol <= 2) {
                        cursorCol++;
                    } else {
                        cursorCol = 0;
                    }
                } else if (cursorCol < 6) {
                    cursorCol++;
                } else {
                    cursorCol = 0;
                }
            }
            // Example: with the month starting in column 3, row 1 column 2 gives day index 6, the
            // seventh day.
            selectedDay = cursorRow * 7 + cursorCol - viewFirstWeekday;
        }
    }

    /**
     * Row 0 starts the game; the other row returns to the main menu.
     */
    private static void handleNotice() {
        if (isConfirmPressed()) {
            if (cursorIndex == 0) {
                openGame();
                return;
            }
            buildMenu(126);
        }
    }

    /**
     * Left, right or confirm toggles the sound or music row. The reset row 103 reacts to confirm
     * only and asks question 104. Back saves only if a flag changed, then returns to the pause
     * menu or the main menu.
     */
    private static void handleOptionsMenu() {
        int item = menuItems[cursorIndex];
        boolean left = isLeftKey();
        boolean right = isRightKey();
        if (!left && !right && !isConfirmPressed()) {
            if (checkBack(true)) {
                if (prevSoundOn != soundOn || prevAdvancedOn != advancedOn || prevMusicOn != musicOn) {
                    saveGame(-1);
                }
                if (returnToGame) {
                    openPauseMenu(9);
                    return;
                }
                buildMenu(9);
            }
        } else {
            GameCanvas.playSound(17);
            if (left) {
                leftHighlight = 5;
            } else if (right) {
                rightHighlight = 5;
            }
            if (item == 10) {
                soundOn = false;
                GameCanvas.setSoundEnabled(false);
                menuItems[cursorIndex] = 11;
                GameState.stopMusic();
                return;
            }
            if (item == 11) {
                soundOn = true;
                GameCanvas.setSoundEnabled(true);
                menuItems[cursorIndex] = 10;
                if (!returnToGame) {
                    // Menu music restarts only when the options were not opened from a game.
                    GameState.playMusic(0);
                    return;
                }
            } else {
                if (item == 91) {
                    menuItems[cursorIndex] = 92;
                    musicOn = false;
                    return;
                }
                if (item == 92) {
                    menuItems[cursorIndex] = 91;
                    musicOn = true;
                    return;
                }
                if (!left && !right && item == 103) {
                    showQuestion(104);
                    return;
                }
            }
        }
    }

    /**
     * Checks digit keys against a six-digit sequence, which unlocks cheats and sets progress to
     * 31. Then it times the credits. Text that fits is centred and returns after 6 seconds. Longer
     * text waits 2 seconds, scrolls one pixel per tick until one line past the end, then holds and
     * returns after 4 more seconds.
     */
    private static void handleAbout() {
        int fontHeight = fonts[3].getHeight();
        int digit;
        if ((digit = GameState.pressedNumber()) != -1) {
            if (!keyLatched) {
                // Subtracting 48 turns the character into its digit value.
                if ("462873".charAt(codeIndex) - 48 == digit) {
                    codeIndex++;
                    if (codeIndex == "462873".length()) {
                        codeIndex = 0;
                        GameState.cheatsEnabled = true;
                        progress = 31;
                    }
                } else {
                    codeIndex = 0;
                }
                keyLatched = true;
            }
        } else {
            keyLatched = false;
        }
        if (checkBack(true)) {
            buildMenu(4);
            return;
        }
        int textHeight;
        if ((textHeight = pageCount * fontHeight) < listAreaHeight) {
            if (GameState.now - lastInputTime > 6000L) {
                buildMenu(4);
                return;
            }
            creditsOffset = listAreaHeight - textHeight >> 1;
            return;
        }
        if (GameState.now - lastInputTime > 2000L) {
            idleTicks++;
        }
        int overflow = textHeight - listAreaHeight;
        if (idleTicks > overflow + fontHeight) {
            if (holdStartTime == 0L) {
                holdStartTime = GameCanvas.currentTime();
                return;
            }
            if (GameCanvas.currentTime() - holdStartTime > 4000L) {
                buildMenu(4);
                return;
            }
        } else {
            if (idleTicks > overflow) {
                creditsOffset = -overflow;
                return;
            }
            creditsOffset = -idleTicks;
        }
    }

    /**
     * Once the splash is painted, loads one introQueue entry per tick so the bar advances. After
     * the last entry, and 3 seconds after the screen opened, it redoes the layout with all art
     * present and asks the sound question.
     */
    private static void handleLoading() {
        if (queuePos < introQueue.length) {
            if (splashShown) {
                int resource;
                if ((resource = introQueue[queuePos]) == 82) {
                    loadFont(1 + fontLoadIndex);
                    fontLoadIndex++;
                } else {
                    if (resource == 21 || resource == 4) {
                        resource += seasonIndex;
                    }
                    loadSprite(resource);
                }
                queuePos++;
                return;
            }
        } else if (GameState.now - lastInputTime > 3000L) {
            layout(false);
            openSoundPrompt();
        }
    }

    /**
     * Boot splash: after 2 seconds it starts loading. In credits mode it instead stops the game
     * after 2 seconds, or earlier on the link or back keys when upsell applies.
     */
    private static void handleSplash() {
        if (isSoftKeyA() && showingCredits && GameState.upsellEnabled && GameState.fullVersion) {
            GameState.running = false;
            requestedUrl = GameState.moreGamesUrl;
        } else if (isBackPressed() && showingCredits && GameState.upsellEnabled && GameState.fullVersion) {
            GameState.running = false;
        }
        if (showingCredits && GameState.now - lastInputTime > 2000L) {
            GameState.running = false;
            return;
        }
        if (GameState.now - lastInputTime > 2000L) {
            startLoading();
        }
    }

    /**
     * False when no cell is selected; true only when the selected cell has neither a value nor
     * notes.
     */
    private static boolean isSelectedCellEmpty() {
        if (GameState.selectedRow != -1 && GameState.cellValues[GameState.selectedRow][GameState.selectedColumn] == 0
                && GameState.cellNotes[GameState.selectedRow][GameState.selectedColumn] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches pause-menu items. Reveal (98) acts only on an empty selected cell. Items 118 and
     * 119 are the cheat entries. Item 23 leaves the game for the main menu in the trial, or for
     * the custom menu in mode 5.
     */
    private static void handlePauseMenu() {
        if (phase != 1 && isConfirmPressed()) {
            int item;
            if ((item = menuItems[cursorIndex]) == 8) {
                GameState.resumeGame();
                return;
            }
            if (item == 99) {
                GameState.checkErrors();
                return;
            }
            if (item == 98 && isSelectedCellEmpty()) {
                GameState.revealCell();
                return;
            }
            if (item == 70) {
                showQuestion(71);
                return;
            }
            if (item == 94) {
                showQuestion(95);
                return;
            }
            if (item == 9) {
                openSoundMenu();
                return;
            }
            if (item == 3) {
                showHelpText(5);
                return;
            }
            if (item == 118) {
                GameState.resumeGame();
                GameState.solve(-1, -1, -1, true);
                GameState.solvedByCheat = true;
                return;
            }
            if (item == 119) {
                GameState.resumeGame();
                GameState.elapsedMinutes = GameState.parMinutes;
                return;
            }
            if (item == 73) {
                showQuestion(72);
                return;
            }
            if (item == 23) {
                GameState.gameActive = false;
                if (!GameState.fullVersion) {
                    buildMenu(126);
                    return;
                }
                if (GameState.gameMode == 5) {
                    buildMenu(46);
                }
            }
        }
    }

    /**
     * Leaves the pause on confirm, but only while the game is running. Music resumes, with the
     * puzzle track inside a game and the menu track elsewhere, except on boot screens or while the
     * sound question panel is up.
     */
    private static void handleResume() {
        if (GameState.running && isConfirmPressed()) {
            paused = false;
            needsListRedraw = true;
            GameCanvas.clearKeys();
            if (screenId < 100 && (phase != 1 || textId != 38)) {
                if (returnToGame) {
                    GameState.playMusic(1 + GameState.puzzleType);
                    return;
                }
                GameState.playMusic(0);
            }
        }
    }

    /**
     * Moves the calendar view one month forward; the first weekday advances by the old month's
     * length mod 7. Example: a 31-day month starting in column 3 is followed by one starting in
     * column 6.
     */
    private static void nextMonth(boolean keepColumn) {
        int days = daysInViewMonth();
        if (viewMonth == 11) {
            viewMonth = 0;
            viewYear++;
        } else {
            viewMonth++;
        }
        viewFirstWeekday += days;
        viewFirstWeekday %= 7;
        buildCalendar();
        if (!keepColumn) {
            selectedDay = 0;
            cursorCol = viewFirstWeekday;
        }
        cursorRow = 0;
    }

    /**
     * Moves the view one month back; Java's % can return a negative value, hence the +7. Example:
     * column 1 after a 30-day month gives -29 % 7 = -1, so column 6.
     */
    private static void previousMonth(boolean toLastRow) {
        if (viewMonth == 0) {
            viewMonth = 11;
            viewYear--;
        } else {
            viewMonth--;
        }
        int days = daysInViewMonth();
        viewFirstWeekday -= days;
        viewFirstWeekday %= 7;
        if (viewFirstWeekday < 0) {
            viewFirstWeekday += 7;
        }
        buildCalendar();
        if (toLastRow) {
            cursorRow = lastCalendarRow;
            return;
        }
        selectedDay = 0;
        cursorRow = 0;
        cursorCol = viewFirstWeekday;
    }

    /**
     * Selects mode 0 to 2, wrapping values above 2 to 0. The trial forces fixed difficulty and
     * size per mode. With a saved game the full version shows a continue/new pair; otherwise it
     * shows mode, difficulty and size rows.
     */
    private static void selectMode(int mode) {
        if (mode > 2) {
            mode = 0;
        }
        GameState.gameMode = mode;
        if (!GameState.fullVersion) {
            if (mode == 0) {
                GameState.difficultySetting = 1;
                GameState.sizeSetting = 2;
            } else if (mode == 1) {
                GameState.difficultySetting = 1;
                GameState.sizeSetting = 1;
            } else {
                GameState.difficultySetting = 0;
                GameState.sizeSetting = 1;
            }
        }
        if (hasSavedGame() && GameState.fullVersion) {
            menuItems = new int[2];
            menuItems[0] = 127 + mode;
            menuItems[1] = 130 + mode;
            return;
        }
        menuItems = new int[3];
        menuItems[0] = 51 + mode;
        menuItems[1] = 58 + GameState.difficultySetting;
        menuItems[2] = 54 + GameState.sizeSetting;
    }

    /**
     * Acts on a yes/no answer by textId and closes the panel. A yes always acts. A no acts only
     * once the whole text has been seen (pageIndex + 6 >= pageCount); otherwise the panel just
     * closes.
     */
    private static void onQuestionAnswered(boolean yes) {
        if (yes) {
            phase = 2;
            needsFullRedraw = true;
            switch (textId) {
                case 18:
                    requestedUrl = GameState.moreGamesUrl;
                    GameState.running = false;
                    break;
                case 38:
                    GameCanvas.setSoundEnabled(true);
                    soundOn = true;
                    setPendingAction(1, 126);
                    break;
                case 48:
                    // On the board screen, an unfinished board reloads the shared records and
                    // reopens the board; every other mode continues its saved slot.
                    if (GameState.gameMode == 4 && puzzleState != 5) {
                        loadGame(-1);
                        openBoard(false);
                        break;
                    }
                    loadGame(GameState.gameMode);
                    GameState.difficultySetting = GameState.slotData[GameState.gameMode][0];
                    GameState.sizeSetting = GameState.slotData[GameState.gameMode][1];
                    GameState.puzzleType = GameState.slotData[GameState.gameMode][2];
                    openGame();
                    break;
                // Discarding a save clears its mode bit and saves, then starts fresh for the mode:
                // the calendar, a reset board, a custom puzzle, or the mode menu.
                case 49:
                    clearSavedGame();
                    saveGame(-1);
                    if (GameState.gameMode == 3) {
                        openCalendar();
                        break;
                    }
                    if (GameState.gameMode == 4) {
                        resetCells();
                        openDifficultyMenu();
                        break;
                    }
                    if (GameState.gameMode == 5) {
                        openGame();
                        break;
                    }
                    openModeMenu();
                    break;
                case 71:
                    GameState.restartLevel();
                    resetParticles();
                    GameState.resumeGame();
                    GameState.selectedRow = 0;
                    GameState.selectedColumn = 0;
                    break;
                case 72:
                    if (GameState.fullVersion) {
                        GameState.saveCurrentGame();
                    }
                    if (GameState.gameMode == 5) {
                        openCustomMenu();
                        break;
                    }
                    buildMenu(126);
                    break;
                case 95:
                    clearSavedGame();
                    saveGame(-1);
                    GameState.playMusic(0);
                    openModeMenu();
                    break;
                case 97:
                    GameState.slotData[5][5] &= ~2;
                    openGame();
                    break;
                case 104:
                    resetProgress(true);
                    openSoundMenu();
                    cursorIndex = indexOfMenuItem(103);
                    break;
                default:
                    break;
            }
            GameCanvas.clearKeys();
            return;
        }
        phase = 2;
        needsFullRedraw = true;
        GameCanvas.playSound(18);
        if (pageIndex + 6 >= pageCount) {
            switch (textId) {
                case 38:
                    GameCanvas.setSoundEnabled(false);
                    soundOn = false;
                    setPendingAction(1, 126);
                    break;
                // Declining to continue asks whether to discard the save.
                case 48:
                    showQuestion(49);
                    break;
                default:
                    break;
            }
            GameCanvas.clearKeys();
        }
    }

    /**
     * Custom puzzle entry: new (74) or continue (75), handled by handleCustomMenu.
     */
    static void openCustomMenu() {
        returnToGame = false;
        changeScreen(19, 30, 25, 46);
        menuItems = new int[]{74, 75};
    }

    private static void openDailyMenu() {
        changeScreen(21, 30, 25, 50);
        menuItems = new int[]{58 + GameState.difficultySetting};
        cursorIndex = 0;
    }

    private static void openModeMenu() {
        changeScreen(16, 30, 25, 50);
        selectMode(GameState.gameMode);
        cursorIndex = 0;
    }

    /**
     * In daily mode, assigns each day a type and seed. Three days get type 2 and ten get type 1,
     * each with consecutive 12-bit seeds, and the remaining days get type 0. Then 250 random swaps
     * run after seeding GameState from month and year. Last, it works out how many rows the grid
     * needs.
     */
    private static void buildCalendar() {
        if (screenId == 18) {
            int days = daysInViewMonth();
            GameState.setSeed(viewMonth * viewYear);
            int index = 0;
            int value = 3 * viewMonth + viewYear & 0xfff;
            for (int i = 0; i < 3; i++) {
                dayChallenges[index] = value | 0x2000;
                index++;
                value = value + 1 & 0xfff;
            }
            value = 10 * viewMonth + viewYear & 0xfff;
            for (int i = 0; i < 10; i++) {
                dayChallenges[index] = value | 0x1000;
                index++;
                value = value + 1 & 0xfff;
            }
            value = (31 - index) * viewMonth + viewYear & 0xfff;
            while (index < days) {
                dayChallenges[index] = value | 0;
                index++;
                value = value + 1 & 0xfff;
            }
            for (int i = 0; i < 250; i++) {
                int first = GameState.random(days);
                int second = GameState.random(days);
                int swap = dayChallenges[first];
                dayChallenges[first] = dayChallenges[second];
                dayChallenges[second] = swap;
            }
            // The daily last row holds three day cells before the total cell, so four full rows
            // plus three cells hold 31. Example: 30 days starting in column 2 need 32 cells, so
            // rows 0 to 5.
            lastCalendarRow = 5;
            if (daysInViewMonth() + viewFirstWeekday <= 31) {
                lastCalendarRow--;
            }
            return;
        }
        lastCalendarRow = (daysInViewMonth() + viewFirstWeekday - 1) / 7;
    }

    /**
     * Opens the calendar on today in the current month, restoring size and difficulty from the
     * mode slot and the puzzle type from bits 4 and 5 of its flags.
     */
    static void openCalendar() {
        changeScreen(18, 26, 25, 152);
        recalcScore(true);
        GameState.sizeSetting = GameState.slotData[GameState.gameMode][1];
        GameState.difficultySetting = GameState.slotData[GameState.gameMode][0];
        GameState.puzzleType = GameState.slotData[GameState.gameMode][5] >> 4 & 3;
        selectedDay = today;
        viewMonth = currentMonth;
        viewYear = currentYear;
        viewFirstWeekday = currentWeekday;
        int cell;
        cursorCol = (cell = selectedDay + viewFirstWeekday) % 7;
        cursorRow = cell / 7;
        buildCalendar();
        menuItems = null;
    }

    /**
     * Trophy 0 browses the grid. Trophy n > 0 celebrates n: it plays the sound, sets bit n-1,
     * saves and puts the cursor on that tile.
     */
    private static void openTrophies(int trophy) {
        subMode = trophy;
        if (trophy == 0) {
            changeScreen(22, -1, 25, 153);
        } else {
            changeScreen(22, 30, -1, 153);
        }
        menuItems = null;
        resetParticles();
        if (trophy != 0) {
            GameCanvas.playSound(20);
            trophy--;
            achievementBits |= 1 << trophy;
            saveGame(-1);
            cursorIndex = trophy;
        } else {
            cursorIndex = 0;
        }
        marqueeX = GameCanvas.screenWidth;
    }

    static void resetParticles() {
        for (int i = 0; i < particles.length; i++) {
            particles[i][4] = -1;
        }
        spawnBudget = 0;
        spawnCooldown = 0;
    }

    /**
     * Forced spawns ignore the cooldown, so burstParticles can fill every slot in one tick.
     * Horizontal speed is 0 to 2047 with its sign taken from its parity; vertical speed starts
     * upward at 2048 to 6143.
     */
    private static void spawnParticle(int[] particle, boolean force) {
        if (spawnBudget > 0 && (spawnCooldown == 0 || force)) {
            particle[0] = focusX;
            particle[1] = focusY;
            particle[2] = GameState.random(2048);
            if ((particle[2] & 1) == 0) {
                particle[2] = -particle[2];
            }
            particle[3] = -GameState.random(4096);
            particle[3] -= 2048;
            particle[4] = GameState.random(8192);
            particle[5] = GameState.random(512);
            particle[5] += 512;
            if ((particle[5] & 1) == 0) {
                particle[5] = -particle[5];
            }
            spawnCooldown = 4;
            spawnBudget--;
        }
    }

    /**
     * Converts the clock into year, month, zero-based day and the weekday of the month's first
     * day, treating every fourth year as a leap year. Example: day 40 of a non-leap year gives 40
     * - 31 = 9, which is under 28, so month 1, day 9.
     */
    private static void updateDate() {
        today = (int) (GameCanvas.currentTime() / 1000L);
        today /= 60;
        today /= 60;
        today /= 24;
        currentWeekday = (today + 3) % 7;
        currentYear = 1970;
        // Loops while more days remain than the year holds: 366 for years divisible by 4, 365
        // otherwise.
        while (today > ((currentYear & 3) == 0 ? 365 : 364)) {
            if ((currentYear & 3) == 0) {
                today--;
            }
            today -= 365;
            currentYear++;
        }
        currentMonth = 0;
        int remaining;
        do {
            remaining = today - daysInMonth[currentMonth];
            if (currentMonth == 1 && (currentYear & 3) == 0) {
                remaining--;
            }
            if (remaining >= 0) {
                currentMonth++;
                today = remaining;
            }
        } while (remaining >= 0);
        // Steps the weekday back to the month's first day.
        currentWeekday -= today % 7;
        if (currentWeekday < 0) {
            currentWeekday += 7;
        }
        seasonIndex = (currentMonth + 10) % 12 / 4;
    }

    /**
     * Draws one frame. The background is painted into the buffer once per screen, and the buffer
     * frame is redrawn when flagged. Then the screen is drawn: the pause overlay, or the screen
     * chosen by screenId. The text panel is drawn last, over everything.
     */
    public static void paint(Graphics graphics) {
        clipScreen(graphics);
        GameState.dirtyStart = 0;
        GameState.dirtyEnd = 0;
        downHighlight = 0;
        upHighlight = 0;
        leftHighlight = 0;
        rightHighlight = 0;
        if (GameState.bufferGraphics != null && screenId != 100 && screenId != 101 && screenId != 17
                && !backgroundDrawn) {
            GameState.bufferGraphics.setClip(0, 0, GameState.bufferWidth, GameState.bufferHeight);
            redrawBackground(GameState.bufferGraphics);
            backgroundDrawn = true;
        }
        if (needsSoftRedraw) {
            needsSoftRedraw = false;
        }
        if (needsFullRedraw) {
            if (screenId != 100 && screenId != 101 && screenId != 102) {
                drawScreen(GameState.bufferGraphics);
            }
            needsFullRedraw = false;
        }
        clipScreen(graphics);
        if (screenId == 102) {
            return;
        }
        // Paused screens show the scene under a pause title and message; if the game is not ready
        // the pause is dropped.
        if (paused && screenId != 100) {
            if (!GameState.ready) {
                paused = false;
                return;
            }
            GameState.drawScene(graphics);
            redrawBackground(graphics);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            fonts[0].drawString(graphics, GameCanvas.getText(22), GameState.centerX, 0, 1);
            fonts[0].drawParagraph(graphics, GameCanvas.getText(40), GameState.centerX, GameState.centerY,
                    messageWidth, 1);
            return;
        }
        switch (screenId) {
            case 1:
                drawScreenBase(graphics, true);
                if (!GameState.fullVersion && (GameState.tick & 4) == 0) {
                    clipScreen(graphics);
                    drawText(graphics, GameCanvas.getText(34).toLowerCase(), GameCanvas.screenWidth - marginX,
                            marginY, 8, 0);
                }
                break;
            case 2:
            case 4:
            case 11:
                drawTextPage(graphics, 3);
                break;
            case 3:
                drawScreenBase(graphics, true);
                break;
            case 5:
            case 10:
            case 13:
            case 15:
            case 16:
            case 19:
            case 20:
            case 21:
            case 23:
            case 103:
                drawScreenBase(graphics, true);
                break;
            case 6:
                drawScreenBase(graphics, false);
                drawStatusPanel(graphics);
                break;
            case 9:
                drawScreenBase(graphics, false);
                clipScreen(graphics);
                drawProgressBar(graphics, startQueue.length + 2, true, GameState.centerY);
                break;
            // Stats rows 0 to 5, taken from statTable for the selected mode or summed over the
            // three modes in aggregate mode 3.
            case 12:
                {
                    drawScreenBase(graphics, false);
                    clipScreen(graphics);
                    int fontHeight = fonts[3].getHeight();
                    int top = contentTop + sprites[9].getHeight();
                    int y = (GameCanvas.screenHeight - footerHeight - top - 6 * fontHeight >> 1) + top;
                    boolean allModes = statsMode == 3;
                    for (int row = 0; row < 6; row++) {
                        int shownRow = row;
                        int anchor = 8;
                        int valueX = GameCanvas.screenWidth - 12;
                        boolean wide = false;
                        int played;
                        int completed;
                        if (allModes) {
                            played = statTable[0][0] + statTable[1][0] + statTable[2][0];
                            completed = statTable[0][4] + statTable[1][4] + statTable[2][4];
                        } else {
                            played = statTable[statsMode][0];
                            completed = statTable[statsMode][4];
                        }
                        statRowsFit = (GameCanvas.screenHeight - contentTop * 2) / fontHeight;
                        if (measureText(new StringBuffer().append(GameCanvas.getText(110)).append(" ")
                                .append(completed).append("/").append(played).toString(), 3)
                                > GameCanvas.screenWidth) {
                            wide = true;
                            statRowsFit--;
                        }
                        // When fewer than six rows fit, one row is shown every 32 ticks below the
                        // title. Aggregate mode cycles rows 0, 1, 2 and 5, because rows 3 and 4
                        // hold per-mode times.
                        if (statRowsFit < 6 && row != 0) {
                            anchor = 1;
                            valueX = GameState.centerX;
                            int cycle = GameState.tick >> 5;
                            if (allModes) {
                                if ((shownRow = cycle % 4) == 3 || shownRow == 4) {
                                    shownRow += 2;
                                }
                            } else {
                                shownRow = cycle % 6;
                            }
                            int titleY = contentTop;
                            if ((!allModes || row != 3 && row != 4) && row == shownRow) {
                                drawText(graphics, GameCanvas.getText(110 + row), GameState.centerX, titleY, 1, 3);
                            }
                            y = titleY + fontHeight;
                        } else if (row == 0 && row == shownRow) {
                            if (!wide) {
                                drawText(graphics, GameCanvas.getText(110 + row), 12, y, 0, 3);
                            } else {
                                drawText(graphics, GameCanvas.getText(110 + row), GameState.centerX, y, 1, 3);
                            }
                        } else if ((!allModes || row != 3 && row != 4) && row == shownRow) {
                            drawText(graphics, GameCanvas.getText(110 + row), 12, y, 0, 3);
                        }
                        if (row == shownRow) {
                            switch (row) {
                                case 0:
                                    if (!wide) {
                                        drawText(graphics, new StringBuffer().append(completed).append("/")
                                                .append(played).toString(), valueX, y, anchor, 3);
                                        break;
                                    }
                                    y += lineHeight + 2;
                                    drawText(graphics, new StringBuffer().append(completed).append("/")
                                            .append(played).toString(), GameState.centerX, y, 1, 3);
                                    break;
                                // Average percent: column 1 total divided by completions, using
                                // only modes with completions; "--" when there are none.
                                case 1:
                                    {
                                        int count = 0;
                                        int average;
                                        if (allModes) {
                                            int total = 0;
                                            for (int mode = 0; mode < 3; mode++) {
                                                if (statTable[mode][4] > 0) {
                                                    total += statTable[mode][1];
                                                    count += statTable[mode][4];
                                                }
                                            }
                                            if (count == 0) {
                                                average = -1;
                                            } else {
                                                average = total / count;
                                            }
                                        } else if (statTable[statsMode][4] > 0) {
                                            average = statTable[statsMode][1] / statTable[statsMode][4];
                                        } else {
                                            average = -1;
                                        }
                                        drawText(graphics, average == -1 ? "--"
                                                : new StringBuffer().append(average).append("%").toString(),
                                                valueX, y, anchor, 3);
                                        break;
                                    }
                                case 2:
                                    drawTimeStat(graphics, 9, valueX, y, false, anchor);
                                    break;
                                case 3:
                                    if (!allModes) {
                                        drawTimeStat(graphics, 2, valueX, y, false, anchor);
                                    }
                                    break;
                                case 4:
                                    if (!allModes) {
                                        drawTimeStat(graphics, 3, valueX, y, false, anchor);
                                    }
                                    break;
                                case 5:
                                    drawTimeStat(graphics, 8, valueX, y, true, anchor);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((!allModes || row != 3 && row != 4) && row == shownRow) {
                            y += fontHeight;
                        }
                    }
                    break;
                }
            case 17:
                drawScreenBase(graphics, false);
                GameState.drawBoardOverlay(graphics);
                drawBoard(graphics);
                clipScreen(graphics);
                graphics.setColor(0);
                break;
            case 18:
                drawScreenBase(graphics, false);
                drawCalendar(graphics);
                break;
            case 22:
                drawScreenBase(graphics, false);
                drawTrophies(graphics);
                drawParticles(graphics);
                break;
            case 100:
                drawBootBackground(graphics);
                break;
            case 101:
                drawLoadingScreen(graphics);
                break;
            default:
                break;
        }
        // The panel covers the list area, so the list is flagged to redraw once the panel leaves.
        if (phase != 0) {
            drawScrollPanel(graphics);
            needsListRedraw = true;
        }
    }

    /**
     * Fills the bar in proportion to queuePos, in 1/1024 fixed point. Example: 160 usable pixels
     * over 21 steps with 7 done gives 7801 * 7 >> 10 = 53 pixels.
     */
    private static void drawProgressBar(Graphics graphics, int steps, boolean showLabel, int y) {
        int width;
        if ((width = ((GameCanvas.screenWidth - 16 << 10) / steps) * queuePos >> 10) > GameCanvas.screenWidth - 16
                || queuePos == steps) {
            width = GameCanvas.screenWidth - 16;
        }
        int barHeight = lineHeight - 4;
        graphics.setColor(15270494);
        graphics.drawRect(7, y, GameCanvas.screenWidth - 15, barHeight);
        graphics.setColor(15270494);
        graphics.fillRect(8, y + 1, width, barHeight - 1);
        if (showLabel) {
            drawText(graphics, GameCanvas.getText(14),
                    (GameCanvas.screenWidth >> 1) - (fonts[0].stringWidth(GameCanvas.getText(14)) >> 1),
                    (GameCanvas.screenHeight >> 1) - 3 * barHeight, 0, 0);
        }
    }

    /**
     * Draws 16 trophy tiles, 4 per row, overlapping by 3 pixels and lit when unlocked. Below them
     * come the name of the tile under the cursor and its description, scrolling as a repeated
     * marquee. In celebration mode the particle origin is set on the tile instead of drawing the
     * cursor.
     */
    private static void drawTrophies(Graphics graphics) {
        int tileWidth = sprites[35].cellWidth(0) - 3;
        int tileHeight = sprites[35].cellHeight(0) - 3;
        gridCellSize = tileWidth;
        int y = contentTop;
        int cursorX = 0;
        int cursorY = 0;
        int trophy = 1;
        gridTop = y;
        for (int row = 0; row < 4; row++) {
            int x;
            gridLeft = x = GameCanvas.screenWidth - tileWidth * 4 >> 1;
            for (int col = 0; col < 4; col++) {
                int frame = isTrophyUnlocked(trophy) ? 1 : 0;
                sprites[35].drawFrame(graphics, x, y, frame, 0);
                if (cursorIndex == row * 4 + col) {
                    cursorX = x;
                    cursorY = y;
                }
                trophy++;
                x += tileWidth;
            }
            y += tileHeight;
        }
        if (subMode == 0) {
            GameState.drawCursor(graphics, cursorX, cursorY, tileWidth, tileHeight);
        } else {
            focusX = cursorX + (gridCellSize >> 1) << 10;
            focusY = cursorY + (gridCellSize >> 2) << 10;
        }
        int titleY = y + (GameCanvas.screenHeight - y - footerHeight - lineHeight * 2 >> 1);
        drawText(graphics, GameCanvas.getText(154 + cursorIndex), GameState.centerX, titleY, 1, 0);
        int textX = marqueeX;
        int bannerTop = titleY + lineHeight;
        drawBanner(graphics, bannerTop);
        String description = GameCanvas.getText(170 + cursorIndex);
        if (subMode != 0) {
            description = new StringBuffer().append(description).append(" - ").append(GameCanvas.getText(186))
                    .toString();
        }
        // Copies are spaced by the text width plus a quarter screen; wrapping marqueeX by one
        // spacing keeps the loop seamless.
        int spacing = measureText(description, 1) + (GameCanvas.screenWidth >> 2);
        int textTop = bannerTop + (bannerHeight - lineHeight >> 1);
        for (; textX < GameCanvas.screenWidth; textX += spacing) {
            drawText(graphics, description, textX, textTop, 0, 1);
        }
        marqueeX -= 3;
        if (marqueeX <= -spacing) {
            marqueeX += spacing;
        }
    }

    /**
     * Uses the banner sprite when it is available, otherwise draws a coloured band of bannerHeight
     * with a line at the top and bottom edges.
     */
    private static void drawBanner(Graphics graphics, int y) {
        if (GameCanvas.resourceStatus(31) != -2) {
            sprites[31].draw(graphics, 0, y, 0);
            return;
        }
        graphics.setColor(249, 219, 238);
        graphics.fillRect(0, y, GameCanvas.screenWidth, 1);
        graphics.fillRect(0, y + bannerHeight - 1, GameCanvas.screenWidth, 1);
        graphics.setColor(243, 40, 130);
        graphics.fillRect(0, y + 1, GameCanvas.screenWidth, bannerHeight - 2);
    }

    /**
     * Stores a result for the picked day. It lands in the first half of dayStatus if the day is in
     * the current month, or the second half if one month has passed; older picks are ignored and
     * return true. A stored score (below 17185) is never replaced; that case returns false.
     */
    public static boolean recordDayResult(int result) {
        int pickIndex = pickYear * 12 + pickMonth;
        updateDate();
        int monthsSince = (currentYear - 2009) * 12 + currentMonth - pickIndex;
        int dayIndex = pickDay;
        if (monthsSince == 1) {
            dayIndex += 31;
        }
        if (monthsSince != 0 && monthsSince != 1) {
            return true;
        }
        if (dayStatus[dayIndex] >= 17185) {
            dayStatus[dayIndex] = result;
            recalcScore(true);
            return true;
        }
        return false;
    }

    /**
     * Draws the month grid: weekday headers, day numbers from digit frames, marks on started days,
     * and in daily mode the total cell and a banner describing the selected day.
     */
    private static void drawCalendar(Graphics graphics) {
        boolean dailyMode = screenId == 18;
        int cursorX = 0;
        int cursorY = 0;
        int days = daysInViewMonth();
        gridCellSize = sprites[32].cellWidth(0);
        // Cells are drawn closer than the sprite width so neighbouring borders overlap; the
        // overlap depends on the sprite size.
        if (gridCellSize == 33) {
            gridCellSize -= 4;
        } else if (gridCellSize == 24) {
            gridCellSize -= 3;
        } else {
            gridCellSize -= 2;
        }
        gridLeft = GameCanvas.screenWidth - 7 * gridCellSize >> 1;
        int y = contentTop;
        clipScreen(graphics);
        int year = viewYear;
        drawText(graphics, new StringBuffer().append(GameCanvas.getText(140 + viewMonth).toLowerCase()).append(" ")
                .append(year).toString(), GameCanvas.screenWidth - marginX, marginY, 8, 0);
        for (int weekday = 0; weekday < 7; weekday++) {
            drawText(graphics, GameCanvas.getText(133 + weekday),
                    gridLeft + weekday * gridCellSize + (gridCellSize >> 1), y, 1, 0);
        }
        int rowY = y + lineHeight;
        int status = 0;
        boolean wideCursor = false;
        gridTop = rowY;
        for (int row = 0; row <= lastCalendarRow; row++) {
            int x = gridLeft;
            int col = 0;
            while (col < 7) {
                int day = row * 7 + col - viewFirstWeekday;
                if (row != lastCalendarRow || col < 3 || !dailyMode) {
                    if (day >= 0 && day < days) {
                        int frame;
                        // Past days of the current month use frame 22 when scored and frame 0
                        // otherwise; other days use frame 11. The digit frames follow each base
                        // frame.
                        if (dailyMode && viewMonth == currentMonth && today >= day) {
                            if (dayStatus[day] < 17185) {
                                frame = 22;
                            } else {
                                frame = 0;
                            }
                        } else {
                            frame = 11;
                        }
                        sprites[32].drawFrame(graphics, x, rowY, frame, 0);
                        frame++;
                        int digitX = x + 1;
                        int digitY = rowY + (gridCellSize - sprites[32].frameHeight(1) >> 1);
                        if (day < 9) {
                            int digitFrame = frame + (day + 1);
                            int left = digitX + (gridCellSize - sprites[32].frameWidth(digitFrame) >> 1);
                            sprites[32].drawFrame(graphics, left, digitY, digitFrame, 0);
                        } else {
                            // Two-digit days draw tens and units frames centred together. Example:
                            // day index 14 is day 15, drawn with base + 1 and base + 5.
                            int tensFrame = frame + (day + 1) / 10;
                            int unitsFrame = frame + (day + 1) % 10;
                            int tensWidth = sprites[32].frameWidth(tensFrame) + 1;
                            int unitsWidth = sprites[32].frameWidth(unitsFrame);
                            int left = digitX + (gridCellSize - tensWidth - unitsWidth >> 1);
                            sprites[32].drawFrame(graphics, left, digitY, tensFrame, 0);
                            sprites[32].drawFrame(graphics, left + tensWidth, digitY, unitsFrame, 0);
                        }
                        if (dailyMode && viewMonth == currentMonth
                                && (status = viewMonth == currentMonth ? dayStatus[day] : dayStatus[day + 31])
                                == 17186) {
                            // Days marked 17186 get a small triangle of gridCellSize / 4 rows in
                            // the top-left corner.
                            graphics.setColor(16711680);
                            int size = gridCellSize / 4;
                            for (int line = 0; line < size; line++) {
                                if (line == 0) {
                                    graphics.fillRect(x + 3, rowY + 2 + line, size - line - 1, 1);
                                } else {
                                    graphics.fillRect(x + 2, rowY + 2 + line, size - line, 1);
                                }
                            }
                        }
                    } else {
                        sprites[32].drawFrame(graphics, x, rowY, 11, 0);
                    }
                    if (day == selectedDay) {
                        cursorX = x;
                        cursorY = rowY;
                    }
                    x += gridCellSize;
                    col++;
                    continue;
                }
                // Column 3 of the daily last row starts the four-frame total panel; the cursor
                // widens to cover it when the selection falls there.
                if (col == 3) {
                    int totalX = x;
                    for (int frame = 33; frame < 37; frame++) {
                        sprites[32].drawFrame(graphics, totalX, rowY, frame, 0);
                        totalX += sprites[32].cellWidth(frame);
                    }
                    if (selectedDay + viewFirstWeekday >= lastCalendarRow * 7 + 3) {
                        cursorX = x;
                        cursorY = rowY;
                        wideCursor = true;
                    }
                    drawText(graphics, String.valueOf(monthTotal), x + (gridCellSize << 1),
                            rowY + (gridCellSize >> 1) + 1, 3, 1);
                }
                break;
            }
            rowY += gridCellSize;
        }
        if (viewMonth != currentMonth) {
            sprites[8].drawFrame(graphics, GameState.centerX, rowY + lineThickness * 3, 2, 0);
        }
        int bannerTop = rowY + (GameCanvas.screenHeight - footerHeight - rowY - bannerHeight >> 1);
        if (dailyMode) {
            if (selectedDay >= 0 && selectedDay < days) {
                status = viewMonth == currentMonth ? dayStatus[selectedDay] : dayStatus[selectedDay + 31];
            }
            drawBanner(graphics, bannerTop);
            int textTop = bannerTop + (bannerHeight - lineHeight >> 1);
            // The left soft key is hidden while the cursor is on the total cell, since confirm
            // does nothing there.
            if (cursorRow == lastCalendarRow && cursorCol >= 3) {
                setOverlayText(-1, 25);
            } else {
                setOverlayText(26, 25);
            }
            if (selectedDay >= 0 && selectedDay < days && dailyMode) {
                String label;
                // Future days show "?" instead of their type; scored days append their score.
                if (viewMonth == currentMonth && selectedDay > today) {
                    label = "?";
                } else {
                    label = GameCanvas.getText(51 + (dayChallenges[selectedDay] >> 12));
                }
                if (status < 17185) {
                    label = new StringBuffer().append(label).append(" - ").append(status).toString();
                }
                drawText(graphics, label, GameState.centerX, textTop, 1, 1);
            }
        }
        GameState.drawCursor(graphics, cursorX, cursorY, wideCursor ? gridCellSize * 4 : gridCellSize,
                gridCellSize);
    }

    /**
     * Month 1 gets an extra day in years divisible by 4.
     */
    private static int daysInViewMonth() {
        int days = daysInMonth[viewMonth];
        if ((viewYear & 3) == 0 && viewMonth == 1) {
            days++;
        }
        return days;
    }

    /**
     * Raises both redraw flags so the next paint rebuilds the frame on top of the new background.
     */
    private static void redrawBackground(Graphics graphics) {
        needsSoftRedraw = true;
        needsFullRedraw = true;
        drawBackground(graphics);
    }

    /**
     * Tiles sprite 1 along the bottom when it is narrower than the buffer, or centres it. Without
     * it, draws a vertical gradient in 1/1024 steps from 255, losing about 135, 28 and 13 levels
     * per channel over the screen height.
     */
    static void drawBackground(Graphics graphics) {
        if (sprites[1] != null) {
            clipScreen(graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameState.bufferWidth, GameState.bufferHeight);
            if (sprites[1].getWidth() < GameState.bufferWidth) {
                for (int x = 0; x < GameState.bufferWidth; x += sprites[1].getWidth()) {
                    sprites[1].draw(graphics, x, GameCanvas.screenHeight - sprites[headerSpriteId].getHeight(), 32);
                }
                return;
            }
            sprites[1].draw(graphics, GameState.centerX, GameState.centerY, 3);
            return;
        }
        int redStep = 138240 / GameCanvas.screenHeight;
        int greenStep = 28672 / GameCanvas.screenHeight;
        int blueStep = 13312 / GameCanvas.screenHeight;
        int red = 261120;
        int green = 261120;
        int blue = red;
        for (int y = 0; y < GameCanvas.screenHeight; y++) {
            graphics.setColor(red >> 10, green >> 10, blue >> 10);
            graphics.fillRect(0, y, GameState.bufferWidth, 1);
            red -= redStep;
            green -= greenStep;
            blue -= blueStep;
        }
    }

    /**
     * Formats a seconds column as m:ss. Aggregate mode sums the modes with a nonzero value and,
     * for averages, divides by how many there were. Zero shows "--:--" except in column 9.
     * Example: 125 seconds gives 2:05.
     */
    private static void drawTimeStat(Graphics graphics, int column, int x, int y, boolean average, int anchor) {
        int seconds;
        if (statsMode == 3) {
            int count = 0;
            seconds = 0;
            for (int mode = 0; mode < 3; mode++) {
                if (statTable[mode][column] > 0) {
                    seconds += statTable[mode][column];
                    count++;
                }
            }
            if (count > 0 && average) {
                seconds /= count;
            }
        } else {
            seconds = statTable[statsMode][column];
        }
        int remainder = seconds % 60;
        if (seconds == 0 && column != 9) {
            drawText(graphics, "--:--", x, y, anchor, 3);
            return;
        }
        if (remainder < 10) {
            drawText(graphics, new StringBuffer().append(seconds / 60).append(":0").append(remainder).toString(), x, y,
                    anchor, 3);
            return;
        }
        drawText(graphics, new StringBuffer().append(seconds / 60).append(":").append(remainder).toString(), x, y,
                anchor, 3);
    }

    /**
     * Draws each ring cell with the frame given by its cellData value. The selected cell is
     * highlighted; in states 2 and 3 the highlight blinks, on and off every 4 frames.
     */
    private static void drawBoard(Graphics graphics) {
        int offsetY = GameState.centerY - ringPoints[0][1];
        for (int group = 0; group < ringPoints.length; group++) {
            for (int point = 0; point < ringPoints[group].length; point += 2) {
                byte value = cellData[group][point >> 1];
                sprites[cellSpriteId].drawFrame(graphics, GameState.centerX + ringPoints[group][point],
                        ringPoints[group][point + 1] + offsetY, value, 0);
                if (group == selectedGroup && point >> 1 == selectedCellIndex
                        && (puzzleState != 3 && puzzleState != 2 || (frameCount & 4) != 0)) {
                    sprites[15].drawFrame(graphics, GameState.centerX + ringPoints[group][point],
                            ringPoints[group][point + 1] + offsetY, 6, 0);
                }
            }
        }
        drawCandidates(graphics);
    }

    /**
     * Collects the open cells linked to the selection. Ring 1 cell i links to the centre and ring
     * 2 cells 2i to 2i+2. Ring 2 cell j links to its ring 1 parents, its ring 2 neighbours and
     * ring 3 cells j-1 and j. Ring 3 cell j links to ring 2 cells j and j+1. The centre links to
     * nothing.
     */
    private static void findCandidates() {
        candidateCount = 0;
        switch (selectedGroup) {
            case 1:
                {
                    int index = selectedCellIndex << 1;
                    addCandidate(0, 0);
                    addCandidate(2, index);
                    addCandidate(2, index + 1);
                    addCandidate(2, index + 2);
                    return;
                }
            case 2:
                // Even ring 2 cells have two ring 1 parents. Example: cell 4 links to ring 1 cells
                // 1 and 2.
                if ((selectedCellIndex & 1) == 0) {
                    addCandidate(1, (selectedCellIndex >> 1) - 1);
                }
                addCandidate(1, selectedCellIndex >> 1);
                addCandidate(2, selectedCellIndex - 1);
                addCandidate(2, selectedCellIndex + 1);
                addCandidate(3, selectedCellIndex - 1);
                addCandidate(3, selectedCellIndex);
                return;
            case 3:
                addCandidate(2, selectedCellIndex);
                addCandidate(2, selectedCellIndex + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Wraps indexes past either end around the ring, and keeps only open cells (value below 3). At
     * most six are added, matching the candidates array.
     */
    private static void addCandidate(int group, int index) {
        if (index >= cellData[group].length) {
            index = 0;
        } else if (index < 0) {
            index = cellData[group].length - 1;
        }
        if (cellData[group][index] < 3) {
            candidates[candidateCount][0] = group;
            candidates[candidateCount][1] = index;
            candidateCount++;
        }
    }

    /**
     * Candidate i uses frame i, matching number key i+1 in handleCellGame.
     */
    private static void drawCandidates(Graphics graphics) {
        int offsetY = GameState.centerY - ringPoints[0][1];
        for (int i = 0; i < candidateCount; i++) {
            int group = candidates[i][0];
            int point = candidates[i][1] << 1;
            int x = GameState.centerX + ringPoints[group][point];
            int y = offsetY + ringPoints[group][point + 1];
            sprites[15].drawFrame(graphics, x, y, i, 0);
        }
    }

    /**
     * Redraws wrapped text only when flagged, except the about screen, which redraws each frame
     * while it scrolls. It is clipped to the list area and offset by the eased scroll or the
     * credits offset, with a scrollbar when there is more than one page.
     */
    private static void drawTextPage(Graphics graphics, int font) {
        if (needsListRedraw || screenId == 4) {
            int fontHeight = fonts[font].getHeight();
            boolean canScrollUp = pageIndex > 0;
            boolean canScrollDown = pageIndex + pageRows < pageCount;
            drawScreenBase(graphics, false);
            int height = pageRows * fontHeight;
            int top = titleBottom + lineThickness;
            int pages = (pageCount - 1) / pageRows;
            int offset;
            if (screenId == 4) {
                offset = -creditsOffset;
                height = listAreaHeight;
            } else {
                offset = scrollOffsetY;
                top += listAreaHeight - height >> 1;
                if (pages > 0) {
                    drawScrollbar(graphics, top, height, canScrollUp, canScrollDown, pages);
                }
            }
            graphics.setClip(0, titleBottom + lineThickness, GameCanvas.screenWidth, listAreaHeight);
            int x = GameState.centerX;
            if (hasScrollArrows && (canScrollUp || canScrollDown)) {
                x -= scrollbarMargin;
            }
            fonts[font].drawLines(graphics, textData, x, top, textWrapWidth, height, offset, 1);
            needsListRedraw = false;
        }
    }

    /**
     * Page keys move a whole page of pageRows lines; the eased scroll is handled by
     * updateTextScroll.
     */
    private static void handlePageKeys() {
        boolean canScrollUp = pageIndex > 0;
        boolean canScrollDown = pageIndex + pageRows < pageCount;
        if (GameState.isKeyRepeated(1) && canScrollUp) {
            pageIndex -= pageRows;
            upHighlight = 5;
            downHighlight = 0;
            needsListRedraw = true;
            return;
        }
        if (GameState.isKeyRepeated(6) && canScrollDown) {
            pageIndex += pageRows;
            downHighlight = 5;
            upHighlight = 0;
            needsListRedraw = true;
        }
    }

    /**
     * Resets the digit sequence and builds the about text. idleTicks starts one line negative, and
     * the starting offset is computed the same way handleAbout does each tick.
     */
    private static void openAbout() {
        codeIndex = 0;
        keyLatched = false;
        changeScreen(4, -1, 25, 4);
        holdStartTime = 0L;
        String title = GameCanvas.getText(19);
        String text = new StringBuffer().append(title).append("\n\n").append(GameCanvas.getText(195)).append(" ")
                .append(GameState.version).toString();
        if (!GameState.fullVersion) {
            text = new StringBuffer().append(text).append(" ").append(GameCanvas.getText(34)).toString();
        }
        wrapText(new StringBuffer().append(text).append("\n\n").append(GameCanvas.getText(193)).append("\n\n")
                .append(GameCanvas.getText(194)).toString(), GameCanvas.screenWidth - 2, 3);
        idleTicks = -fonts[3].getHeight();
        pageIndex = 0;
        int textHeight;
        if ((textHeight = pageCount * fonts[3].getHeight()) < listAreaHeight) {
            creditsOffset = listAreaHeight - textHeight >> 1;
            return;
        }
        int overflow = textHeight - listAreaHeight;
        if (idleTicks > overflow) {
            creditsOffset = -overflow;
            return;
        }
        creditsOffset = -idleTicks;
    }

    /**
     * Computes the indicator size once per screen, rounding the list height down to whole sprite
     * steps with at least three. Example: 4 rows of 20 pixels and a step of 8 give 92 / 8 = 11
     * steps, or 88 pixels. Then up and down move the cursor with wrapping.
     */
    private static void handleMenuKeys() {
        int length = menuItems.length;
        if (sprites[80] != null && indicatorX == -1) {
            int indicatorStep = sprites[80].cellHeight(0);
            indicatorLength = visibleRows * (4 + rowHeight) - 4;
            indicatorLength /= indicatorStep;
            if (indicatorLength < 3) {
                indicatorLength = 3;
            }
            indicatorLength *= indicatorStep;
            indicatorX = sprites[9].getWidth() + (sprites[80].cellWidth(0) >> 1);
        }
        if (GameState.isKeyRepeated(6) && length > 1) {
            GameCanvas.playSound(12);
            downHighlight = 5;
            upHighlight = 0;
            scrollX = 0;
            if (cursorIndex < length - 1) {
                cursorIndex++;
                return;
            }
            cursorIndex = 0;
            return;
        }
        if (GameState.isKeyRepeated(1) && length > 1) {
            GameCanvas.playSound(12);
            upHighlight = 5;
            downHighlight = 0;
            scrollX = 0;
            if (cursorIndex > 0) {
                cursorIndex--;
                return;
            }
            cursorIndex = length - 1;
        }
    }

    /**
     * Draws the visible window of rows. The selected row gets the highlight bar, the arrows and an
     * easing slide; disabled rows are greyed. While the panel is up, the rows shift with it.
     */
    private static void drawMenuList(Graphics graphics) {
        int y = screenId == 12 ? contentTop : menuTop;
        int length;
        // Keeps the cursor inside the window. Example: 9 items, 4 rows, cursor 6 and start 1 gives
        // offset 5, so the start becomes 3. A negative start resets to 0.
        if ((length = menuItems.length) > visibleRows && scrollStart >= 0) {
            int offset;
            if ((offset = cursorIndex - scrollStart) >= visibleRows) {
                scrollStart = cursorIndex - (visibleRows - 1);
            } else if (offset < 0) {
                scrollStart = cursorIndex;
            }
        } else {
            scrollStart = 0;
        }
        int item = scrollStart;
        int halfRow = rowHeight >> 1;
        clipScreen(graphics);
        int highlightWidth;
        int textX = (highlightWidth = sprites[9].cellWidth(0)) - highlightWidth / 5;
        int arrowWidth = sprites[8].frameWidth(0);
        if (phase != 0) {
            textX -= panelWidth - (scrollPos >> 10);
        }
        int row = 0;
        for (; row < visibleRows && item < length; item++, row++) {
            int slide;
            int color;
            if (item == cursorIndex) {
                slide = scrollX >> 10;
                if (phase != 0) {
                    slide -= panelWidth - (scrollPos >> 10);
                }
                sprites[9].draw(graphics, -(scrollTargetX >> 10) + slide, y, 0);
                if (length > 1 && !frozen && (GameState.fullVersion || screenId != 16)) {
                    sprites[8].drawFrame(graphics, textX + arrowWidth + slide, y + halfRow - 3,
                            upHighlight == 0 ? 4 : 0, 0);
                    sprites[8].drawFrame(graphics, textX + arrowWidth + slide, y + halfRow,
                            downHighlight == 0 ? 6 : 2, 0);
                }
                if (hasSideArrows(menuItems[cursorIndex])) {
                    sprites[8].drawFrame(graphics, textX + arrowWidth + arrowWidth + slide, y + halfRow - 1,
                            rightHighlight == 0 ? 5 : 1, 0);
                    sprites[8].drawFrame(graphics, 2 + slide, y + halfRow - 1, leftHighlight == 0 ? 7 : 3, 0);
                }
                if (screenId == 16 || screenId == 3 && menuItems[item] != 103 || screenId == 18 || screenId == 12) {
                    arrowWidth = measureText(GameCanvas.getText(menuItems[cursorIndex]).toUpperCase(), 0) + 8 >> 1;
                }
                clipScreen(graphics);
                color = 0;
                // Moves the slide a quarter of the way toward its target each frame.
                scrollX += scrollTargetX - scrollX >> 2;
            } else {
                slide = 0;
                color = 0;
            }
            // Greyed rows: reveal when the selected cell is not empty, the top difficulty when not
            // yet unlocked for the mode, and every mode-menu row but the first in the trial.
            if (menuItems[item] == 98 && !isSelectedCellEmpty()
                    || menuItems[item] == 61 && maxDifficulty <= GameState.gameMode && screenId == 16
                    || screenId == 16 && !GameState.fullVersion && item != 0) {
                color = 2;
            }
            if (menuItems[item] != 17 && menuItems[item] != 35) {
                int textIndex;
                if ((textIndex = menuItems[item]) == 56 && GameState.gameMode == 2) {
                    textIndex = 57;
                }
                drawText(graphics, GameCanvas.getText(textIndex).toLowerCase(), textX + slide, y + halfRow, 10,
                        color);
            } else {
                drawText(graphics, GameState.moreGamesLabel.toLowerCase(), textX + slide, y + halfRow, 10, color);
            }
            y += rowHeight + 4;
        }
    }

    /**
     * Rows that change value with left and right get side arrows: the sound options except reset,
     * the stats and daily rows, and mode-menu rows other than the new-game entries 130 to 132.
     */
    private static boolean hasSideArrows(int item) {
        switch (screenId) {
            case 3:
                if (item != 103) {
                    return true;
                }
                return false;
            case 12:
            case 21:
                return true;
            case 16:
                if (item != 130 && item != 131 && item != 132) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Thumb position is proportional to the page number. Example: height 100 with 3 pages on page
     * 2 gives (95 << 10) / 3 * 2 >> 10 = 63.
     */
    private static void drawScrollbar(Graphics graphics, int top, int height, boolean canScrollUp,
            boolean canScrollDown, int pages) {
        clipScreen(graphics);
        graphics.setColor(15270494);
        graphics.fillRect(scrollbarX, top, lineThickness, height - 1);
        if (canScrollUp) {
            sprites[8].drawFrame(graphics, scrollbarX + 1, top, 0, 0);
        }
        if (canScrollDown) {
            sprites[8].drawFrame(graphics, scrollbarX + 1, top + height - 1, 2, 0);
        }
        int thumbY = ((height - 5 << 10) / pages) * (pageIndex / pageRows) >> 10;
        graphics.fillRect(scrollbarX - 2, top + thumbY, lineThickness + 4, 5);
    }

    /**
     * Switches screen and resets the shared per-screen state. If the month has changed since the
     * last check, the current half of dayStatus moves into the previous half, the current half is
     * marked 17185, and the result is saved. A shown panel is set to slide out.
     */
    private static void changeScreen(int screen, int leftText, int rightText, int titleText) {
        GameCanvas.freeMemory();
        splashShown = false;
        backgroundDrawn = false;
        int oldMonth = currentMonth;
        updateDate();
        if (screen != 100 && oldMonth != currentMonth) {
            for (int i = 0; i < 31; i++) {
                dayStatus[i + 31] = dayStatus[i];
                dayStatus[i] = 17185;
            }
            saveGame(-1);
        }
        cursorIndex = 0;
        scrollOffsetY = 0;
        if (phase != 0) {
            phase = 2;
        }
        needsSoftRedraw = true;
        needsFullRedraw = true;
        scrollTargetX = GameCanvas.screenWidth << 5;
        scrollX = scrollTargetX;
        titleTextId = titleText;
        screenId = screen;
        menuItems = null;
        GameCanvas.clearKeys();
        if (screen != 100) {
            GameState.runState = 1;
        }
        if (screen != 100 && screen != 101) {
            leftTextId = leftText;
            rightTextId = rightText;
        }
        // Only the text screens scroll their list; the about screen redraws its text but ignores
        // page keys.
        switch (screen) {
            case 2:
            case 6:
            case 11:
                needsListRedraw = true;
                hasScrollArrows = true;
                break;
            case 4:
                needsListRedraw = true;
                break;
            default:
                needsListRedraw = false;
                hasScrollArrows = false;
                break;
        }
        lastInputTime = GameCanvas.currentTime();
        indicatorX = -1;
    }

    /**
     * On the board screen, outside run state 2, redraws the board into the buffer. Elsewhere it
     * draws the seasonal bottom bar, adding the footer sprite on menu screens, or a colour bar
     * when the art is missing. Then come the soft-key labels.
     */
    static void drawScreen(Graphics graphics) {
        if (screenId == 17 && GameState.runState != 2) {
            drawBoardBackground();
        } else {
            int height = GameCanvas.screenHeight;
            graphics.setClip(0, 0, GameCanvas.screenWidth, height);
            if (sprites[headerSpriteId] != null) {
                int right = GameCanvas.screenWidth;
                if (GameCanvas.resourceStatus(footerSpriteId) != -2 && menuItems != null && GameState.runState == 1
                        && screenId != 12) {
                    // Anchor 40 is the Graphics constants BOTTOM | RIGHT, so the bar is placed
                    // from the bottom-right corner.
                    sprites[footerSpriteId].draw(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                    right -= sprites[footerSpriteId].getWidth();
                }
                sprites[headerSpriteId].draw(graphics, right, GameCanvas.screenHeight, 40);
            } else {
                int barTop = height - footerHeight;
                graphics.setColor(16777215);
                graphics.fillRect(0, barTop, GameCanvas.screenWidth, 1);
                graphics.setColor(palette[difficulty + 4]);
                graphics.fillRect(0, barTop + 1, GameCanvas.screenWidth, footerHeight - 1);
            }
        }
        if (screenId != 102) {
            drawOverlayText(graphics);
        }
    }

    private static void drawOverlayText(Graphics graphics) {
        int left;
        int right;
        if (phase == 1) {
            left = promptLeftId;
            right = promptRightId;
        } else {
            left = leftTextId;
            right = rightTextId;
        }
        if (left != -1) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawText(graphics, GameCanvas.getText(left).toLowerCase(), marginX, textY, 0, 0);
        }
        if (right != -1) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawText(graphics, GameCanvas.getText(right).toLowerCase(), GameCanvas.screenWidth - marginX, textY, 8, 0);
        }
    }

    private static void resetMenu() {
        menuItems = null;
        GameCanvas.clearKeys();
        GameCanvas.freeMemory();
    }

    public static int measureText(String message, int font) {
        return fonts[font].stringWidth(message);
    }

    public static void drawText(Graphics graphics, String message, int x, int y, int anchor, int font) {
        fonts[font].drawString(graphics, message, x, y, anchor);
    }

    /**
     * Starts the chosen puzzle: screen 9 loads startQueue through runQueue, and runQueue then
     * calls GameState.startGame.
     */
    private static void openGame() {
        GameState.stopMusic();
        changeScreen(9, -1, -1, 14);
        resetMenu();
        queuePos = 0;
        GameState.runState = 1;
        activeQueue = startQueue;
        GameState.levelComplete = false;
    }

    /**
     * Stores the wrap width with the encoded text so the text screens draw at the width the lines
     * were counted at.
     */
    private static void wrapText(String text, int width, int font) {
        textWrapWidth = width;
        textData = fonts[font].encode(text);
        pageCount = fonts[font].countLines(textData, width);
    }

    /**
     * Loads the sprite only when its slot is empty and its status is not -2. Returns false only
     * when loading throws, so already loaded or unavailable sprites still report true.
     */
    public static boolean loadSprite(int id) {
        if (sprites[id] == null && GameCanvas.resourceStatus(id) != -2) {
            try {
                sprites[id] = Sprite.load(id, 0);
                sprites[id].init();
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the scene with either the logo or a title bar, then the menu rows. The title rule is
     * split around a centre arrow frame when viewMonth equals currentMonth, and is full width
     * otherwise.
     */
    private static void drawScreenBase(Graphics graphics, boolean withLogo) {
        GameState.drawScene(graphics);
        clipScreen(graphics);
        if (withLogo) {
            drawLogo(graphics, logoMargin);
        } else {
            graphics.setColor(15270494);
            if (viewMonth == currentMonth) {
                int arrowWidth = sprites[8].cellWidth(0);
                graphics.fillRect(0, marginY + lineHeight, GameState.centerX - arrowWidth, lineThickness);
                graphics.fillRect(GameState.centerX + arrowWidth, marginY + lineHeight,
                        GameState.centerX - arrowWidth, lineThickness);
                sprites[8].drawFrame(graphics, GameState.centerX, marginY + lineHeight + lineThickness, 0, 0);
            } else {
                graphics.fillRect(0, marginY + lineHeight, GameCanvas.screenWidth, lineThickness);
            }
            if (titleTextId != -1) {
                drawText(graphics, GameCanvas.getText(titleTextId).toLowerCase(), marginX, marginY, 0, 0);
            }
        }
        if (menuItems != null) {
            drawMenuList(graphics);
        }
    }

    /**
     * Reads progress from the record store; the trial always resets instead. Slot -1 reads record
     * 0 (flags, dates, trophies and the 62 day entries from byte 53), the ring records 1 to 4, the
     * board state record 5 and the stats record 6. Other slots read record 7 + slot.
     * GameState.ready stays false until loading ends.
     */
    public static void loadGame(int slot) {
        if (GameState.fullVersion) {
            GameState.ready = false;
            if (slot == -1) {
                byte[] data;
                // Byte 0 must be 46; otherwise the progress is treated as absent and reset without
                // saving.
                if ((data = GameCanvas.loadRecord(0)) != null && data[0] == 46) {
                    soundOn = data[1] == 1;
                    advancedOn = data[2] == 1;
                    musicOn = data[4] == 1;
                    progress = data[3];
                    prevLevel = data[5];
                    maxLevel = data[6];
                    savedGames = data[7];
                    playStreak = data[14];
                    byte savedDay = data[18];
                    byte savedMonth = data[19];
                    int savedYear = data[20] + 2009;
                    // addDays turns each date into a zero-based day of its year for the streak
                    // comparison.
                    int savedDate = addDays(savedDay, savedMonth, savedYear);
                    int todayDate = addDays(today, currentMonth, currentYear);
                    pickDay = data[8];
                    pickMonth = data[9];
                    pickYear = data[10];
                    stars = data[16] & 0xff;
                    stars |= data[17] << 8 & 0xff00;
                    // Streak rule: yesterday's date in the same year, or the first day of the year
                    // after a save on the last day of the previous year, continues the streak. A
                    // save from the same date keeps it. Anything else resets it to 1. The
                    // continuing case whose streak is already 4 unlocks trophy 10 and does not
                    // count past 4.
                    if ((todayDate - savedDate != 1 || currentYear != savedYear)
                            && (todayDate != 0 || savedDay != 30 || savedMonth != 11 || currentYear - savedYear != 1)) {
                        if (todayDate != savedDate || currentYear != savedYear) {
                            playStreak = 1;
                        }
                    } else if (playStreak == 4) {
                        unlockTrophy(10);
                    } else {
                        playStreak++;
                    }
                    achievementBits = data[11] & 0xff;
                    achievementBits |= data[12] << 8 & 0xff00;
                    maxDifficulty = data[15];
                    storyId = data[13];
                    int offset = 53;
                    for (int i = 0; i < dayStatus.length; i++) {
                        int low = data[offset] & 0xff;
                        offset++;
                        int value = low | data[offset] << 8 & 0xff00;
                        offset++;
                        dayStatus[i] = value;
                    }
                    // Applies the months passed since the save to the day results before the score
                    // is summed.
                    syncMonth(savedMonth, savedYear);
                    for (int i = 0; i < cellData.length; i++) {
                        cellData[i] = GameCanvas.loadRecord(1 + i);
                    }
                    byte[] boardState = GameCanvas.loadRecord(5);
                    selectedGroup = boardState[0];
                    selectedCellIndex = boardState[1];
                    prevGroup = boardState[2];
                    prevCell = boardState[3];
                    difficulty = boardState[4];
                    puzzleState = boardState[5];
                    GameState.solvedByCheat = boardState[6] == 1;
                    cellSolved = boardState[7] == 1;
                    byte[] stats = GameCanvas.loadRecord(6);
                    int position = 0;
                    for (int mode = 0; mode < 3; mode++) {
                        for (int column = 0; column < 10; column++) {
                            // Stats are stored as 3-byte little-endian values, matching saveGame.
                            int value = stats[position] & 0xff | stats[position + 1] << 8 & 0xff00
                                    | stats[position + 2] << 16 & 0xff0000;
                            statTable[mode][column] = value;
                            position += 3;
                        }
                    }
                } else {
                    resetProgress(false);
                }
            } else {
                // Slot record: six flag bytes, two 3-byte values, then 100 16-bit board values,
                // column by column.
                int position = 0;
                byte[] data = GameCanvas.loadRecord(7 + slot);
                for (int i = 0; i <= 5; i++) {
                    GameState.slotData[slot][i] = data[position];
                    position++;
                }
                for (int i = 6; i <= 7; i++) {
                    int value = data[position] & 0xff | data[position + 1] << 8 & 0xff00
                            | data[position + 2] << 16 & 0xff0000;
                    GameState.slotData[slot][i] = value;
                    position += 3;
                }
                for (int column = 0; column < 10; column++) {
                    for (int row = 0; row < 10; row++) {
                        short low = (short) (data[position] & 0xff);
                        position++;
                        short value = (short) (low | data[position] << 8 & 0xff00);
                        position++;
                        GameState.boardData[row][column][slot] = value;
                    }
                }
            }
        } else {
            resetProgress(false);
        }
        GameState.ready = true;
    }

    /**
     * Aligns dayStatus with the current month. A save dated in the future marks every entry
     * started (17186); one two or more months old clears all to 17185; one a single month old
     * moves the current half into the previous half. Each change is saved, then the total is
     * recomputed.
     */
    private static void syncMonth(int month, int year) {
        year -= 2009;
        int savedIndex = year * 12 + month;
        int currentIndex = (currentYear - 2009) * 12 + currentMonth;
        if (savedIndex > currentIndex) {
            fillDayStatus(17186);
            saveGame(-1);
        } else if (currentIndex - savedIndex > 1) {
            fillDayStatus(17185);
            saveGame(-1);
        } else if (currentIndex - savedIndex == 1) {
            for (int i = 0; i < 31; i++) {
                dayStatus[i + 31] = dayStatus[i];
                dayStatus[i] = 17185;
            }
            saveGame(-1);
        }
        recalcScore(true);
    }

    /**
     * Sums the scores (entries below 17185) of the current half, or of the previous half when
     * currentMonthOnly is false. Only the current month can unlock the 20000 and 80000 trophies.
     */
    private static void recalcScore(boolean currentMonthOnly) {
        monthTotal = 0;
        int offset = 0;
        if (!currentMonthOnly) {
            offset = 31;
        }
        for (int i = 0; i < 31; i++) {
            if (dayStatus[i + offset] < 17185) {
                monthTotal += dayStatus[i + offset];
            }
        }
        if (currentMonthOnly) {
            if (monthTotal >= 20000) {
                unlockTrophy(11);
            }
            if (monthTotal >= 80000) {
                unlockTrophy(12);
            }
        }
    }

    private static void fillDayStatus(int status) {
        for (int i = 0; i < dayStatus.length; i++) {
            dayStatus[i] = status;
        }
        monthTotal = 0;
    }

    /**
     * Restores default progress. Each slot's flags are set to 12, which sets bits 4 and 8 so
     * reveal and check are offered in the pause menu. Day results become 17185, and the board is
     * reset.
     */
    private static void resetProgress(boolean save) {
        achievementBits = 0;
        soundOn = true;
        advancedOn = true;
        musicOn = true;
        stars = 0;
        savedGames = 0;
        prevLevel = -1;
        storyId = 0;
        playStreak = 1;
        updateDate();
        GameState.solvedByCheat = false;
        progress = 0;
        difficulty = 0;
        maxDifficulty = 0;
        resetCells();
        for (int slot = 0; slot < 6; slot++) {
            GameState.slotData[slot][0] = 0;
            GameState.slotData[slot][1] = slot == 0 ? 2 : 0;
            GameState.slotData[slot][5] = 12;
            GameState.slotData[slot][6] = 0;
        }
        for (int mode = 0; mode < 3; mode++) {
            for (int column = 0; column < 10; column++) {
                statTable[mode][column] = 0;
            }
        }
        fillDayStatus(17185);
        if (save) {
            saveGame(-1);
        }
    }

    /**
     * The first call only schedules the write through pendingState; updateTransition calls again
     * once the notice is shown. The write uses the same byte layout that loadGame reads. It sets
     * phase 2 at the end to slide the notice out.
     */
    public static void saveGame(int slot) {
        if (pendingState == 0) {
            pendingSaveSlot = slot;
            pendingState = 1;
            return;
        }
        GameState.ready = false;
        if (GameState.fullVersion) {
            byte[] data = new byte[177];
            data[0] = 46;
            data[1] = (byte) (soundOn ? 1 : 0);
            data[2] = (byte) (advancedOn ? 1 : 0);
            data[4] = (byte) (musicOn ? 1 : 0);
            data[3] = progress;
            data[8] = (byte) pickDay;
            data[9] = (byte) pickMonth;
            data[10] = (byte) pickYear;
            data[7] = (byte) savedGames;
            data[15] = maxDifficulty;
            data[5] = (byte) prevLevel;
            data[6] = (byte) maxLevel;
            data[14] = (byte) playStreak;
            data[18] = (byte) today;
            data[19] = (byte) currentMonth;
            // The year is stored as an offset from the base year so it fits in one byte.
            data[20] = (byte) (currentYear - 2009);
            data[16] = (byte) (stars & 0xff);
            data[17] = (byte) (stars >> 8);
            data[11] = (byte) (achievementBits & 0xff);
            data[12] = (byte) (achievementBits >> 8 & 0xff);
            data[13] = (byte) storyId;
            // Each of the 62 day entries takes two little-endian bytes from byte 53, filling the
            // 177-byte record exactly.
            int offset = 53;
            for (int i = 0; i < dayStatus.length; i++) {
                data[offset] = (byte) (dayStatus[i] & 0xff);
                offset++;
                data[offset] = (byte) (dayStatus[i] >> 8 & 0xff);
                offset++;
            }
            GameCanvas.saveRecord(0, data);
            for (int i = 0; i < cellData.length; i++) {
                GameCanvas.saveRecord(1 + i, cellData[i]);
            }
            byte[] boardState = new byte[8];
            boardState[0] = (byte) selectedGroup;
            boardState[1] = (byte) selectedCellIndex;
            boardState[2] = (byte) prevGroup;
            boardState[3] = (byte) prevCell;
            boardState[4] = difficulty;
            boardState[5] = (byte) puzzleState;
            boardState[6] = (byte) (GameState.solvedByCheat ? 1 : 0);
            boardState[7] = (byte) (cellSolved ? 1 : 0);
            GameCanvas.saveRecord(5, boardState);
            byte[] stats = new byte[90];
            int position = 0;
            for (int mode = 0; mode < 3; mode++) {
                for (int column = 0; column < 10; column++) {
                    stats[position] = (byte) (statTable[mode][column] & 0xff);
                    position++;
                    stats[position] = (byte) (statTable[mode][column] >> 8 & 0xff);
                    position++;
                    stats[position] = (byte) (statTable[mode][column] >> 16 & 0xff);
                    position++;
                }
            }
            GameCanvas.saveRecord(6, stats);
            if (slot != -1) {
                byte[] slotRecord = new byte[1272];
                int index = 0;
                for (int i = 0; i <= 5; i++) {
                    slotRecord[index] = (byte) GameState.slotData[slot][i];
                    index++;
                }
                for (int i = 6; i <= 7; i++) {
                    slotRecord[index] = (byte) (GameState.slotData[slot][i] & 0xff);
                    index++;
                    slotRecord[index] = (byte) (GameState.slotData[slot][i] >> 8 & 0xff);
                    index++;
                    slotRecord[index] = (byte) (GameState.slotData[slot][i] >> 16 & 0xff);
                    index++;
                }
                for (int column = 0; column < 10; column++) {
                    for (int row = 0; row < 10; row++) {
                        slotRecord[index] = (byte) (GameState.boardData[row][column][slot] & 0xff);
                        index++;
                        slotRecord[index] = (byte) (GameState.boardData[row][column][slot] >> 8 & 0xff);
                        index++;
                    }
                }
                GameCanvas.saveRecord(7 + slot, slotRecord);
            }
        }
        GameState.ready = true;
        phase = 2;
    }

    /**
     * Resets any earlier clip to the full screen.
     */
    static void clipScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Builds the pause menu. Mode 5 with its level complete offers resume and exit; a cheat-solved
     * game offers resume only; the trial gets three rows. The full version lists resume, then
     * optional cheat, reveal and check rows, then options, help, restart, the discard row (modes 0
     * to 2) and quit.
     */
    static void openPauseMenu(int selectedItem) {
        changeScreen(10, 26, -1, 22);
        if (GameState.gameMode == 5 && GameState.levelComplete) {
            menuItems = new int[]{8, 23};
        } else if (GameState.solvedByCheat) {
            menuItems = new int[]{8};
        } else if (!GameState.fullVersion) {
            menuItems = new int[]{8, 9, 23};
        } else {
            // The base five rows are 8, 9, 3, 70 and 73; the optional rows add to this count
            // before the array is filled.
            int count = 5;
            if (GameState.gameMode <= 2) {
                count++;
            }
            if (GameState.cheatsEnabled) {
                count += 2;
            }
            boolean canReveal = false;
            boolean canCheck = false;
            if (GameState.gameMode < 3) {
                if ((GameState.slotData[GameState.gameMode][5] & 4) != 0) {
                    canReveal = true;
                }
                // Reveal and check depend on bits 4 and 8 of the mode slot's flags; check is also
                // withheld for puzzle type 2.
                canCheck = (GameState.slotData[GameState.gameMode][5] & 8) != 0 && GameState.puzzleType != 2;
            }
            if (canReveal) {
                count++;
            }
            if (canCheck) {
                count++;
            }
            int index = 0;
            menuItems = new int[count];
            menuItems[0] = 8;
            index++;
            if (GameState.cheatsEnabled) {
                menuItems[1] = 118;
                index++;
                menuItems[2] = 119;
                index++;
            }
            if (canReveal) {
                menuItems[index] = 98;
                index++;
            }
            if (canCheck) {
                menuItems[index] = 99;
                index++;
            }
            menuItems[index] = 9;
            index++;
            menuItems[index] = 3;
            index++;
            menuItems[index] = 70;
            index++;
            if (GameState.gameMode <= 2) {
                menuItems[index] = 94;
                index++;
            }
            menuItems[index] = 73;
        }
        cursorIndex = indexOfMenuItem(selectedItem);
        scrollStart = cursorIndex - (visibleRows >> 1);
    }

    /**
     * Returns the row holding the item id, or 0 when the id is absent.
     */
    private static int indexOfMenuItem(int id) {
        int index = 0;
        while (menuItems[index] != id) {
            index++;
            if (index >= menuItems.length) {
                return 0;
            }
        }
        return index;
    }

    /**
     * Pauses every screen except the boot, loading and 102 screens. busy mirrors credits mode, so
     * update ignores input while the credits show.
     */
    static void requestPause() {
        busy = showingCredits;
        if (screenId != 102 && screenId != 100 && screenId != 101 && !paused) {
            paused = true;
        }
    }

    /**
     * Fonts 0 to 2 share one glyph pair in different colours, and font 0 also sets lineHeight from
     * its spacing. Font 3 uses a second glyph pair. handleLoading loads fonts 1 to 3, so font 0
     * must be loaded before init.
     */
    static void loadFont(int index) {
        switch (index) {
            case 0:
                fonts[0] = new TextRenderer(83, 82, 15270494);
                lineHeight = fonts[0].setSpacing(-2);
                return;
            case 1:
                {
                    fonts[1] = new TextRenderer(83, 82, 16777215);
                    fonts[1].setSpacing(-2);
                    return;
                }
            case 2:
                {
                    fonts[2] = new TextRenderer(83, 82, 7368816);
                    fonts[2].setSpacing(-2);
                    return;
                }
            case 3:
                fonts[3] = new TextRenderer(85, 84, 15270494);
                break;
            default:
                break;
        }
    }

    /**
     * Plain message panel: textId -1 so no answer handling applies, with one soft key labelled 30.
     */
    static void showMessage(String text) {
        textId = -1;
        showText(text, 30, -1, 0);
        GameCanvas.clearKeys();
    }

    static void setOverlayText(int leftText, int rightText) {
        leftTextId = leftText;
        rightTextId = rightText;
        needsFullRedraw = true;
    }

    /**
     * Builds a fresh board. The centre takes difficulty % 3. Each ring is filled from its end with
     * 0, 1, 2 triples; the one or two leftover cells get distinct random values, then 20 random
     * swaps follow. The selection starts on the outer ring in state 6.
     */
    private static void resetCells() {
        int groups = ringPoints.length;
        cellData[0][0] = (byte) (difficulty % 3);
        for (int group = 1; group < groups; group++) {
            int index;
            // Example: a 4-cell ring gets 0, 1, 2 at indexes 3, 2, 1, leaving index 0 for a random
            // value; an 8-cell ring leaves indexes 1 and 0.
            for (index = cellData[group].length - 1; index >= 2; index--) {
                cellData[group][index] = 0;
                index--;
                cellData[group][index] = 1;
                index--;
                cellData[group][index] = 2;
            }
            boolean[] used = new boolean[3];
            for (; index >= 0; index--) {
                int value;
                do {
                    value = GameState.random(3);
                } while (used[value]);
                used[value] = true;
                cellData[group][index] = (byte) value;
            }
            int length;
            if ((length = cellData[group].length) > 1) {
                for (int i = 0; i < 20; i++) {
                    int first = GameState.random(length);
                    int second = GameState.random(length);
                    byte swap = cellData[group][first];
                    cellData[group][first] = cellData[group][second];
                    cellData[group][second] = swap;
                }
            }
        }
        selectedGroup = cellData.length - 1;
        prevGroup = selectedGroup;
        selectedCellIndex = 0;
        prevCell = 0;
        puzzleState = 6;
        stars = 0;
        GameState.slotData[4][5] = 0;
    }

    /**
     * Runs the board. Back leaves unless a cell is being chosen, and an open panel takes the
     * input. States 2 to 5 wait for a number key, the 2-second pause after a choice, or the panel
     * closing. States 0 and 1 spin the outer selection.
     */
    private static void handleCellGame() {
        if (phase != 1 && isBackPressed() && puzzleState != 3) {
            sprites[boardSpriteId] = null;
            buildMenu(45);
            GameCanvas.playSound(4);
            return;
        }
        if (phase == 1) {
            updateScroll();
            return;
        }
        GameState.scrollOffset -= 3;
        if (GameState.scrollOffset < -GameState.scrollPeriod) {
            GameState.scrollOffset += GameState.scrollPeriod;
        }
        if (puzzleState != 0 && puzzleState != 1) {
            if (puzzleState == 5) {
                if (phase == 0) {
                    sprites[boardSpriteId] = null;
                    openGame();
                    return;
                }
            } else if (puzzleState == 4) {
                if (phase == 0) {
                    resetCells();
                    saveGame(-1);
                    sprites[boardSpriteId] = null;
                    setPendingAction(1, 126);
                    return;
                }
            } else if (puzzleState == 3) {
                if (GameCanvas.currentTime() - lastInputTime > 2000L) {
                    puzzleState = 5;
                    showMessage(new StringBuffer().append(GameCanvas.getText(76))
                            .append(GameCanvas.getText(51 + GameState.puzzleType)).toString());
                    return;
                }
            } else {
                // A number key from 1 to candidateCount moves to that candidate and chooses it.
                int choice;
                if (phase == 0 && GameState.pressedNumber() != -1 && (choice = GameState.pressedNumber()) >= 1
                        && choice <= candidateCount) {
                    choice--;
                    frameCount = 0;
                    prevGroup = selectedGroup;
                    prevCell = selectedCellIndex;
                    selectedGroup = candidates[choice][0];
                    selectedCellIndex = candidates[choice][1];
                    candidateCount = 0;
                    selectCell();
                }
                GameCanvas.clearKeys();
            }
            return;
        }
        // Advances the selection by moveAccum in 1/1024 cells, skipping cells of value 3 or more.
        // The ring must hold at least one open cell for the skip loop to end.
        int length = cellData[selectedGroup].length << 10;
        moveStep += moveAccum;
        if (moveStep >= length) {
            moveStep -= length;
        }
        do {
            selectedCellIndex = moveStep >> 10;
            if (cellData[selectedGroup][selectedCellIndex] >= 3) {
                moveStep += 1024;
                if (moveStep >= length) {
                    moveStep -= length;
                }
            }
        } while (cellData[selectedGroup][selectedCellIndex] >= 3);
        if (puzzleState == 0) {
            if (phase == 0 && isConfirmPressed()) {
                puzzleState = 1;
            }
        } else {
            // Slows by 16 per tick, so from full speed (1024) the cell is chosen after 64 ticks.
            moveAccum -= 16;
            prevGroup = selectedGroup;
            prevCell = selectedCellIndex;
            if (moveAccum <= 0) {
                selectCell();
            }
        }
    }

    /**
     * Turns the chosen cell into puzzle settings: its value gives the type, difficulty is capped
     * at 3, and size is 3 minus the ring, capped at 2, so the outer ring plays size 0.
     */
    private static void selectCell() {
        lastInputTime = GameCanvas.currentTime();
        setOverlayText(-1, -1);
        puzzleState = 3;
        GameState.puzzleType = cellData[selectedGroup][selectedCellIndex];
        GameState.difficultySetting = difficulty;
        if (GameState.difficultySetting > 3) {
            GameState.difficultySetting = 3;
        }
        GameState.sizeSetting = 3 - selectedGroup;
        if (GameState.sizeSetting > 2) {
            GameState.sizeSetting = 2;
        }
        GameState.randomSeed = GameState.random(10000);
    }

    /**
     * Enters the board, scaling it once for small or large screens, then picks the next step. A
     * new board starts roaming. A solved cell offers its neighbours, or on the centre finishes the
     * board with trophies and a difficulty step. A failed cell returns to the previous selection.
     */
    public static void openBoard(boolean newGame) {
        if (frozen) {
            changeScreen(17, -1, 25, -1);
        } else {
            changeScreen(17, 26, 25, -1);
        }
        boardSpriteId = 11 + difficulty;
        cellSpriteId = 16 + difficulty;
        loadSprite(boardSpriteId);
        loadSprite(cellSpriteId);
        loadSprite(15);
        // ringPoints is static and scaled in place, so boardScaled keeps this from running twice.
        // E.g. 69% gives (69 << 10) / 100 = 706, and 162 * 706 >> 10 = 111.
        if (!boardScaled && (GameCanvas.screenHeight <= 220 || GameCanvas.screenHeight >= 480)) {
            // Screens up to 160 pixels high use 43%, those from 480 up use 133%, and heights from
            // 161 to 220 use 69%; heights in between keep the stored coordinates.
            int percent;
            if (GameCanvas.screenHeight <= 160) {
                percent = 43;
            } else if (GameCanvas.screenHeight >= 480) {
                percent = 133;
            } else {
                percent = 69;
            }
            boardScaled = true;
            int scale = (percent << 10) / 100;
            for (int group = 0; group < ringPoints.length; group++) {
                for (int point = 0; point < ringPoints[group].length; point += 2) {
                    ringPoints[group][point] = ringPoints[group][point] * scale >> 10;
                    ringPoints[group][point + 1] = ringPoints[group][point + 1] * scale >> 10;
                }
            }
        }
        GameState.loadResource(93);
        drawBoardBackground();
        if (newGame) {
            puzzleState = 0;
            moveStep = 0;
            moveAccum = 1024;
            candidateCount = 0;
            cellSolved = false;
            saveGame(-1);
            showMessage(GameCanvas.getText(65));
        }
        if (cellSolved) {
            if (selectedGroup == 0) {
                puzzleState = 4;
                cellSolved = false;
                // Finishing below 360 stars unlocks trophy 9, and finishing at difficulty 3
                // unlocks trophy 15; below 3 the next difficulty unlocks.
                if (stars < 360) {
                    unlockTrophy(9);
                }
                String message = GameCanvas.getText(68);
                if (difficulty == 3) {
                    unlockTrophy(15);
                }
                if (difficulty < 3) {
                    difficulty++;
                    if (difficulty > maxDifficulty) {
                        maxDifficulty = difficulty;
                    }
                    message = new StringBuffer().append(message).append("\n").append(GameCanvas.getText(90))
                            .toString();
                    if (difficulty < 2) {
                        message = new StringBuffer().append(message).append(GameCanvas.getText(89)).toString();
                    }
                }
                setOverlayText(-1, -1);
                showMessage(message);
                return;
            }
            showCandidates();
            return;
        }
        if (selectedGroup == 0) {
            puzzleState = 4;
            showMessage(GameCanvas.getText(63));
            return;
        }
        // Still on the outer ring: one open cell is chosen at once, none ends the board, and
        // several restart roaming from the current cell.
        if (prevGroup == cellData.length - 1 && selectedGroup == cellData.length - 1) {
            int openCount = 0;
            int lastOpen = -1;
            for (int i = 0; i < cellData[selectedGroup].length; i++) {
                if (cellData[selectedGroup][i] < 3) {
                    openCount++;
                    lastOpen = i;
                }
            }
            if (openCount == 1) {
                selectedCellIndex = lastOpen;
                selectCell();
            } else if (openCount == 0) {
                puzzleState = 4;
                showMessage(GameCanvas.getText(63));
            } else {
                puzzleState = 0;
                moveStep = selectedCellIndex << 10;
                moveAccum = 1024;
                if (!newGame) {
                    showMessage(GameCanvas.getText(65));
                }
            }
            return;
        }
        selectedGroup = prevGroup;
        selectedCellIndex = prevCell;
        showCandidates();
    }

    /**
     * Uses the board sprite, blanking the title strip and any uncovered bottom band. Otherwise
     * draws a filled background with lines linking each ring 3 point to two ring 2 points, and
     * each ring 1 point to three ring 2 points and the centre.
     */
    private static void drawBoardBackground() {
        if (sprites[boardSpriteId] != null) {
            sprites[boardSpriteId].draw(GameState.bufferGraphics, GameState.bufferCenterX, GameState.bufferCenterY, 3);
            GameState.bufferGraphics.setColor(16777215);
            GameState.bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, marginY + lineHeight);
            if (GameCanvas.screenHeight > sprites[boardSpriteId].getHeight()) {
                GameState.bufferGraphics.fillRect(0,
                        GameCanvas.screenHeight - (GameCanvas.screenHeight - sprites[boardSpriteId].getHeight() >> 1),
                        GameCanvas.screenWidth, GameCanvas.screenHeight - sprites[boardSpriteId].getHeight() >> 1);
            }
            GameCanvas.freeMemory();
            return;
        }
        GameState.bufferGraphics.setColor(palette[difficulty]);
        GameState.bufferGraphics.fillRect(0, 0, GameState.bufferWidth, GameState.bufferHeight);
        int offsetY = GameState.bufferCenterY - ringPoints[0][1];
        GameState.bufferGraphics.setClip(0, 0, GameState.bufferWidth, GameState.bufferHeight);
        GameState.bufferGraphics.setColor(palette[difficulty + 8]);
        for (int point = 0; point < ringPoints[3].length; point += 2) {
            int outerX = ringPoints[3][point] + GameState.bufferCenterX;
            int outerY = ringPoints[3][point + 1] + offsetY;
            int innerX = ringPoints[2][point] + GameState.bufferCenterX;
            int innerY = ringPoints[2][point + 1] + offsetY;
            // Ring 2 holds 16 coordinates, so & 0xf wraps the last point back to the first.
            int nextX = ringPoints[2][point + 2 & 0xf] + GameState.bufferCenterX;
            int nextY = ringPoints[2][point + 3 & 0xf] + offsetY;
            GameState.bufferGraphics.drawLine(outerX, outerY, innerX, innerY);
            GameState.bufferGraphics.drawLine(outerX, outerY, nextX, nextY);
            GameState.bufferGraphics.drawLine(innerX, innerY, nextX, nextY);
        }
        for (int point = 0; point < ringPoints[1].length; point += 2) {
            int index = point << 1;
            int x = ringPoints[1][point] + GameState.bufferCenterX;
            int y = ringPoints[1][point + 1] + offsetY;
            GameState.bufferGraphics.drawLine(x, y, ringPoints[2][index] + GameState.bufferCenterX,
                    ringPoints[2][index + 1] + offsetY);
            GameState.bufferGraphics.drawLine(x, y, ringPoints[2][index + 2 & 0xf] + GameState.bufferCenterX,
                    ringPoints[2][index + 3 & 0xf] + offsetY);
            GameState.bufferGraphics.drawLine(x, y, ringPoints[2][index + 4 & 0xf] + GameState.bufferCenterX,
                    ringPoints[2][index + 5 & 0xf] + offsetY);
            GameState.bufferGraphics.drawLine(x, y, ringPoints[0][0] + GameState.bufferCenterX,
                    ringPoints[0][1] + offsetY);
        }
    }

    /**
     * With only difficulty 0 unlocked, the board opens directly without a choice menu.
     */
    private static void openDifficultyMenu() {
        if (maxDifficulty == 0) {
            openBoard(true);
            return;
        }
        changeScreen(23, 26, 25, 45);
        menuItems = new int[maxDifficulty + 1];
        for (int i = 0; i <= maxDifficulty; i++) {
            menuItems[i] = 105 + i;
        }
    }

    /**
     * Any open neighbour puts the board into the number-choice state; with none the board ends in
     * state 4.
     */
    private static void showCandidates() {
        findCandidates();
        if (candidateCount > 0) {
            puzzleState = 2;
            showMessage(GameCanvas.getText(64));
            return;
        }
        puzzleState = 4;
        showMessage(GameCanvas.getText(63));
    }

    /**
     * Paints the loading splash once, falling back to the logo or the wrapped title when art is
     * missing, then redraws the progress bar at the top every frame.
     */
    private static void drawLoadingScreen(Graphics graphics) {
        if (!splashShown) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.resourceStatus(2) != -2) {
                sprites[2].draw(graphics, GameState.centerX, GameState.centerY, 3);
                sprites[2] = null;
                if (sprites[logoSpriteId] != null) {
                    int bottom = GameCanvas.screenHeight - sprites[logoSpriteId].getHeight();
                    if (sprites[25] != null) {
                        bottom -= sprites[25].getHeight();
                    }
                    drawLogo(graphics, bottom);
                }
            } else if (sprites[logoSpriteId] == null) {
                wrapText(GameCanvas.getText(19), GameCanvas.screenWidth, 0);
                fonts[0].drawLines(graphics, textData, GameState.centerX, GameState.centerY,
                        GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 0, 3);
            } else {
                drawLogo(graphics, GameCanvas.screenHeight - logoHeight >> 1);
            }
            GameCanvas.freeMemory();
            splashShown = true;
        }
        drawProgressBar(graphics, introQueue.length, false, 2);
    }

    /**
     * Enters the loading screen and loads the splash, banner and logo sprites before the queue
     * runs.
     */
    private static void startLoading() {
        changeScreen(101, -1, -1, -1);
        queuePos = 0;
        fontLoadIndex = 0;
        loadSprite(2);
        loadSprite(25);
        loadSprite(logoSpriteId);
        GameState.initResources();
    }

    /**
     * With the banner sprite present, it is drawn above the logo and the logo moves down by the
     * banner height.
     */
    private static void drawLogo(Graphics graphics, int y) {
        if (sprites[logoSpriteId] != null) {
            int x = GameCanvas.screenWidth - sprites[logoSpriteId].cellWidth(0) >> 1;
            if (GameCanvas.resourceStatus(25) != -2) {
                sprites[logoSpriteId].draw(graphics, x, y + sprites[25].cellHeight(0), 0);
                sprites[25].draw(graphics, x, y - 2, 0);
                return;
            }
            sprites[logoSpriteId].draw(graphics, x, y, 0);
        }
    }

    /**
     * Confirm is key code 8 or the soft key checked by isSoftKeyA.
     */
    public static boolean isConfirmPressed() {
        if (GameState.isKeyPressed(8)) {
            return true;
        }
        return isSoftKeyA();
    }

    /**
     * Queues the trophy for display only if it is not already unlocked; openTrophies sets the
     * saved bit when it is shown.
     */
    static void unlockTrophy(int trophy) {
        if (!isTrophyUnlocked(trophy)) {
            pendingRewards |= 1 << trophy - 1;
        }
    }

    private static boolean isTrophyUnlocked(int trophy) {
        if ((achievementBits & 1 << trophy - 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Refills the budget and force-spawns all twelve particles at the current origin.
     */
    static void burstParticles() {
        spawnBudget = particles.length;
        for (int i = 0; i < particles.length; i++) {
            spawnParticle(particles[i], true);
        }
    }

    /**
     * Unlocks trophy 13 once column 9 totals at least 36000 seconds across the three modes.
     */
    private static void checkPlayTimeTrophy() {
        int totalSeconds = 0;
        for (int mode = 0; mode < 3; mode++) {
            totalSeconds += statTable[mode][9];
        }
        if (totalSeconds >= 36000) {
            unlockTrophy(13);
        }
    }

    /**
     * Shows the lowest queued trophy first and stores the destination so the trophy screen can
     * come back here. Example: rewards 0b10100 show trophy 3 now and trophy 5 on the next call.
     * With nothing queued it goes straight to the destination.
     */
    static void setPendingAction(int action, int arg) {
        GameState.runState = 1;
        checkPlayTimeTrophy();
        pendingAction = action;
        pendingArg = arg;
        GameState.playMusic(0);
        if (pendingRewards != 0) {
            int trophy = 1;
            int bit = 1;
            while ((pendingRewards & bit) == 0) {
                bit <<= 1;
                trophy++;
            }
            pendingRewards ^= bit;
            openTrophies(trophy);
            return;
        }
        switch (pendingAction) {
            case 1:
                buildMenu(pendingArg);
                return;
            case 16:
                openModeMenu();
                return;
            default:
                GameState.exitToMenu();
                return;
        }
    }

    /**
     * Zero-based day of the year. Example: day 4 of month 2 in a year divisible by 4 is 4 + 31 +
     * 29 = 64.
     */
    private static int addDays(int day, int month, int year) {
        for (int i = 0; i < month; i++) {
            day += daysInMonth[i];
            if ((year & 3) == 0 && i == 1) {
                day++;
            }
        }
        return day;
    }

    /**
     * Writes the value into the selected ring cell; values of 3 or more make the cell
     * unselectable.
     */
    static void setCellValue(byte value) {
        cellData[selectedGroup][selectedCellIndex] = value;
    }

    /**
     * Reports back and optionally plays the back sound.
     */
    private static boolean checkBack(boolean playSound) {
        boolean pressed = isBackPressed();
        if (playSound && pressed) {
            GameCanvas.playSound(4);
        }
        return pressed;
    }

    private static boolean isSoftKeyA() {
        if (GameState.isKeyPressed(3)) {
            return true;
        }
        return false;
    }

    static boolean isBackPressed() {
        if (GameState.isKeyPressed(4)) {
            return true;
        }
        return false;
    }

    private static boolean isLeftKey() {
        if (GameState.isKeyRepeated(2)) {
            return true;
        }
        return false;
    }

    private static boolean isRightKey() {
        if (GameState.isKeyRepeated(5)) {
            return true;
        }
        return false;
    }

    /**
     * Clears the current mode's bit within the low byte. Example: mode 2 masks with 0xff ^ 4 =
     * 0xfb.
     */
    static void clearSavedGame() {
        savedGames &= 0xff ^ 1 << GameState.gameMode;
    }

    static boolean hasSavedGame() {
        if ((savedGames & 1 << GameState.gameMode) != 0) {
            return true;
        }
        return false;
    }
}
