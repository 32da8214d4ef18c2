/*
 * Lifecycle glue: the first startApp builds the canvas and its loop thread, pauseApp asks
 * GameScreen to pause, destroyApp stops the loop, and the loop's final call to exit finishes the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas full screen and runs its loop in a thread of its own. When the
 * loop ends, a requested URL is handed to the phone before the MIDlet closes.
 */
public class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each resume; the null check keeps a single canvas and a single
        // loop thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        GameScreen.requestPause();
    }

    protected void destroyApp(boolean unconditional) {
        // Only clears the flag; the loop thread then stops the music and calls exit.
        GameState.running = false;
    }

    void exit() {
        if (GameScreen.requestedUrl != null) {
            try {
                platformRequest(GameScreen.requestedUrl);
            } catch (Exception e) {
                // The phone cannot open the URL: the game still closes.
            }
        }
        notifyDestroyed();
    }
}
