/*
 * Parses a sprite's frame table into a flat int array of four numbers per frame and draws
 * rectangles cut from one shared image. load reads and parses only the table. init must run before
 * any drawing, because drawRegion hands the image field to Graphics.drawRegion. draw places frame
 * 0 by anchor bits, while drawFrame places any frame by the hotspot flag, and both end in
 * drawRegion with that frame's offset into the array.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image resource (/s<id>.png) cut into frames by its frame table (/s<id>.txt): the hotspot
 * (1 the centre of each frame, 0 its top-left corner), then x, y, width and height per frame.
 */
public final class Sprite {
    private int id;
    /**
     * x, y, width and height for each frame, with frame n starting at index 4n; the leading
     * hotspot number is not kept here.
     */
    private int[] frames;
    private boolean centred;
    private Image image;

    static Sprite load(int id, int variant) throws IOException {
        byte[] table = GameCanvas.readResource(new StringBuffer().append("/s").append(id).append(".txt").toString());
        if (table == null) {
            throw new IOException("no frame table");
        }
        // Every number except the last needs a digit and a separator, so n numbers take at least
        // 2n - 1 bytes and n is never more than table.length / 2 + 1.
        int[] numbers = new int[table.length / 2 + 1];
        int count = 0;
        // -1 means no digits are pending. Because the loop runs one step past the end, a last
        // number with no separator after it is still stored. For example, "1 0 0 16 16" gives
        // count 5, centred true and frames {0, 0, 16, 16}.
        int value = -1;
        for (int i = 0; i <= table.length; i++) {
            if (i < table.length && table[i] >= '0' && table[i] <= '9') {
                // Any non-digit byte ends a number, '-' included, so every parsed value is zero or
                // more.
                value = (value < 0 ? 0 : value * 10) + table[i] - '0';
            } else if (value >= 0) {
                numbers[count++] = value;
                value = -1;
            }
        }
        Sprite sprite = new Sprite();
        sprite.id = id;
        sprite.centred = numbers[0] == 1;
        sprite.frames = new int[count - 1];
        System.arraycopy(numbers, 1, sprite.frames, 0, count - 1);
        return sprite;
    }

    void init() throws IOException {
        image = Image.createImage(GameCanvas.imageName(id));
    }

    /**
     * getWidth and getHeight give the size of frame 0.
     */
    int getWidth() {
        return frames[2];
    }

    int getHeight() {
        return frames[3];
    }

    int cellWidth(int frame) {
        // frame << 2 is frame * 4, so the width of frame 2 is at index 10.
        return frames[(frame << 2) + 2];
    }

    int cellHeight(int frame) {
        return frames[(frame << 2) + 3];
    }

    int frameWidth(int frame) {
        return cellWidth(frame);
    }

    int frameHeight(int frame) {
        return cellHeight(frame);
    }

    /** Frame 0; anchor bits 1 horizontal centre, 8 right, 2 vertical centre, 32 bottom. */
    void draw(Graphics graphics, int x, int y, int anchor) {
        // The centre bit is checked before the right bit. With width 16 and anchor 1, x moves 8 to
        // the left.
        if ((anchor & 1) != 0) {
            x -= frames[2] >> 1;
        } else if ((anchor & 8) != 0) {
            x -= frames[2];
        }
        if ((anchor & 2) != 0) {
            y -= frames[3] >> 1;
        } else if ((anchor & 32) != 0) {
            y -= frames[3];
        }
        drawRegion(graphics, x, y, 0);
    }

    void drawFrame(Graphics graphics, int x, int y, int frame, int flags) {
        int index = frame << 2;
        // Only drawFrame uses the hotspot; draw ignores centred and goes by the anchor alone.
        if (centred) {
            x -= frames[index + 2] >> 1;
            y -= frames[index + 3] >> 1;
        }
        drawRegion(graphics, x, y, index);
    }

    private void drawRegion(Graphics graphics, int x, int y, int index) {
        // Transform 0 with TOP | LEFT, so x and y are already the top-left corner worked out by
        // the callers.
        graphics.drawRegion(image, frames[index], frames[index + 1], frames[index + 2], frames[index + 3], 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
