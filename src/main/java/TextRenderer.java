/*
 * Wraps and draws text in one MIDP system font and one colour. Text comes in as bytes, from encode
 * or from the caller. wrap decodes them, splits them into lines no wider than the width given, and
 * caches the result keyed on the array and the width, so countLines followed by drawLines with the
 * same array and width wraps only once. drawLines places the lines lineHeight apart, a value
 * setSpacing can change, and draws only those inside a window; drawParagraph uses the full screen
 * height.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the phone's system font in one colour: medium for the glyph pair (83, 82), small
 * otherwise. Anchor bits as for Sprite.draw.
 */
public final class TextRenderer {
    private final Font font;
    private final int color;
    private int lineHeight;
    private byte[] wrappedData;
    private int wrappedWidth;
    private Vector wrappedLines;

    TextRenderer(int glyphs, int metrics, int color) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, glyphs == 83 ? Font.SIZE_MEDIUM
                : Font.SIZE_SMALL);
        this.color = color;
        lineHeight = font.getHeight();
    }

    /**
     * The spacing changes the line step in drawLines only. The vertical anchor in drawString still
     * uses the plain font height.
     */
    int setSpacing(int spacing) {
        lineHeight = font.getHeight() + spacing;
        return lineHeight;
    }

    int getHeight() {
        return lineHeight;
    }

    int stringWidth(String text) {
        return font.stringWidth(text);
    }

    void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= font.stringWidth(text) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= font.stringWidth(text);
        }
        if ((anchor & 2) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & 32) != 0) {
            y -= font.getHeight();
        }
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Falls back to the platform's default encoding if UTF-8 is refused, and wrap decodes with the
     * same fallback, so the two stay matched.
     */
    byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    int countLines(byte[] data, int width) {
        return wrap(data, width).size();
    }

    /** Word wrap at width: '\n' breaks a line, a word wider than the line is cut. */
    private Vector wrap(byte[] data, int width) {
        // The cache compares the array reference, not its contents. A caller that rewrites the
        // same array in place and keeps the same width gets the lines from the earlier call.
        if (data == wrappedData && width == wrappedWidth) {
            return wrappedLines;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        // Using <= means text that ends in '\n' gives a last empty line, and empty text gives one
        // empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int position = start;
            int first = lines.size();
            while (position < end) {
                int space = text.indexOf(' ', position);
                // A space found past the newline belongs to the next line, so the word is cut at
                // the newline.
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(position, space);
                String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(' ').append(word)
                        .toString();
                if (font.stringWidth(joined) <= width) {
                    line = joined;
                } else if (line.length() > 0) {
                    lines.addElement(line);
                    line = "";
                    continue;
                } else {
                    // A word too wide on its own is shortened until it fits, but never below one
                    // character. Each pass therefore moves forward at least one character, and the
                    // rest of the word goes on the next line.
                    int cut = word.length();
                    while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                        cut--;
                    }
                    lines.addElement(word.substring(0, cut));
                    position += cut;
                    continue;
                }
                position = space + 1;
            }
            // A blank segment between two '\n' still adds one empty line, so paragraph breaks keep
            // their height. After cut pieces, no extra empty line is added.
            if (line.length() > 0 || lines.size() == first) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        wrappedData = data;
        wrappedWidth = width;
        wrappedLines = lines;
        return lines;
    }

    /** The lines from y - offset on (anchor bit 2: the block centred on y), within [y, y + height). */
    void drawLines(Graphics graphics, byte[] data, int x, int y, int width, int height, int offset, int anchor) {
        Vector lines = wrap(data, width);
        if ((anchor & 2) != 0) {
            // Multiplication binds before >>, so the block is raised by half its height. For
            // example, 5 lines of 12 move y up by 30.
            y -= lines.size() * lineHeight >> 1;
        }
        // offset scrolls the block: lines above y are skipped, not drawn.
        int lineY = y - offset;
        for (int i = 0; i < lines.size(); i++, lineY += lineHeight) {
            // A line is drawn when its top is at or below y and its bottom is no more than half a
            // line past the window. With y 0, height 40 and lineHeight 12, the line at 24 is drawn
            // and the one at 36 (bottom 48 > 46) is not.
            if (lineY >= y && lineY + lineHeight <= y + height + (lineHeight >> 1)) {
                // Bit 2 is cleared so drawString does not centre each line a second time.
                drawString(graphics, (String) lines.elementAt(i), x, lineY, anchor & ~2);
            }
        }
    }

    void drawParagraph(Graphics graphics, String text, int x, int y, int width, int anchor) {
        drawLines(graphics, encode(text), x, y, width, GameCanvas.screenHeight, 0, anchor);
    }
}
