/*
 * Runs the daily challenge (menu item 44) in name order through the harness, each test going on
 * from the previous one's screen. It covers browsing the calendar, playing and scoring today's
 * puzzle, quitting and resuming or restarting it, and a save whose date is rewritten to check how
 * days shift and how the streak counts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The daily challenge in the full version, reached by this test's own call, with the cheats on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DailyTest {
    @BeforeClass
    public static void start() {
        GameHarness.startWithCheats("memory");
    }

    private static int days() {
        // The length of the current month, with February (month 1) one day longer when currentYear
        // is a multiple of 4.
        return GameScreen.daysInMonth[GameScreen.currentMonth]
                + (GameScreen.currentMonth == 1 && (GameScreen.currentYear & 3) == 0 ? 1 : 0);
    }

    @Test
    public void aCalendarOpensOnTodayBrowsesBackAMonthAndOpensOnlyDaysUpToToday() {
        GameHarness.choose(44);
        assertEquals(18, GameScreen.screenId);
        assertEquals(GameScreen.currentMonth, GameScreen.viewMonth);
        assertEquals(GameScreen.today, GameScreen.selectedDay);
        // The row holding today: with today 10 and weekday 3, (10 + 3) / 7 gives row 1.
        assertEquals((GameScreen.today + GameScreen.currentWeekday) / 7, GameScreen.cursorRow);
        int[] table = GameScreen.dayChallenges.clone();
        int[] types = new int[4];
        for (int day = 0; day < days(); day++) {
            // The bits above 12 are the puzzle type and the low 12 bits are the seed, as test b
            // confirms. This month needs ten days of type 1, three of type 2, none of type 3, and
            // the rest type 0.
            types[table[day] >> 12]++;
        }
        assertArrayEquals(new int[] {days() - 13, 10, 3, 0}, types);
        while (GameScreen.cursorRow > 0) {
            GameHarness.press(GameHarness.UP);
        }
        // One UP past row 0 shows the previous month on its last row. FIRE there opens nothing,
        // and DOWN comes back with the challenge table unchanged.
        GameHarness.press(GameHarness.UP);
        assertEquals((GameScreen.currentMonth + 11) % 12, GameScreen.viewMonth);
        assertEquals(GameScreen.lastCalendarRow, GameScreen.cursorRow);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(18, GameScreen.screenId);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(GameScreen.currentMonth, GameScreen.viewMonth);
        assertArrayEquals(table, GameScreen.dayChallenges);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.choose(44);
        // Only when tomorrow is in this month and not in the last column: selecting it with FIRE
        // must keep screen 18, and LEFT returns to today.
        if (GameScreen.today + 1 < days() && (GameScreen.today + GameScreen.currentWeekday) % 7 < 6) {
            GameHarness.pressAll(GameHarness.RIGHT, GameHarness.FIRE);
            assertEquals(GameScreen.today + 1, GameScreen.selectedDay);
            assertEquals(18, GameScreen.screenId);
            GameHarness.press(GameHarness.LEFT);
        }
        assertEquals(GameScreen.today, GameScreen.selectedDay);
    }

    @Test
    public void bADayIsStartedPlayedAndSolvedWithTheDailyBonusAndItsScoreRecorded() {
        int day = GameScreen.today;
        int challenge = GameScreen.dayChallenges[day];
        GameHarness.press(GameHarness.FIRE);
        assertEquals(21, GameScreen.screenId);
        GameHarness.press(GameHarness.RIGHT);
        assertArrayEquals(new int[] {59}, GameScreen.menuItems);
        GameHarness.press(GameHarness.FIRE);
        // Starting writes 17186 into today's entry before the puzzle opens. The puzzle's type and
        // seed come from the day's challenge, at size 2.
        assertEquals(17186, GameScreen.dayStatus[day]);
        GameHarness.until(() -> GameScreen.screenId == 102, 10000);
        GameHarness.settled();
        assertEquals(challenge >> 12, GameState.puzzleType);
        assertEquals(challenge & 0xfff, GameState.randomSeed);
        assertEquals(2, GameState.sizeSetting);
        GameHarness.pauseMenuChoose(118);
        GameHarness.until(() -> GameScreen.screenId == 6, 10000);
        assertTrue(GameState.dailyBonus);
        // The daily bonus adds 1000 to the time and accuracy scores. The total becomes the day's
        // entry and the month total, and the trophy screens then grant bit 7.
        assertEquals(GameState.timeScore + GameState.accuracyScore + 1000, GameState.totalScore);
        assertEquals(GameState.totalScore, GameScreen.dayStatus[day]);
        assertEquals(GameState.totalScore, GameScreen.monthTotal);
        GameHarness.settled();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.skipTrophies();
        assertEquals(18, GameScreen.screenId);
        assertTrue((GameScreen.achievementBits & 1 << 7) != 0);
    }

    @Test
    public void cAQuitDailyIsContinuedOrStartedAgain() {
        // Replaying today's puzzle gives no bonus. After a quit, yes to item 44 resumes the same
        // seed, while SOFT_RIGHT and yes throw the save away and clear bit 3.
        GameHarness.pressAll(GameHarness.FIRE, GameHarness.FIRE);
        GameHarness.until(() -> GameScreen.screenId == 102, 10000);
        GameHarness.settled();
        assertFalse(GameState.dailyBonus);
        int seed = GameState.randomSeed;
        GameHarness.quitPuzzle();
        GameHarness.choose(44);
        GameHarness.answerYes();
        GameHarness.until(() -> GameScreen.screenId == 102, 10000);
        GameHarness.settled();
        assertEquals(seed, GameState.randomSeed);
        GameHarness.quitPuzzle();
        GameHarness.choose(44);
        GameHarness.panelShown();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.answerYes();
        assertEquals(18, GameScreen.screenId);
        assertEquals(0, GameScreen.savedGames & 1 << 3);
    }

    /** Rewrites the saved date of record 0 and loads it again, as a start on that later day does. */
    private static void loadSavedOn(LocalDate saved, int streak) {
        // Record 0 holds the streak at byte 14 and the date as day - 1, month - 1 and year - 2009
        // at bytes 18 to 20.
        GameScreen.saveGame(-1);
        GameHarness.settled();
        byte[] data = GameCanvas.loadRecord(0);
        data[14] = (byte) streak;
        data[18] = (byte) (saved.getDayOfMonth() - 1);
        data[19] = (byte) (saved.getMonthValue() - 1);
        data[20] = (byte) (saved.getYear() - 2009);
        GameCanvas.saveRecord(0, data);
        GameScreen.loadGame(-1);
    }

    @Test
    public void dAMonthOldSaveShiftsItsDaysAndAFifthDayInARowGivesTheStreakTrophy() {
        LocalDate now = LocalDate.now(ZoneOffset.UTC);
        int score = GameScreen.dayStatus[GameScreen.today];
        loadSavedOn(now.minusMonths(1), 1);
        // A save from a month ago moves today's score to index today + 31 and resets today's
        // entry.
        assertEquals(score, GameScreen.dayStatus[GameScreen.today + 31]);
        assertEquals(17185, GameScreen.dayStatus[GameScreen.today]);
        assertEquals(0, GameScreen.pendingRewards & 1 << 9);
        // A save from yesterday with a streak of 4 makes today the fifth day in a row, which
        // queues bit 9.
        loadSavedOn(now.minusDays(1), 4);
        assertTrue((GameScreen.pendingRewards & 1 << 9) != 0);
    }
}
