/*
 * Draws text from one image that holds all glyphs in rows, where a newline in the constructor's
 * character list starts the next row. The constructor gives every row an equal share of the image
 * height and finds each glyph's top-left corner by summing the widths before it in its row.
 * Drawing clips to one glyph cell at a time and shifts the whole image so that cell lands at the
 * pen, then puts back the caller's clip. Measuring uses the same advance as drawing: glyph width
 * plus spacing, or the space width for characters the font lacks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private Image image = null;
    private short[] charWidths = null;
    private short[] glyphX = null;
    private short[] glyphY = null;
    private char[] chars = null;
    private int lineHeight = 0;
    private int spaceWidth = 0;
    private int charSpacing = 0;

    public BitmapFont(Image sourceImage, char[] chars,
            short[] charWidths, int charSpacing, int spaceWidth) {

        this.image = sourceImage;
        this.charWidths = charWidths;
        this.spaceWidth = spaceWidth;
        this.charSpacing = charSpacing;

        // how many lines are those charachters divided into?
        int lineCount = 1; // we will always have at least 1 line

        // For example, chars "AB\nC" with a 20-pixel-high image gives two rows of 10 pixels each.
        // A is at (0,0), B at (width of A,0) and C at (0,10).
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                lineCount++;
            }
        }

        // Integer division, so an image height that is not a multiple of the row count leaves
        // unused pixels at the bottom.
        lineHeight = sourceImage.getHeight() / lineCount;

        // how many chars will we have after trimming out the newline
        // charachters?
        this.chars = new char[chars.length - (lineCount - 1)];
        this.glyphX = new short[this.chars.length];
        this.glyphY = new short[this.chars.length];

        int j = 0;
        int x = 0;
        int y = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                x = 0;
                y += lineHeight;
            } else {
                this.chars[j] = chars[i];
                this.glyphX[j] = (short) x;
                this.glyphY[j] = (short) y;
                // The widths are indexed by glyph number j, not by i, so charWidths must list one
                // width per glyph with the newlines left out.
                x += charWidths[j];
                j++;
            }
        }
    }

    public final void drawString(Graphics g, char[] str,
            int x, int y, final int anchor) {

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // TOP and BASELINE leave y unchanged, so both place the top of the row at y.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= this.lineHeight;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= (this.lineHeight / 2);
        }

        // An anchor with none of LEFT, HCENTER or RIGHT set draws nothing.
        if ((anchor & Graphics.LEFT) == Graphics.LEFT ||
                (anchor & Graphics.HCENTER) == Graphics.HCENTER) {

            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                x -= measureText(str) / 2;
            }

            int i;
            for (i = 0; i < str.length; i++) {
                int charIndex = indexOf(str[i]);
                if (charIndex == -1) {
                    x += spaceWidth;
                } else {
                    drawGlyph(g, x, y, charIndex);
                    // clipRect narrows the current clip, so the clip must be reset after each
                    // glyph or the next glyph would be cut by this one's cell.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    x += charWidths[charIndex] + charSpacing;
                }
            }
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            // Here x is the right edge, so the loop walks backwards and moves the pen left before
            // each glyph.
            for (int i = str.length - 1; i >= 0; i--) {
                int charIndex = indexOf(str[i]);
                if (charIndex == -1) {
                    x -= spaceWidth;
                } else {
                    x -= charWidths[charIndex];
                    drawGlyph(g, x, y, charIndex);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    x -= charSpacing;
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private int indexOf(char c) {
        // If a character appears twice, the later glyph wins.
        for (int i = chars.length - 1; i >= 0; i--) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public final int measureRange(char[] str, int offset, int len) {
        int width = 0;
        // No bounds check: offset + len must not exceed str.length.
        for (int i = offset + len - 1; i >= offset; i--) {
            int charIndex = indexOf(str[i]);
            if (charIndex == -1) {
                width += spaceWidth;
            } else {
                width += charWidths[charIndex] + charSpacing;
            }
        }
        return width;
    }

    public final int measureText(char[] str) {
        int width = 0;
        for (int i = str.length - 1; i >= 0; i--) {
            int charIndex = indexOf(str[i]);
            if (charIndex == -1) {
                width += spaceWidth;
            } else {
                width += charWidths[charIndex] + charSpacing;
            }
        }
        return width;
    }

    private void drawGlyph(Graphics g, int x, int y, int index) {
        g.clipRect(x, y, charWidths[index], lineHeight);
        // The image is offset by the glyph's corner so that corner meets (x, y) inside the clip.
        g.drawImage(image, x - glyphX[index], y - glyphY[index], Graphics.TOP | Graphics.LEFT);
    }

    public final int getLineHeight() {
        return lineHeight;
    }
}
