/*
 * Checks the first trial start and the trial main menu. After the splash and loading, the queue
 * must stand at position 21 and the shown panel's text must span more than a third of the panel.
 * SOFT_LEFT then turns sound on and leads to screen 1 with its seven items.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadingAndSoundYesReachTheTrialMainMenu() {
        // This is set before start so that the run is a trial.
        GameState.fullVersion = false;
        GameHarness.start(false);
        assertEquals(21, GameScreen.queuePos);
        // A span wider than a third of the panel rules out text wrapped one letter per line.
        assertTrue(questionTextWidth() > GameScreen.panelWidth / 3);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.until(() -> GameScreen.screenId == 1, 5000);
        assertTrue(GameScreen.soundOn);
        assertArrayEquals(new int[] {126, 153, 9, 3, 4, 17, 21}, GameScreen.menuItems);
    }

    /**
     * Draws the shown panel as the game does and measures its text in the panel's colour, leaving
     * out the frame's full border rows and its last column: one line across, not a letter a line.
     */
    private static int questionTextWidth() {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameScreen.drawScrollPanel(image.getGraphics());
        // The row stops short of the panel's width by one cell of sprite 10, so the frame's last
        // column is never scanned.
        int[] row = new int[GameScreen.panelWidth - GameScreen.sprites[10].cellWidth(1)];
        int left = row.length;
        int right = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            int first = -1;
            int last = -1;
            boolean border = true;
            for (int x = 0; x < row.length; x++) {
                // A row in which every pixel matches the colour stays marked as a border and is
                // skipped. Otherwise the first and last matching pixels bound that row's text.
                if ((row[x] & 0xffffff) != 15270494) {
                    border = false;
                } else if (first < 0) {
                    first = last = x;
                } else {
                    last = x;
                }
            }
            if (first >= 0 && !border) {
                left = Math.min(left, first);
                right = Math.max(right, last);
            }
        }
        // If no row qualifies, left stays at the row length and right at 0, so the result is
        // negative and the width check fails.
        return right - left;
    }
}
