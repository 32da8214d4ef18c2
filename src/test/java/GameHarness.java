import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's headless mode with the system class loader,
 * and sends keys to its canvas. One program start per test class (surefire forks per class).
 */
final class GameHarness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static GameCanvas canvas;
    static GameMIDlet midlet;

    private GameHarness() {
    }

    /** Starts the program and waits for the sound question; full sets the trial flag first. */
    static void start(boolean full) {
        GameState.fullVersion = full;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        until(() -> GameScreen.screenId == 103 && GameScreen.phase == 1 && GameScreen.scrollPos == 0, 20000);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the program and answers yes to the sound question: the main menu. */
    static void startToMenu(boolean full) {
        start(full);
        press(SOFT_LEFT);
        until(() -> GameScreen.screenId == 1 && GameScreen.phase == 0, 5000);
    }

    static void until(BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameScreen.screenId + " phase " + GameScreen.phase);
            }
            sleep(10);
        }
    }

    static void frames(int count) {
        int target = GameState.tick + count;
        until(() -> GameState.tick >= target || !GameState.running, 5000);
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void pressAll(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Moves the main menu's cursor to the item with text id item and selects it. */
    static void choose(int item) {
        for (int i = 0; i < GameScreen.menuItems.length && GameScreen.menuItems[GameScreen.cursorIndex] != item; i++) {
            press(DOWN);
        }
        if (GameScreen.menuItems[GameScreen.cursorIndex] != item) {
            throw new AssertionError("no menu item " + item);
        }
        press(FIRE);
    }

    /** Waits until a panel has slid fully in, then until it has gone. */
    static void panelShown() {
        until(() -> GameScreen.phase == 1 && GameScreen.scrollPos == 0, 5000);
    }

    static void panelGone() {
        until(() -> GameScreen.phase == 0, 5000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
