/*
 * Keeps up to five best scores, each with a three-letter name, in one record of a record store,
 * and lets the player enter a name for a new score. The constructor loads the table. addHighScore
 * switches the display to this canvas in entry mode, where keys change letters until a confirm key
 * inserts the score in rank order, writes the whole table back and shows it. The back soft key
 * then hands control to the renderer's showCanvas. names and scores are parallel arrays; their
 * first count slots are valid and kept sorted best first by order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The high-score table: the five best scores with a name each, kept in a record store, and the
 * name entry for a new one. The renderer draws its frames and buttons and takes the player back.
 */
public final class HighScoreScreen extends Canvas {

    private static final int SIZE = 5;
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final String storeName;
    private final ScreenRenderer renderer;
    private final Font font;
    /**
     * The soft key codes are kept as absolute values, so a device that reports them as negative or
     * positive numbers still matches keyPressed, which also compares absolute values.
     */
    private final int softLeftKey, softRightKey, order, boxX, boxY, boxWidth, boxHeight, screenWidth, screenHeight;
    private final String[] names = new String[SIZE];
    private final int[] scores = new int[SIZE];
    private int count = 0;
    /**
     * 0 before the first show, 1 while a name is entered, 2 while the table is shown.
     */
    private int state = 0;
    /**
     * addedIndex marks the row to highlight after an insert and is -1 when there is none; cursor
     * is the letter being edited.
     */
    private int addedIndex = -1, newScore = 0, cursor = 0;
    /**
     * Only the cursor is reset between entries, not these letters, so a new entry starts from the
     * last name typed.
     */
    private final char[] name = "AAA".toCharArray();

    /**
     * order 1 ranks higher scores first, -1 lower ones.
     */
    public HighScoreScreen(String storeName, ScreenRenderer renderer, Font font, int softLeftKey, int softRightKey, int order, int x, int y, int width, int height, int screenWidth, int screenHeight) {
        setFullScreenMode(true);
        this.storeName = storeName;
        this.renderer = renderer;
        this.font = font;
        this.softLeftKey = Math.abs(softLeftKey);
        this.softRightKey = Math.abs(softRightKey);
        this.order = order;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        load();
    }

    public int getState() {
        return state;
    }

    public void show() {
        state = 2;
        repaint();
    }

    public boolean isHighScore(int score) {
        // count < SIZE is tested first, so scores[count - 1] is read only when the table is full,
        // and an empty table never indexes -1. Multiplying by order flips the comparison for
        // lower-is-better tables. Example with order 1 and a full table of 50, 40, 30, 20, 10: 10
        // is not above 10, so the result is false, while 11 is above it, so the result is true. A
        // score of 0 or below is refused.
        return score > 0 && (count < SIZE || score * order > scores[count - 1] * order);
    }

    public void addHighScore(int score) {
        newScore = score;
        cursor = 0;
        state = 1;
        // Entry mode takes over the display from whatever screen was current.
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        repaint();
    }

    protected void paint(Graphics g) {
        renderer.drawHighScoreBackground(g, this);
        g.setFont(font);
        int inset = renderer.getCellWidth();
        if (state == 1) {
            int charWidth = font.charWidth('W');
            // The box fits three of the wide letter W plus the inset on each side, and is centred
            // on the screen.
            int width = charWidth * name.length + (inset << 1);
            int height = font.getHeight() + (inset << 1);
            int x = (screenWidth - width) / 2;
            int y = (screenHeight - height) / 2;
            renderer.drawFrame(g, x, y, width, height);
            for (int i = 0; i < name.length; i++) {
                if (i == cursor) {
                    g.setColor(183, 160, 118);
                    g.fillRect(x + inset + i * charWidth, y + inset, charWidth, font.getHeight());
                }
                g.setColor(0, 0, 0);
                g.drawChar(name[i], x + inset + i * charWidth + charWidth / 2, y + inset, Graphics.TOP | Graphics.HCENTER);
            }
            renderer.drawRightButton(g, "ok");
            return;
        }
        // Each of the five rows gets an equal share of the box height, even when there are fewer
        // entries; the inserted row is drawn pressed.
        int rowHeight = boxHeight / SIZE;
        for (int i = 0; i < count; i++) {
            int y = boxY + i * rowHeight;
            renderer.drawButtonBox(g, boxX, y, boxWidth, rowHeight, false, i == addedIndex);
            int textY = y + (rowHeight - font.getHeight()) / 2;
            g.drawString(names[i], boxX + inset, textY, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(scores[i]), boxX + boxWidth - inset, textY, Graphics.TOP | Graphics.RIGHT);
        }
        renderer.drawLeftButton(g, "back");
    }

