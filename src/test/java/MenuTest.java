/*
 * Tests the trial's menu screens on one program start; NAME_ASCENDING runs them in name order, and
 * each returns to screen 1 for the next. They cover help pages, the About key code, sound options,
 * the trophy grid, pausing and held-key repeat. The tests whose names start with z run last: the
 * repeat test leaves the menu cursor moved, and the last two call TextRenderer and GameCanvas
 * records directly without keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial's menu screens, one program start; each test begins and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        GameHarness.startToMenu(false);
    }

    @Test
    public void helpMenuShowsEachOfItsFivePagesAndScrollsALongOne() {
        GameHarness.choose(3);
        assertEquals(15, GameScreen.screenId);
        // The help menu lists five pages by text id.
        assertArrayEquals(new int[] {51, 52, 53, 87, 86}, GameScreen.menuItems);
        for (int page = 0; page < 5; page++) {
            // Each FIRE opens page screen 2 with more than one page; page 3 is also scrolled with
            // DOWN, and SOFT_RIGHT must bring the cursor back to the same row before DOWN moves to
            // the next.
            GameHarness.press(GameHarness.FIRE);
            assertEquals(2, GameScreen.screenId);
            assertTrue(GameScreen.pageCount > 1);
            if (page == 3) {
                GameHarness.press(GameHarness.DOWN);
                assertTrue(GameScreen.pageIndex > 0);
            }
            GameHarness.press(GameHarness.SOFT_RIGHT);
            assertEquals(15, GameScreen.screenId);
            assertEquals(page, GameScreen.cursorIndex);
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void aboutShowsTheCreditsAndItsKeyCodeTurnsTheCheatsOn() {
        GameHarness.choose(4);
        assertEquals(4, GameScreen.screenId);
        // The first five digits of the code must not yet turn the cheats on; only the sixth, '3',
        // does.
        GameHarness.pressAll('4', '6', '2', '8', '7');
        assertFalse(GameState.cheatsEnabled);
        GameHarness.press('3');
        assertTrue(GameState.cheatsEnabled);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void soundOptionsToggleAndResetProgressAsks() {
        GameHarness.choose(9);
        assertArrayEquals(new int[] {10, 91, 103}, GameScreen.menuItems);
        // FIRE on row 0 turns sound off and changes its label from 10 to 11; RIGHT on row 1 turns
        // music off, changing 91 to 92.
        GameHarness.press(GameHarness.FIRE);
        assertFalse(GameScreen.soundOn);
        assertEquals(11, GameScreen.menuItems[0]);
        GameHarness.pressAll(GameHarness.DOWN, GameHarness.RIGHT);
        assertFalse(GameScreen.musicOn);
        assertEquals(92, GameScreen.menuItems[1]);
        // Row 2 asks a question; yes must turn both sound and music back on and keep the cursor on
        // row 2.
        GameHarness.pressAll(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.panelShown();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.panelGone();
        assertEquals(3, GameScreen.screenId);
        assertTrue(GameScreen.soundOn && GameScreen.musicOn);
        assertEquals(2, GameScreen.cursorIndex);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void trophiesCursorMovesThroughTheGridWithANameAndDescriptionEach() {
        GameHarness.choose(153);
        assertEquals(22, GameScreen.screenId);
        // The asserts trace a grid that wraps at its edges: RIGHT 0 to 1, UP 1 to 13, LEFT LEFT 13
        // to 12 to 15, DOWN 15 to 3. This fits four columns of sixteen entries.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameScreen.cursorIndex);
        GameHarness.press(GameHarness.UP);
        assertEquals(13, GameScreen.cursorIndex);
        GameHarness.pressAll(GameHarness.LEFT, GameHarness.LEFT);
        assertEquals(15, GameScreen.cursorIndex);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(3, GameScreen.cursorIndex);
        for (int trophy = 0; trophy < 16; trophy++) {
            // Each of the sixteen trophies needs a non-empty text at 154 + n and at 170 + n.
            assertTrue(GameCanvas.getText(154 + trophy).length() > 0 && GameCanvas.getText(170 + trophy).length() > 0);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void pauseShowsThePausedPageUntilFire() {
        int cursor = GameScreen.cursorIndex;
        // pauseApp is called directly and paused is read at once, before any key. While paused,
        // DOWN must not move the cursor, and FIRE must clear paused.
        GameHarness.midlet.pauseApp();
        boolean paused = GameScreen.paused;
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(paused);
        assertEquals(cursor, GameScreen.cursorIndex);
        assertFalse(GameScreen.paused);
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void zHeldKeyRepeatsAfterADelay() {
        GameHarness.choose(126);
        // Opens item 126 and returns with SOFT_RIGHT so the menu cursor starts from row 0.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.canvas.keyPressed(GameHarness.DOWN);
        // A 250 ms hold must move the cursor exactly once, so repeat must not begin within that
        // time.
        GameHarness.sleep(250);
        GameHarness.canvas.keyReleased(GameHarness.DOWN);
        GameHarness.frames(2);
        assertEquals(1, GameScreen.cursorIndex);
        GameHarness.canvas.keyPressed(GameHarness.DOWN);
        // An 800 ms hold must give between 3 and 6 moves; the range leaves room for timing slack.
        GameHarness.sleep(800);
        GameHarness.canvas.keyReleased(GameHarness.DOWN);
        GameHarness.frames(2);
        int moves = GameScreen.cursorIndex - 1;
        assertTrue("moves " + moves, moves >= 3 && moves <= 6);
    }

    @Test
    public void zWordWrapBreaksAtSpacesNewLinesAndCutsLongWords() {
        TextRenderer font = new TextRenderer(85, 84, 0);
        // At exactly the string's width the text fits on one line; one pixel less breaks it at the
        // space into two lines.
        int width = font.stringWidth("puzzle game");
        assertEquals(1, font.countLines(font.encode("puzzle game"), width));
        assertEquals(2, font.countLines(font.encode("puzzle game"), width - 1));
        // Two newlines give three lines, so the empty line between them counts.
        assertEquals(3, font.countLines(font.encode("puzzle\n\ngame"), width));
        // At width 0 the word "ab" is cut into two lines rather than looping or returning zero.
        assertEquals(2, font.countLines(font.encode("ab"), 0));
    }

    @Test
    public void zRecordsRoundTrip() {
        // Record 30 starts absent in the in-memory store; the second save must replace the first,
        // not append to it.
        assertNull(GameCanvas.loadRecord(30));
        GameCanvas.saveRecord(30, new byte[] {1, 2, 3});
        GameCanvas.saveRecord(30, new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, GameCanvas.loadRecord(30));
    }
}
