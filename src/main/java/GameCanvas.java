/*
 * Connects the phone to the game. A thread runs a frame loop of about 60 ms: it latches key input,
 * updates GameScreen and, on screen 102, the puzzle in GameState, then paints and waits for the
 * paint to finish. Key events arrive on another thread and are gathered into bit sets under the
 * class lock, so each frame reads one stable snapshot. Through static members that the single
 * constructor fills, it also serves the other classes with text lines, raw resources, image
 * presence checks, record stores and tones.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas: runs the frame loop, turns key codes into the game's key numbers and
 * gives GameScreen its texts, resources, records and sounds.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Set once by the constructor from the full-screen size and read by layout code in the other
     * classes.
     */
    static int screenWidth;
    static int screenHeight;
    private static GameMIDlet midlet;
    private static boolean started;
    private static String[] texts;
    /**
     * Per image id: 0 not yet checked, 1 present, 2 absent, as cached by resourceStatus; ids must
     * stay below 100.
     */
    private static byte[] resourceFlags = new byte[100];
    private static boolean soundEnabled;
    /** Key number bits: pressed since the last frame, down now, and the set read in this frame. */
    private static int pressedKeys;
    /**
     * Bit per key number while that key is down: set on press, cleared on release.
     */
    private static int heldKeys;
    /**
     * Snapshots that latchKeys takes once per frame; frameRepeated is the fresh presses plus the
     * repeat ticks of held keys.
     */
    static int framePressed;
    static int frameRepeated;
    /**
     * Last digit 0-9 pressed since the previous frame, or -1; a second digit in the same frame
     * replaces the first.
     */
    private static int pressedDigit = -1;
    static int frameDigit = -1;
    /**
     * Next repeat deadline per key number; index 0 is never used, because the repeat loop starts
     * at 1.
     */
    private static long[] repeatTimes = new long[11];

    GameCanvas(GameMIDlet owner) {
        midlet = owner;
        // Full-screen mode is set before the size is read, so the stored size covers the whole
        // display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameState.centerX = screenWidth >> 1;
        GameState.centerY = screenHeight >> 1;
    }

    public void run() {
        GameScreen.loadFont(0);
        GameScreen.setCreditsMode(false);
        GameScreen.init();
        // paint checks this flag, so a paint that arrives before GameScreen is initialised draws
        // nothing.
        started = true;
        while (GameState.running) {
            long start = currentTime();
            GameState.now = start;
            latchKeys(start);
            GameScreen.update();
            if (GameScreen.screenId == 102) {
                GameState.updatePuzzle();
            }
            GameState.tick++;
            repaint();
            // Blocks until paint has run, so drawing finishes before the sleep is timed and before
            // the next update changes the state.
            serviceRepaints();
            // Aims at a 60 ms frame: if update and paint took 45 ms the thread sleeps 15. An
            // overrun still sleeps 1 ms.
            long wait = 60 - (currentTime() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop the same way as GameState.running turning false.
                break;
            }
        }
        // Music is stopped before exit, which may hand over a requested URL and then destroys the
        // MIDlet.
        GameState.stopMusic();
        midlet.exit();
    }

    protected void paint(Graphics g) {
        if (started) {
            GameScreen.paint(g);
            if (GameScreen.screenId == 102) {
                GameState.drawPuzzle(g);
            }
        }
    }

    /** Key repeat: a held key repeats 400 ms after its press, then every 100 ms. */
    private static synchronized void latchKeys(long time) {
        // Runs under the same lock as the key callbacks, so a press that lands during a frame goes
        // to the next frame and is not lost.
        framePressed = pressedKeys;
        frameRepeated = pressedKeys;
        pressedKeys = 0;
        frameDigit = pressedDigit;
        pressedDigit = -1;
        for (int key = 1; key < repeatTimes.length; key++) {
            // A key repeats only while held, never in the frame of its fresh press, and only once
            // its deadline has passed. For example, a key pressed at t=1000 repeats at the first
            // frame at or after 1400, then roughly every 100 ms, rounded to frame times.
            if ((heldKeys & 1 << key) != 0 && (framePressed & 1 << key) == 0 && time >= repeatTimes[key]) {
                frameRepeated |= 1 << key;
                repeatTimes[key] = time + 100;
            }
        }
    }

    /**
     * Returns a key number 1-9, or 0 for none: the codes -6 and -7 first, then star and pound,
     * then the device's game actions.
     */
    private int keyNumber(int keyCode) {
        switch (keyCode) {
            case -6:
                return 3;
            case -7:
                return 4;
            case KEY_STAR:
                return 7;
            case KEY_POUND:
                return 9;
            default:
                break;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for codes that are not valid key
            // codes; those map to 0.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 5;
            case DOWN:
                return 6;
            case FIRE:
                return 8;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // Digits are kept apart from the key bits and are never held or repeated.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            pressedDigit = keyCode - KEY_NUM0;
            return;
        }
        int key = keyNumber(keyCode);
        if (key != 0) {
            pressedKeys |= 1 << key;
            heldKeys |= 1 << key;
            // The first repeat comes 400 ms after the press.
            repeatTimes[key] = currentTime() + 400;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
            // An unknown code maps to 0 and clears only bit 0, which no key uses.
            heldKeys &= ~(1 << keyNumber(keyCode));
        }
    }

    static boolean isKeyHeld(int key) {
        return (heldKeys & 1 << key) != 0;
    }

    /**
     * Drops all pending and held input, so a key still down across a screen change does nothing on
     * the new screen until it is pressed again.
     */
    static synchronized void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        framePressed = 0;
        frameRepeated = 0;
        pressedDigit = -1;
        frameDigit = -1;
    }

    /** Line id of the text resource; a backslash-n in it stands for a line break. */
    static String getText(int id) {
        // The file is loaded on first use. If it is missing, readText gives an empty string and
        // split gives one empty line, so any id above 0 then throws.
        if (texts == null) {
            texts = split(readText("/texts.txt"));
        }
        return texts[id];
    }

    private static String readText(String name) {
        try {
            return new String(readResource(name), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Cuts the text at each newline, drops carriage returns, and turns the two characters
     * backslash and n into a real line break. For example, a, backslash, n, b, CR, LF, c gives the
     * lines "a\nb" and "c". A trailing newline gives a final empty line.
     */
    private static String[] split(String all) {
        // There is one more line than there are newlines.
        int count = 1;
        for (int i = 0; i < all.length(); i++) {
            if (all.charAt(i) == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            StringBuffer line = new StringBuffer();
            for (int c = start; c < end; c++) {
                if (all.charAt(c) == '\\' && c + 1 < end && all.charAt(c + 1) == 'n') {
                    line.append('\n');
                    c++;
                } else if (all.charAt(c) != '\r') {
                    line.append(all.charAt(c));
                }
            }
            lines[i] = line.toString();
            // Moves past the newline itself.
            start = end + 1;
        }
        return lines;
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            byte[] data = new byte[1024];
            int length = 0;
            int read;
            // The doubling below keeps free room above zero, so read returns 0 only in odd cases,
            // and the loop normally ends on -1 at end of stream.
            while ((read = in.read(data, length, data.length - length)) > 0) {
                length += read;
                if (length == data.length) {
                    // When the buffer fills it is doubled, 1024 then 2048 then 4096, and the
                    // result is copied into an array of exactly the length read.
                    byte[] larger = new byte[length << 1];
                    System.arraycopy(data, 0, larger, 0, length);
                    data = larger;
                }
            }
            in.close();
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    static String imageName(int id) {
        return new StringBuffer().append("/s").append(id).append(".png").toString();
    }

    /** -2 where image resource id is absent, else 0. */
    static int resourceStatus(int id) {
        if (resourceFlags[id] == 0) {
            // The stream is opened only once per id; after that the cached flag answers.
            resourceFlags[id] = (byte) (GameCanvas.class.getResourceAsStream(imageName(id)) == null ? 2 : 1);
        }
        return resourceFlags[id] == 2 ? -2 : 0;
    }

    static void saveRecord(int id, byte[] data) {
        try {
            // Each id has its own record store named r plus the id, holding one record: record 1,
            // added on the first save and overwritten after that.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("r").append(id).toString(),
                    true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed write leaves the older record.
        }
    }

    static byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("r").append(id).toString(),
                    false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /** A short tone, its pitch by id: 4 back, 12 move, 17 change, 18 panel, 20 trophy. */
    static void playSound(int id) {
        if (soundEnabled) {
            try {
                // MIDP tone: note 60 is middle C, so the id raises the pitch in semitones; each
                // tone lasts 60 ms at volume 50.
                Manager.playTone(60 + id, 60, 50);
            } catch (Throwable t) {
                // No tone on this phone.
            }
        }
    }

    static void freeMemory() {
        System.gc();
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }
}