    protected void keyPressed(int keyCode) {
        // A soft key gets action 0, so a device that maps it to a game action cannot also trigger
        // UP, FIRE and so on.
        boolean softKey = Math.abs(keyCode) == softLeftKey || Math.abs(keyCode) == softRightKey;
        int action = softKey ? 0 : getGameAction(keyCode);
        if (state == 1) {
            if (action == UP || action == DOWN) {
                // Letters cycle: adding the alphabet length before the modulo turns -1 into 25, so
                // DOWN on A gives Z and UP on Z gives A.
                int letter = LETTERS.indexOf(name[cursor]) + (action == UP ? 1 : -1);
                name[cursor] = LETTERS.charAt((letter + LETTERS.length()) % LETTERS.length());
            } else if (action == LEFT && cursor > 0) {
                cursor--;
            } else if (action == RIGHT && cursor < name.length - 1) {
                cursor++;
            } else if (action == FIRE || Math.abs(keyCode) == softRightKey) {
                insert(new String(name), newScore);
                save();
                show();
                // show repaints by itself, so the repaint below is skipped.
                return;
            }
            repaint();
        } else if (state == 2 && Math.abs(keyCode) == softLeftKey) {
            // Clears the highlight, so a later show of the table marks no row.
            addedIndex = -1;
            renderer.showCanvas();
        }
    }

    private void insert(String entryName, int score) {
        // In a full table the search starts at the last slot, so the lowest entry is dropped to
        // make room.
        int index = count < SIZE ? count : SIZE - 1;
        // Entries strictly worse than the new score move down one slot; equal scores stay above
        // it. Example with order 1, a table of 50, 40, 30, 20, 10 and a score of 45: index starts
        // at 4, shifts past 20, 30 and 40, and stops below 50, giving 50, 45, 40, 30, 20.
        while (index > 0 && score * order > scores[index - 1] * order) {
            names[index] = names[index - 1];
            scores[index] = scores[index - 1];
            index--;
        }
        names[index] = entryName;
        scores[index] = score;
        if (count < SIZE) {
            count++;
        }
        addedIndex = index;
    }

    /**
     * The record holds the number of entries, then a name and a score for each.
     */
    private void load() {
        RecordStore recordStore = null;
        try {
            // Opening with create set to false throws when the store does not exist yet; that
            // lands in the catch and leaves an empty table. Only the first enumerated record is
            // read.
            recordStore = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordEnum.nextRecordId())));
            count = dataStream.readInt();
            for (int i = 0; i < count; i++) {
                names[i] = dataStream.readUTF();
                scores[i] = dataStream.readInt();
            }
        } catch (Exception ex) {
            // A failed or partial read discards everything read so far.
            count = 0;
        } finally {
            try {
                // When opening failed, recordStore is still null, and the exception that follows
                // is swallowed here.
                recordStore.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    private void save() {
        RecordStore recordStore = null;
        try {
            // Deleting the store first leaves the new record as the only one, which is the first
            // record load reads; a missing store is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(data);
            // Uses the layout load reads: the count, then a UTF name and an int score for each
            // entry.
            dataStream.writeInt(count);
            for (int i = 0; i < count; i++) {
                dataStream.writeUTF(names[i]);
                dataStream.writeInt(scores[i]);
            }
            recordStore.addRecord(data.toByteArray(), 0, data.toByteArray().length);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }
}
