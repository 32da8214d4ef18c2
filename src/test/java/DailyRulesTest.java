/*
 * Calls GameScreen.recordDayResult directly on the static day arrays, with no harness running.
 * clear sets every dayStatus entry to 17185 and empties both trophy masks, so a recorded day shows
 * as an entry below 17185. pick sets the day, the zero-based month and the year counted from 2009.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** The calendar's day records, run without the phone. */
public class DailyRulesTest {
    private final LocalDate now = LocalDate.now(ZoneOffset.UTC);

    @Before
    public void clear() {
        Arrays.fill(GameScreen.dayStatus, 17185);
        GameScreen.achievementBits = 0;
        GameScreen.pendingRewards = 0;
    }

    private static void pick(int day, LocalDate month) {
        GameScreen.pickDay = day;
        GameScreen.pickMonth = month.getMonthValue() - 1;
        GameScreen.pickYear = month.getYear() - 2009;
    }

    @Test
    public void aResultLandsOnTheCurrentOrPreviousMonthAndTheFirstScoreStays() {
        pick(4, now);
        // The first result for day 4 of this month is stored and counted in monthTotal. A second
        // result for the same day returns false and keeps 1234.
        assertTrue(GameScreen.recordDayResult(1234));
        assertEquals(1234, GameScreen.dayStatus[4]);
        assertEquals(1234, GameScreen.monthTotal);
        assertFalse(GameScreen.recordDayResult(999));
        assertEquals(1234, GameScreen.dayStatus[4]);
        // Day 4 of last month lands at index 35 (31 + 4) and stays out of monthTotal. A result two
        // months back still returns true, yet only two entries change.
        pick(4, now.minusMonths(1));
        assertTrue(GameScreen.recordDayResult(555));
        assertEquals(555, GameScreen.dayStatus[35]);
        assertEquals(1234, GameScreen.monthTotal);
        pick(4, now.minusMonths(2));
        assertTrue(GameScreen.recordDayResult(777));
        assertEquals(2, Arrays.stream(GameScreen.dayStatus).filter(status -> status < 17185).count());
    }

    @Test
    public void monthTotalsOfTwentyAndEightyThousandGiveTheirTrophies() {
        // Days 0 to 2 at 5000 each plus 4999 makes 19999, which gives no trophy; adding 1 on day 4
        // reaches 20000 and bit 10.
        Arrays.fill(GameScreen.dayStatus, 0, 3, 5000);
        pick(3, now);
        GameScreen.recordDayResult(4999);
        assertEquals(0, GameScreen.pendingRewards);
        GameScreen.dayStatus[4] = 17185;
        pick(4, now);
        GameScreen.recordDayResult(1);
        assertEquals(1 << 10, GameScreen.pendingRewards);
        // Eleven more days at 5000 plus 5000 on day 16 brings the total from 20000 to 80000, which
        // adds bit 11.
        Arrays.fill(GameScreen.dayStatus, 5, 16, 5000);
        pick(16, now);
        GameScreen.recordDayResult(5000);
        assertEquals(1 << 10 | 1 << 11, GameScreen.pendingRewards);
    }
}
