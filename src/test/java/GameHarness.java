/*
 * Drives the game headless in MicroEmulator the way key presses would on a phone. start loads the
 * game with the system class loader, so tests read and write GameScreen and GameState statics
 * directly and pace themselves on GameState.tick. restart loads it a second time in a separate
 * loader: from then on only field, setField and freshPress reach that program, by reflection and
 * by sleeping. Waits are polls with a timeout, and a timeout fails the test with the current
 * screen and phase. Most helpers assume the program is idle on a known screen.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's headless mode with the system class loader,
 * and sends keys to its canvas. One program start per test class (surefire forks per class).
 */
final class GameHarness {
    /**
     * Raw key codes passed to keyPressed; digit keys are sent as their char values, such as '4'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * canvas and midlet belong to the first start; loader is set only by restart, so field and
     * setField work only after a restart.
     */
    static GameCanvas canvas;
    static GameMIDlet midlet;
    static ClassLoader loader;
    private static Displayable freshCanvas;

    private GameHarness() {
    }

    /** Starts the program and waits for the sound question; full sets the trial flag first. */
    static void start(boolean full) {
        start(full, "memory");
    }

    /** With rms "file" the records stay in a folder of this test class's own, for a restart. */
    static void start(boolean full, String rms) {
        // Set before Headless.main, so the flag is already in place when the game starts.
        GameState.fullVersion = full;
        // nanoTime gives every start a new home folder, so a start never finds records left by an
        // earlier one.
        File home = new File("target/home-" + rms + System.nanoTime());
        System.setProperty("user.home", home.getAbsolutePath());
        // With the system class loader, the game's classes are the ones this harness compiles
        // against, which is why GameScreen.screenId can be read directly.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Screen 103 fully slid in (phase 1, scrollPos 0) is the sound question; the canvas is
        // fetched only then, once it is the current Displayable.
        until(() -> GameScreen.screenId == 103 && GameScreen.phase == 1 && GameScreen.scrollPos == 0, 20000);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the program and answers yes to the sound question: the main menu. */
    static void startToMenu(boolean full) {
        startToMenu(full, "memory");
    }

    private static void startToMenu(boolean full, String rms) {
        start(full, rms);
        press(SOFT_LEFT);
        // phase 0 means no panel is showing, so the menu takes keys.
        until(() -> GameScreen.screenId == 1 && GameScreen.phase == 0, 5000);
    }

    /** The full version (this test's own call) on the main menu, the cheats turned on by About's key code. */
    static void startWithCheats(String rms) {
        startToMenu(true, rms);
        choose(4);
        pressAll('4', '6', '2', '8', '7', '3', SOFT_RIGHT);
    }

    /** Answers yes to the question sliding in and waits until any save is done. */
    static void answerYes() {
        // The panel must be fully in before the key is sent; settled afterwards lets the caller
        // see any save that the answer starts.
        panelShown();
        press(SOFT_LEFT);
        settled();
    }

    static void pauseMenuChoose(int item) {
        // SOFT_LEFT opens the pause menu; choose then works on whatever menuItems and cursorIndex
        // that screen shows.
        press(SOFT_LEFT);
        choose(item);
    }

    static void quitPuzzle() {
        pauseMenuChoose(73);
        answerYes();
    }

    /** Solves the puzzle with the cheat and goes on from the result screen; returns the trophies shown. */
    static int solveWithCheat() {
        pauseMenuChoose(118);
        // Screen 6 must be settled before FIRE moves on; each trophy screen after it is counted by
        // skipTrophies.
        until(() -> GameScreen.screenId == 6, 10000);
        settled();
        press(FIRE);
        return skipTrophies();
    }

    static int skipTrophies() {
        int shown = 0;
        // Each pass over screen 22 counts one trophy and dismisses it, until some other screen
        // follows; PuzzleFullTest expects 6 after its expert solve.
        while (GameScreen.screenId == 22) {
            shown++;
            settled();
            press(FIRE);
        }
        return shown;
    }

    /**
     * Starts the program again in a class loader of its own, so that nothing static carries over
     * from the first start, only the records; its fields are read through field().
     */
    static void restart(boolean full) {
        midlet = null;
        // With appclasspath the game is loaded in a class loader of its own, so GameScreen and
        // GameState named in this class still mean the first start's classes.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "GameMIDlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Written through the new loader before the waits below; the first start's copy of the
        // flag does not reach this program.
        setField("GameState", "fullVersion", full);
        until(() -> ((Integer) field("GameScreen", "screenId")) == 103, 20000);
        // Kept for freshPress, because the harness's own GameCanvas type is not the class of this
        // canvas.
        freshCanvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static Object field(String className, String name) {
        try {
            // The class is looked up through the restarted program's loader, and setAccessible
            // reaches private fields; any reflective failure becomes an AssertionError so the test
            // fails.
            Field field = loader.loadClass(className).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(String className, String name, Object value) {
        try {
            Field field = loader.loadClass(className).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A key sent to the restarted program's canvas. */
    static void freshPress(int keyCode) {
        try {
            // keyPressed and keyReleased are called on the platform's Canvas class, which both
            // loaders share. Sleeps replace frames because GameState.tick here belongs to the
            // first start.
            Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
            Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
            pressed.setAccessible(true);
            released.setAccessible(true);
            pressed.invoke(freshCanvas, keyCode);
            sleep(200);
            released.invoke(freshCanvas, keyCode);
            sleep(100);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the loop has ended and the MIDlet has closed. */
    static void programEnded() {
        // Done once the current MIDlet is no longer the one saved by start.
        until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    static void until(BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // Polls every 10 ms; the timeout message names screen and phase to show where the program
        // stopped.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameScreen.screenId + " phase " + GameScreen.phase);
            }
            sleep(10);
        }
    }

    static void frames(int count) {
        // Stops early once running is false, so a key that ends the program does not make press
        // time out.
        int target = GameState.tick + count;
        until(() -> GameState.tick >= target || !GameState.running, 5000);
    }

    static void press(int keyCode) {
        // The key is held for two ticks and released one tick before returning, so the loop sees
        // press and release in separate frames.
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
        // At most one DOWN per menu item, so an item that is never reached fails with an error
        // instead of looping forever.
        for (int i = 0; i < GameScreen.menuItems.length && GameScreen.menuItems[GameScreen.cursorIndex] != item; i++) {
            press(DOWN);
        }
        if (GameScreen.menuItems[GameScreen.cursorIndex] != item) {
            throw new AssertionError("no menu item " + item);
        }
        press(FIRE);
    }

    /** Moves the puzzle's cursor with the arrow keys. */
    static void moveTo(int row, int column) {
        // Rows are matched first, then columns; there is no limit, so the target must be reachable
        // with the arrow keys.
        while (GameState.selectedRow != row) {
            press(GameState.selectedRow < row ? DOWN : UP);
        }
        while (GameState.selectedColumn != column) {
            press(GameState.selectedColumn < column ? RIGHT : LEFT);
        }
    }

    /** The first cell in reading order whose given-ness is given. */
    static int[] findCell(boolean given) {
        // Cell indices run in reading order: on a 9 by 9 grid, cell 11 is row 1, column 2.
        for (int cell = 0; cell < GameState.size * GameState.size; cell++) {
            if (GameState.givens[cell / GameState.size][cell % GameState.size] == given) {
                return new int[] {cell / GameState.size, cell % GameState.size};
            }
        }
        throw new AssertionError("no such cell");
    }

    /** Waits until a panel has slid fully in, then until it has gone. */
    static void panelShown() {
        until(() -> GameScreen.phase == 1 && GameScreen.scrollPos == 0, 5000);
    }

    static void panelGone() {
        until(() -> GameScreen.phase == 0, 5000);
    }

    /** Waits until no save is pending and no panel shows. */
    static void settled() {
        // pendingState 0 is taken to mean no save is in progress; both conditions must hold at the
        // same poll.
        until(() -> GameScreen.pendingState == 0 && GameScreen.phase == 0, 5000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
