/*
 * A full-screen match-three candy game: one canvas holds the state machine, all drawing, key
 * handling and persistence. An integer state picks both what render draws and how keyPressed
 * reacts. A start-up thread running run loads images and plays the splash, and later a game thread
 * runs runGameLoop, which advances swaps, flashes, falls and the per-move timer one frame at a
 * time and renders after each frame. The 8 by 8 board holds candy codes, and a negated code marks
 * a cell for removal until dropCandies refills it. Board pixels live in the boardBuffer image,
 * where only changed cells are repainted, and settings and a paused game go to record stores that
 * are read back at start-up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One GameCanvas serves every screen. It is also the Runnable for both kinds of worker thread, and
 * drawHighScoreBackground takes the HighScoreScreen it draws for.
 */
public final class CandyGameCanvas extends GameCanvas implements ScreenRenderer, Runnable {

    /**
     * When true, render paints the exit question over whatever state is showing, and keyPressed
     * handles only that question until it is answered.
     */
    private boolean exitDialogShown;
    /**
     * Number of levels. levelIndex runs from 0 to levelCount - 1, and setupLevel has settings for
     * indices 0 to 7.
     */
    private static int levelCount = 8;
    /**
     * While true the game loop only yields on each pass. loadGame also sets it to flag a restored
     * game, and run and the continue item rely on that flag.
     */
    public boolean paused = false;
    private boolean resourcesLoaded = false;
    /**
     * Marks which thread owns the game loop. runGameLoop keeps going only while this equals its
     * own thread, so assigning null or a new thread ends an older loop after its current frame.
     */
    public static Thread gameThread = null;
    private Image splashImage = null, logoImage = null;
    /**
     * Menu geometry. selectedIndex indexes menuItems and subSelectedIndex indexes
     * settingsMenuItems. itemSpacing -1 means unset, and run then fills it with half an item image
     * height.
     */
    private int softLeftKey = 0, softRightKey = 0, menuHeaderX = 0, menuHeaderY = 0, menuTop = 0, subMenuTop = 0, itemWidth = 0, menuHeight = 0, subMenuHeight = 0, itemSpacing = -1, itemX = 0, selectedIndex = 0, subSelectedIndex = 0;
    /**
     * Y of the highlighted main item as computed by itemY. subSelectionY below does the same for
     * the settings list.
     */
    public int selectionY = 0;
    public int subSelectionY = 0;
    /**
     * Values in use: 0 sound question, 1 splash, 2 splash hold, 3 main menu, 4 settings, 5 play, 6
     * paused, 7 pause menu, 8 settings from pause, 9 reveal, 10 to 13 slide left, right, up, down,
     * 14 flash, 15 fall, 16 challenge intro, 17 game over, 18 level info, 19 no moves, 20 and 21
     * text pages, 24 level complete, 25 all levels complete.
     */
    private int state = 0, screenWidth = 0, screenHeight = 0;
    /**
     * 0 means sound off. The settings item steps it by 10 up to 100 and then wraps to 0. It is
     * stored with vibrationEnabled in the settings record.
     */
    private int soundVolume = 0;
    /**
     * Created in run from /bg.mid and set to loop. If creation fails it stays null; each call on
     * it sits inside a catch, so a missing player is ignored.
     */
    private Player bgMusicPlayer = null;
    private boolean vibrationEnabled = true;
    /**
     * menuItems points at one of startMenuItems, continueMenuItems or pauseMenuItems. keyPressed
     * chooses the action by comparing the chosen text with labels, so one entry acts the same in
     * every menu.
     */
    private String[] menuItems = null, startMenuItems = null, continueMenuItems = null, pauseMenuItems = null, settingsMenuItems = null;
    /**
     * Graphics from getGraphics. It is fetched again at each render and shown by flushGraphics.
     */
    private Graphics backBuffer = null;
    /**
     * run loads these in this order as /name.png into images at the same index. Other code refers
     * to the images only by index, so reordering this array changes every draw.
     */
    private static final String[] IMAGE_FILES = {"lm", "d", "c", "m", "n", "h", "d1", "b", "d2", "i", "f"};
    private Image[] images = new Image[IMAGE_FILES.length];
    /**
     * Off-screen board image, (cellSize * 8) + 1 pixels square. Null means runGameLoop must size
     * and create it.
     */
    private Image boardBuffer = null;
    /**
     * While playing, roundStartTime is the time the current move timer started; while paused, it
     * is the milliseconds already used. pauseGame and resumeGame convert between the two forms, so
     * calls to them must alternate. splashStartTime is when the sound question was answered.
     */
    private long roundStartTime = 0L, splashStartTime = 0L;
    /**
     * movesLeft counts candies still to clear in mode 0, or cells not yet revealed in mode 1.
     * secondsLeft is the shown move timer, animStep counts the four frames of each slide, and
     * frameDelay is the target frame length in milliseconds.
     */
    private int frameCounter = 0, availableMoves = 0, candyTypes = 0, flashStep = 0, candySize = 0, levelIndex = 0, cellWidth = 0, cellHeight = 0, contentX = -1, contentY = -1, contentWidth = 0, contentHeight = 0, secondsLeft = 0, movesLeft = 0, tileSize = 0, cursorCol = 0, cursorRow = 0, cellSize = 0, textX = -1, textY = -1, textWidth = 0, textHeight = 0, visibleLines = 0, textStartY = 0, gameMode = 0, buttonWidth = 0, pageIndex = 0, pageCount = 0, movesLabelX = 0, pauseBoxX = 0, pauseBoxY = 0, pauseBoxWidth = 0, pauseBoxHeight = 0, score = 0, titleX = -1, titleY = -1, titleWidth = 0, titleHeight = 0, animStep = 0, swapOffsetX = 0, swapOffsetY = 0, fallOffset = 0, animSpeed = 0, scrollSpeed = 5, boardX = 0, boardY = 0, frameDelay = 0, roundDurationMs = 0;
    /**
     * needsRedraw makes drawHud repaint the background and header. swapRejected marks a slide that
     * undoes a swap. noMovesShown holds back the no-move message until the next
     * countAvailableMoves, and inputLocked makes keyPressed ignore every key.
     */
    private boolean blinkOn = false, candySelected = false, gameLoopFinished = true, needsRedraw = true, swapRejected = false, diagonalMatches = false, noMovesShown = false, inputLocked = false;
    public boolean menuActive = false;
    /**
     * Candy codes by [row][col]. Codes 1 to candyTypes are plain candies and 8 to 12 are specials
     * handled by activateSpecial. A negative value marks a cell for removal while its absolute
     * value is still its code.
     */
    private int[][] board = new int[8][8];
    /**
     * Cells whose candy slides down one row in the current fall step. dropCandies sets them, and
     * drawHud draws them offset in state 15.
     */
    private boolean[][] fallingCells = new boolean[8][8];
    /**
     * Used by game mode 1: consumeMove sets a cell, and tile frame 2 is drawn for set cells and
     * frame 3 for the rest.
     */
    private boolean[][] revealedCells = new boolean[8][8];
    /**
     * Reveal progress per cell for revealBoard: 0 not reached, 1 lit this frame, 2 done. It is
     * null once the reveal ends.
     */
    private int[][] clearStates = null;
    /**
     * popups holds ScorePopup objects. textLines holds wrapped lines for text pages, level info
     * and the no-move message, and helpLines holds the challenge intro text.
     */
    private Vector popups = null, textLines = null, helpLines = null;
    private Random random = new Random();
    /**
     * Both fonts are built in run from images[4] and images[10] once loading ends, so nothing may
     * draw text with them before that.
     */
    private BitmapFont digitFont = null, textFont = null;
    HighScoreScreen highScoreScreen = null;
    /**
     * True when /pow.png failed to load. run then skips the first of its two splash slides, and
     * only /s.png is shown.
     */
    private boolean fallbackEffect = false;
    /**
     * Next image for run to load. It is static, so the count survives across instances.
     */
    private static int imageLoadIndex = 0;
    /**
     * Record store names. SETTINGS_STORE holds one settings record and SAVE_STORE at most one
     * saved game.
     */
    private static final String SETTINGS_STORE = "A23", SAVE_STORE = "B";
    /**
     * SUBMENU_SPACING is the pixel step between menu text rows; the others are Graphics anchors.
     */
    private static final int SUBMENU_SPACING = 12, TOP_LEFT = Graphics.TOP | Graphics.LEFT, TOP_CENTER = Graphics.TOP | Graphics.HCENTER, BOTTOM_LEFT = Graphics.BOTTOM | Graphics.LEFT;
    /**
     * At most one Particle per cell. flashMatches creates one when a marked cell explodes, and the
     * game loop clears it once getLife() reaches 0.
     */
    private Particle[][] particles = new Particle[8][8];
    /**
     * Three colour values per plain candy code 1 to 7, indexed by code - 1. flashMatches picks a
     * random row for specials.
     */
    private int[][] particleColors = {
        {16023040, 12825856, 16777215},
        {14497938, 10424927, 16777215},
        {12220664, 7159448, 16777215},
        {9298274, 3641609, 16777215},
        {7838686, 2707089, 16777215},
        {4442815, 1552286, 16777215},
        {11579568, 7171437, 16777215}
    };
    /**
     * Loaded in the constructor. A failed load leaves the remaining ones null.
     */
    private Image menuBackground, highScoreBackground, helpBackground, gameOverImage, levelCompleteImage, allLevelsImage, pauseButtonImage, menuButtonImage, okButtonImage;
    /**
     * Fixed pixel offsets for menus, text pages and the level label, used alongside the sizes
     * computed in run.
     */
    private int menuArrowX = 20, menuTopY = 50, helpTextTop = 40, menuBottomMargin = 20, highScoreTop = 42, arrowOffsetX = 8, arrowOffsetY = 10, textInset = 13, textOffsetY = 15, levelLabelY = 20, menuTextX = 50;
    private Image choiceBackground;
    /**
     * Id of the settings record, read in the constructor or returned by addRecord. The save item
     * of the settings menu writes over it.
     */
    private static int recordId = 0;
    /**
     * All UI texts, looked up by index. Menu arrays are built from these entries, and keyPressed
     * recognises an item by comparing its text with them.
     */
    private static String[] labels = {
        "Sound?", //0
        "Yes", //1
        "No", //2
        "new game", //3
        "continue", //4
        "settings", //5
        "info", //6
        "exit", //7
        "sounds", //8
        "vibration", //9
        "on", //10
        "off", //11
        "high score", //12
        "main menu", //13
        "save",//14
        "game over", //15
        "challenge", //16
        "types of candy", //17
        "sec. for - move", //18
        "only vertical and horizontal line", //19
        "new challenge", //20
        "no available move!\n\nyou can switch anyone of candy you want.", //21
        "you have to change  one candy with another in order to put together 3 same candy in line. once you have put together at least 3 candy of same type, they will explode and from the top of the screen new ones will be supplied. the game is over when you do not able to change any candy in the given time. now solve this puzzles which makes prove that you are smart.", //22
        "change candy to three or more similar candy to destroy them and win the game", //23
        "pause",//24
        "easy game", //25
        "challenge", //26
        "welcome to the candy factory! which one is your favourite? crush candy to win the game and complete all the challenges. change candy to three or more similar candy to destroy them and win the game\n\ntasty graphics that will leave you hungry for more.\n\neasy and fun to play, but a challenge to fully master", //27
        "back", //28
        "gallery", //29
        "about", //30
        "developer: example studio \nname: \"candy factory\"\nversion: v.1.0\n\nyou can reach us on www.studio.example.", //31
        "help", //32
        "you have to change  one candy with another in order to put together 3 same candy in line. once you have put together at least 3 candy of same type, they will explode and from the top of the screen new ones will be supplied. the game is over when you do not able to change any candy in the given time. now solve this puzzles which makes prove that you are smart.\n\nkeys: \nleft / 4: \nto move arrow left side. \n\nright / 6: \nto move arrow right side.\n\nup / 2: \nto move arrow up side. \n\ndown / 8: \nto move arrow down side. \n\nfire / 5: \nto select and swap candy." //33
    };
    /**
     * Font.getFont(64, 1, 8) asks for the proportional, bold, small system font. The same font
     * serves the sound question, end screens and exit dialog.
     */
    private static Font titleFont = Font.getFont(64, 1, 8);
    private static Font boldFont = Font.getFont(64, 1, 8);

    /**
     * Sets a fixed 128 by 160 layout, loads the images that do not depend on run, and reads the
     * stored settings. Board images and fonts come later from run.
     */
    public CandyGameCanvas() {
        // false leaves key events unsuppressed, so keyPressed receives every key.
        super(false);
        setFullScreenMode(true);
        softLeftKey = 42;
        softRightKey = 35;
        softLeftKey = -6;
        softRightKey = -7;
        // The screen size is set here, not read from the canvas. Every layout value below and in
        // run derives from it.
        screenWidth = 128;
        screenHeight = 160;
        // contentX, contentY, textX, textY and titleX get values here, so of run's -1 fallbacks
        // only the one for titleY applies.
        contentY = contentX = 0;
        contentHeight = screenHeight;
        contentWidth = screenWidth;
        textY = textX = 5;
        // With a 160 by 128 screen and a 5-pixel margin this gives textHeight 150 and textWidth
        // 118.
        textHeight = screenHeight - textY - textY;
        textWidth = screenWidth - textX - textX;
        titleX = 8;
        titleWidth = screenWidth - 16;
        // Step passed to each MenuScroller when the highlight moves.
        scrollSpeed = 1;
        // keyPressed compares Math.abs(keyCode) with these, so a soft key matches whether the
        // platform reports its code as negative or positive.
        softLeftKey = Math.abs(softLeftKey);
        softRightKey = Math.abs(softRightKey);
        // One failed image aborts the rest of this block, leaving the later image fields null.
        try {
            logoImage = Image.createImage("/logo.jpg");
            menuBackground = Image.createImage("/menu.png");
            choiceBackground = Image.createImage("/choice.png");
            // The high score and help screens share the choice background.
            highScoreBackground = choiceBackground;
            helpBackground = choiceBackground;
            gameOverImage = Image.createImage("/gameover.png");
            levelCompleteImage = Image.createImage("/levelcomplete.png");
            allLevelsImage = Image.createImage("/all_level_complete.png");
            pauseButtonImage = Image.createImage("/pause.png");
            menuButtonImage = Image.createImage("/menu_button.png");
            okButtonImage = Image.createImage("/ok.png");
            Image.createImage("/back.png");

        } catch (Exception ex) {
            System.out.println("2");
            ex.printStackTrace();
        }

        // /pow.png is the second splash picture. If it is missing, /s.png takes its place and
        // fallbackEffect is set.
        try {
            splashImage = Image.createImage("/pow.png");
        } catch (Exception ex) {
            System.out.println("3");
            ex.printStackTrace();
            fallbackEffect = true;
            try {
                splashImage = Image.createImage("/s.png");
            } catch (Exception ex1) {
                System.out.println("4");
                ex1.printStackTrace();
            }
        }


        // Reads the settings record: an int volume, then a boolean vibration flag. Any failure,
        // including a store that does not exist yet, rebuilds the store through
        // createSettingsStore from the current values.
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(SETTINGS_STORE, false);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            recordId = recordEnum.nextRecordId();
            byte[] data = recordStore.getRecord(recordId);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            soundVolume = dataStream.readInt();
            vibrationEnabled = dataStream.readBoolean();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            createSettingsStore();
            System.out.println("16");
            ex.printStackTrace();
        } finally {
            // The store may already be closed, or null if opening failed. Either error is caught
            // here.
            try {
                recordStore.closeRecordStore();
            } catch (Throwable ignored) {
                System.out.println("17");
            }
        }
        // Start on the sound question; the first key press starts the splash.
        state = 0;
    }

    /**
     * Vibrates for 150 ms when vibration is on. The game loop calls it when lines are found, and
     * display errors are ignored.
     */
    private void vibrate() {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(MainMidlet.instance).vibrate(150);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Does nothing if the player is null or cannot start.
     */
    private void startMusic() {
        try {
            bgMusicPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Called on hide and from the settings menu. Errors are ignored.
     */
    public final void stopMusic() {
        try {
            bgMusicPlayer.stop();
        } catch (Exception ex) {
        }
    }

    /**
     * VolumeControl levels run from 0 to 100, the same range soundVolume uses.
     */
    private void setVolume(int volume) {
        try {
            VolumeControl volumeControl = (VolumeControl) bgMusicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        } catch (Exception ex) {
        }
    }

    /**
     * Needs cellHeight, itemSpacing and images from run. It must run again whenever menuItems
     * changes, because the height depends on the item count, and it also resets selectionY.
     */
    private void layoutMenu() {
        // Menu height is the item images, the gaps between them, and a frame of one cellHeight
        // above and below. images[0] is drawn above the menu at menuHeaderY; -1 there means it
        // does not fit and is not drawn.
        menuHeight = (images[9].getHeight() * menuItems.length) + (itemSpacing * (menuItems.length - 1)) + (cellHeight << 1);
        // Example with items 12 high, spacing 6, 7 items and cellHeight 8: menuHeight is 84 + 36 +
        // 16 = 136. With a 30-pixel header the total of 166 exceeds 160, but dropping one frame
        // row gives 158, which fits, so the second branch sets menuTop 24 and the header at 0.
        if (menuHeight + images[0].getHeight() > screenHeight) {
            if (menuHeight + images[0].getHeight() - (cellHeight << 1) > screenHeight) {
                // Even without its frame rows the menu plus header is too tall. The menu is
                // centred and the header hidden.
                menuTop = screenHeight / 2 - menuHeight / 2;
                menuHeaderY = -1;
            } else if (menuHeight + images[0].getHeight() - cellHeight <= screenHeight) {
                menuTop = screenHeight - menuHeight;
                menuHeaderY = 0;
            } else if (menuHeight + images[0].getHeight() - (cellHeight << 1) <= screenHeight) {
                menuTop = screenHeight - menuHeight + cellHeight;
                menuHeaderY = 0;
            }
        } else {
            // The leftover height is split, and up to one header height of it goes between header
            // and menu. Example: menuHeight 100, header 20, screen 160 leaves 40, a gap of 20,
            // menuHeaderY 80 - 70 = 10 and menuTop 50.
            int availableHeight = screenHeight - (menuHeight + images[0].getHeight());
            int innerPadding = availableHeight / 2;
            if (innerPadding > images[0].getHeight()) {
                innerPadding = images[0].getHeight();
            }
            menuHeaderY = (screenHeight / 2) - (images[0].getHeight() + menuHeight + innerPadding) / 2;
            menuTop = menuHeaderY + images[0].getHeight() + innerPadding;
        }
        // Keeps the highlight on the selected item after a layout change.
        selectionY = itemY(selectedIndex, menuTop);
    }

    /**
     * Adds the frame's cellHeight, the fixed menuTopY, one item image height per index and 2
     * pixels to top.
     */
    private int itemY(int index, int top) {
        return top + cellHeight + menuTopY + images[9].getHeight() * index + 2;
    }

    /**
     * images[3] is a 3 by 3 sheet of border pieces, each cellWidth by cellHeight. Each piece is
     * drawn by clipping to its target cell and offsetting the whole sheet so the wanted piece
     * lands there. Anchors 24 and 40 are TOP|RIGHT and BOTTOM|RIGHT.
     */
    private void drawPanel(int x, int y, int width, int height, Graphics g) {
        // rows and cols count whole cells, so the loops below place edge pieces between the
        // corners.
        int rows = height / cellHeight;
        int cols = width / cellWidth;
        // An exact multiple would put the last edge piece where the corner goes, so one fewer is
        // drawn. Example with cellHeight 8: height 40 gives rows 4, side pieces at offsets 8, 16
        // and 24, and bottom corners at 32. Height 42 gives rows 5, side pieces up to offset 32,
        // and corners at 34, overlapping by 6.
        if (height % cellHeight == 0) {
            --rows;
        }
        if (width % cellWidth == 0) {
            --cols;
        }
        g.setColor(254, 248, 224);
        // Cream fill kept 2 pixels inside the outline; the border pieces drawn next cover the
        // edges.
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        int r;
        for (r = 1; r < rows; ++r) {
            g.setClip(x, y + r * cellHeight, cellWidth, cellHeight);
            // The sheet is drawn one cell higher so its middle-left piece lands in the clipped
            // cell. The right side anchors TOP|RIGHT at x + width, so the sheet's right column
            // lands there.
            g.drawImage(images[3], x, y + r * cellHeight - cellHeight, TOP_LEFT);
            g.setClip(x + width - cellWidth, y + r * cellHeight, cellWidth, cellHeight);
            g.drawImage(images[3], x + width, y + r * cellHeight - cellHeight, 24);
        }
        for (r = 1; r < cols; ++r) {
            // The sheet is shifted one cell left so its top-middle piece lands in the clipped
            // cell. The bottom edge anchors BOTTOM_LEFT at y + height, which brings up the sheet's
            // bottom row.
            g.setClip(x + r * cellWidth, y, cellWidth, cellHeight);
            g.drawImage(images[3], x + r * cellWidth - cellWidth, y, TOP_LEFT);
            g.setClip(x + r * cellWidth, y + height - cellHeight, cellWidth, cellHeight);
            g.drawImage(images[3], x + r * cellWidth - cellWidth, y + height, BOTTOM_LEFT);
        }
        // Corners go last. Each is placed flush with the sheet's matching corner, so they cover
        // any overlap from the edges.
        g.setClip(x, y, cellWidth, cellHeight);
        g.drawImage(images[3], x, y, TOP_LEFT);
        g.setClip(x + width - cellWidth, y, cellWidth, cellHeight);
        g.drawImage(images[3], x + width, y, 24);
        g.setClip(x, y + height - cellHeight, cellWidth, cellHeight);
        g.drawImage(images[3], x, y + height, BOTTOM_LEFT);
        g.setClip(x + width - cellWidth, y + height - cellHeight, cellWidth, cellHeight);
        g.drawImage(images[3], x + width, y + height, 40);
        // Resets the clip to the whole screen, so later drawing is not cut to the last corner.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Works like drawPanel but is open at the bottom. Side pieces stack upward from the bottom
     * edge, and only the top row has corners, for boxes that sit on the screen's bottom edge.
     */
    private void drawPanelFromBottom(int x, int y, int width, int height, Graphics g) {
        int rows = height / cellHeight;
        int cols = width / cellWidth;
        if (height % cellHeight == 0) {
            --rows;
        }
        if (width % cellWidth == 0) {
            --cols;
        }
        g.setColor(254, 248, 224);
        // The fill runs right to the bottom edge because there is no bottom border.
        g.fillRect(x + 2, y + 2, width - 4, height - 2);
        int r;
        // Counting up to rows inclusive puts the lowest side piece flush with the bottom. The top
        // corners drawn afterwards cover any overlap at the top.
        for (r = 1; r <= rows; ++r) {
            g.setClip(x, y + height - r * cellHeight, cellWidth, cellHeight);
            g.drawImage(images[3], x, y + height - r * cellHeight - cellHeight, TOP_LEFT);
            g.setClip(x + width - cellWidth, y + height - r * cellHeight, cellWidth, cellHeight);
            g.drawImage(images[3], x + width, y + height - r * cellHeight - cellHeight, 24);
        }
        for (r = 1; r < cols; ++r) {
            g.setClip(x + r * cellWidth, y, cellWidth, cellHeight);
            g.drawImage(images[3], x + r * cellWidth - cellWidth, y, TOP_LEFT);
        }
        g.setClip(x, y, cellWidth, cellHeight);
        g.drawImage(images[3], x, y, TOP_LEFT);
        g.setClip(x + width - cellWidth, y, cellWidth, cellHeight);
        g.drawImage(images[3], x + width, y, 24);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Lines per page on the level info screen: the text height less two frame rows, in whole
     * lines, less 3. With textHeight 150, cellHeight 8 and a line height of 9, (150 - 16) / 9 =
     * 14, so 11 lines.
     */
    private int visibleLineCount() {
        return (textHeight - (cellHeight << 1)) / textFont.getLineHeight() - 3;
    }

    /**
     * Paints menuBackground, then each item. Text rows start at menuTopY + 4 and step by
     * SUBMENU_SPACING, the text sits 10 pixels left of menuTextX, and the arrow images[8] at
     * menuArrowX marks the selected row.
     */
    private void drawMenu(Graphics g, String[] items) {
        g.drawImage(menuBackground, 0, 0, 0);
        int currentY = menuTopY;
        for (int i = 0; i < items.length; i++) {
            itemX = menuTextX;
            g.drawImage(images[9], itemX, currentY, TOP_LEFT);
            textFont.drawString(g, items[i].toCharArray(), itemX - 10, currentY + 4 + i * SUBMENU_SPACING, TOP_LEFT);
            // The settings list tracks its own selection. Comparing the array by identity picks
            // which index to mark.
            if (items == settingsMenuItems) {
                if (i == subSelectedIndex) {
                    g.drawImage(images[8], menuArrowX, currentY + 4 + i * SUBMENU_SPACING, TOP_LEFT);
                }
            } else {
                if (i == selectedIndex) {
                    g.drawImage(images[8], menuArrowX, currentY + 4 + i * SUBMENU_SPACING, TOP_LEFT);
                }
            }
        }
    }

    /**
     * Draws the current state into the GameCanvas buffer, adds the exit dialog if shown, and
     * flushes. It is called from keyPressed and from both worker threads after each change.
     */
    public final void render() {
        backBuffer = getGraphics();
        switch (state) {
            case 0:
                backBuffer.setColor(255, 255, 255);
                backBuffer.fillRect(0, 0, screenWidth, screenHeight);
                backBuffer.setFont(titleFont);
                backBuffer.setColor(0, 0, 0);
                // Anchor 65 is BASELINE|HCENTER. The two answers sit at the bottom corners, over
                // the soft keys.
                backBuffer.drawString(labels[0], screenWidth >> 1, screenHeight >> 1, 65);
                backBuffer.drawString(labels[1], 3, screenHeight - 3, BOTTOM_LEFT);
                backBuffer.drawString(labels[2], screenWidth - 3, screenHeight - 3, 40);
                break;
            case 1:
                // Slide offset in pixels, about screenHeight * frameCounter / 10. With height 160
                // and frameCounter 5: 16000 / 10 * 5 / 100 = 80, so the logo's centre is at 0 and
                // the splash picture's at 240 - 80 = 160. From frameCounter 10 on, the splash
                // picture is centred.
                int slide = screenHeight * 100 / 10 * frameCounter / 100;
                if (frameCounter < 10) {
                    backBuffer.setColor(255, 255, 255);
                    backBuffer.setColor(0xFFFFFF);
                    backBuffer.fillRect(0, 0, screenWidth, screenHeight);
                    // Anchor 3 is HCENTER|VCENTER.
                    backBuffer.drawImage(logoImage, screenWidth / 2, screenHeight / 2 - slide, 3);
                    backBuffer.drawImage(splashImage, screenWidth / 2, (screenHeight + (screenHeight / 2)) - slide, 3);
                    break;
                }
                backBuffer.setColor(255, 255, 255);
                backBuffer.fillRect(0, 0, screenWidth, screenHeight);
                backBuffer.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                break;
            case 2:
                // splashImage is cleared when the menu takes over; the white fill covers that
                // case.
                if (splashImage != null) {
                    backBuffer.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                    break;
                } else {
                    backBuffer.setColor(255, 255, 255);
                    backBuffer.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
            case 3:
                drawBackground(backBuffer);
                drawMenu(backBuffer, menuItems);
                if (menuHeaderY != -1) {
                    backBuffer.drawImage(images[0], menuHeaderX, menuHeaderY, TOP_LEFT);
                }
                break;
            case 4:
                drawBackground(backBuffer);
                drawMenu(backBuffer, menuItems);
                if (menuHeaderY != -1) {
                    backBuffer.drawImage(images[0], menuHeaderX, menuHeaderY, TOP_LEFT);
                }
                // The second drawMenu starts by repainting menuBackground, so the settings list is
                // what stays visible.
                drawMenu(backBuffer, settingsMenuItems);
                break;
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
                // In-game states draw through drawHud, which adds the overlay for the state.
                drawHud(backBuffer);
                break;
            case 7:
                drawHud(backBuffer);
                drawMenu(backBuffer, menuItems);
                break;
            case 8:
                drawHud(backBuffer);
                drawMenu(backBuffer, menuItems);
                drawMenu(backBuffer, settingsMenuItems);
                break;
            // Intro before a new game: the item image with labels[26], then helpLines with a left
            // inset chosen for 128 and 480 pixel widths, then the OK image at the bottom.
            case 16:
                backBuffer.drawImage(choiceBackground, 0, 0, 0);
                int y = highScoreTop;
                backBuffer.drawImage(images[9], contentX + cellWidth, y, TOP_LEFT);
                textFont.drawString(backBuffer, labels[26].toCharArray(), contentX + cellWidth + 20, 45, TOP_LEFT);
                y += images[9].getHeight();
                for (int i = 0; i < helpLines.size(); i++) {
                    if (screenWidth == 128) {
                        textFont.drawString(backBuffer, ((String) helpLines.elementAt(i)).toCharArray(), contentX + cellWidth + 5 + 10, y, TOP_LEFT);
                    } else if (screenWidth == 480) {
                        textFont.drawString(backBuffer, ((String) helpLines.elementAt(i)).toCharArray(), contentX + cellWidth + 5 + 100, y, TOP_LEFT);
                    } else {
                        textFont.drawString(backBuffer, ((String) helpLines.elementAt(i)).toCharArray(), contentX + cellWidth + 5, y, TOP_LEFT);
                    }
                    y += textFont.getLineHeight();
                }
                backBuffer.drawImage(okButtonImage, (screenWidth - okButtonImage.getWidth()) / 2, screenHeight - okButtonImage.getHeight(), 0);
                break;
            // Level info page. The title is labels[16] on the first level and labels[20] after it,
            // followed by visibleLineCount() lines of textLines from page pageIndex.
            case 18:
                drawHud(backBuffer);
                backBuffer.drawImage(highScoreBackground, 0, 0, 0);
                int boxX = textX + cellWidth;
                int boxWidth = images[8].getWidth() + 2;
                int boxY = textStartY;
                textFont.drawString(backBuffer, levelIndex == 0 ? labels[16].toCharArray() : labels[20].toCharArray(), screenWidth / 2, boxY + textOffsetY, TOP_CENTER);
                backBuffer.setColor(255, 255, 255);
                int ty = boxY + textFont.getLineHeight();
                backBuffer.setColor(0xFFFFFF);
                ty += textFont.getLineHeight();
                int linesPerPage = visibleLineCount();
                // The != test stops at the end of textLines on a short last page.
                for (int i = 0; i < linesPerPage && i + pageIndex * linesPerPage != textLines.size(); i++) {
                    String line = (String) textLines.elementAt(i + pageIndex * linesPerPage);
                    if (line.startsWith("-")) {
                        // A line starting with '-' is a bullet: images[8] is drawn before it,
                        // anchored VCENTER|LEFT (6), and the dash is dropped from the text.
                        backBuffer.drawImage(images[8], boxX + arrowOffsetX, ty + textFont.getLineHeight() / 2 + arrowOffsetY, 6);
                        textFont.drawString(backBuffer, line.substring(1).toCharArray(), boxX + boxWidth + textInset, ty + textOffsetY, TOP_LEFT);
                    } else {
                        textFont.drawString(backBuffer, line.toCharArray(), boxX + boxWidth + textInset, ty + textOffsetY, TOP_LEFT);
                    }
                    ty += textFont.getLineHeight();
                }
                backBuffer.drawImage(okButtonImage, (screenWidth - okButtonImage.getWidth()) / 2, screenHeight - okButtonImage.getHeight(), 0);
                break;
            case 19:
                drawHud(backBuffer);
                drawPanel(10, 10, screenWidth - 20, screenHeight - 20, backBuffer);
                // Centres the block of lines vertically. With 4 lines of 9 pixels on a 160-pixel
                // screen, the first line is at 80 - 18 = 62.
                int lineY = screenHeight / 2 - textLines.size() * textFont.getLineHeight() / 2;
                for (int i = 0; i < textLines.size(); i++) {
                    String line = (String) textLines.elementAt(i);
                    textFont.drawString(backBuffer, line.toCharArray(), screenWidth / 2, lineY, TOP_CENTER);
                    lineY += textFont.getLineHeight();
                }
                break;
            // Text pages from the main menu (20) or the pause menu (21). The menu is drawn and
            // then covered by helpBackground, and each page shows visibleLines - 1 lines.
            case 20:
            case 21:
                if (state == 21) {
                    drawHud(backBuffer);
                } else {
                    drawBackground(backBuffer);
                }
                drawMenu(backBuffer, menuItems);
                if (menuHeaderY != -1) {
                    backBuffer.drawImage(images[0], menuHeaderX, menuHeaderY, TOP_LEFT);
                }
                backBuffer.drawImage(helpBackground, 0, 0, 0);
                int pageY = helpTextTop;
                for (int i = 0; i < visibleLines - 1 && i + pageIndex * (visibleLines - 1) != textLines.size(); i++) {
                    textFont.drawString(backBuffer, ((String) textLines.elementAt(i + pageIndex * (visibleLines - 1))).toCharArray(), textX + cellWidth, pageY, TOP_LEFT);
                    pageY += textFont.getLineHeight();
                }
                // The counter shows pageIndex + 1 over pageCount + 1, because pageCount holds the
                // last page's index for these pages.
                textFont.drawString(backBuffer, new StringBuffer().append(pageIndex + 1).append("/").append(pageCount + 1).toString().toCharArray(), textX + textWidth - cellWidth, screenHeight - textFont.getLineHeight(), 24);
                drawLeftButton(backBuffer, labels[28]);
                break;
            // End-of-level and end-of-game pictures, centred, with the OK image at the bottom.
            case 24:
                backBuffer.setFont(boldFont);
                backBuffer.drawImage(levelCompleteImage, (screenWidth - levelCompleteImage.getWidth()) / 2, (screenHeight - levelCompleteImage.getHeight()) / 2, 0);
                backBuffer.drawImage(okButtonImage, (screenWidth - okButtonImage.getWidth()) / 2, screenHeight - okButtonImage.getHeight(), 0);
                break;
            case 25:
                backBuffer.setFont(boldFont);
                backBuffer.drawImage(allLevelsImage, (screenWidth - allLevelsImage.getWidth()) / 2, (screenHeight - allLevelsImage.getHeight()) / 2, 0);
                backBuffer.drawImage(okButtonImage, (screenWidth - okButtonImage.getWidth()) / 2, screenHeight - okButtonImage.getHeight(), 0);
                break;
            default:
                break;
        }
        // Drawn last, so the exit question covers any state.
        if (exitDialogShown) {
            backBuffer.setColor(0, 0, 0);
            backBuffer.fillRect(0, 0, screenWidth, screenHeight);
            backBuffer.setColor(255, 255, 255);
            backBuffer.setFont(boldFont);
            String question = "Do you want to exit?";
            backBuffer.drawString(question, (screenWidth - boldFont.stringWidth(question)) / 2, (screenHeight - boldFont.getHeight()) / 2, 0);
            backBuffer.drawString("Yes", 1, screenHeight - boldFont.getHeight(), 0);
            backBuffer.drawString("No", screenWidth - boldFont.stringWidth("No"), screenHeight - boldFont.getHeight(), 0);
        }
        flushGraphics();
    }

    /**
     * Falls back to a solid fill when the background image failed to load.
     */
    private void drawBackground(Graphics g) {
        if (images[7] != null) {
            g.drawImage(images[7], 0, 0, TOP_LEFT);
        } else {
            g.setColor(1528452);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Turns the key into direction, OK and soft-key flags once, then acts by state. Cases ending
     * in break fall through to render at the bottom. Those that return have either rendered
     * already or leave drawing to the game loop.
     */
    protected final void keyPressed(final int keyCode) {
        System.out.println("in keycode: " + inputLocked + " " + state);
        // Set while run moves from the splash to the menu, so a key cannot act on half-changed
        // fields.
        if (inputLocked) {
            return;
        }
        // Soft keys skip getGameAction and get 9999, which matches no game action, so they never
        // count as FIRE or a direction.
        int keyAction = Math.abs(keyCode) != softLeftKey && Math.abs(keyCode) != softRightKey ? getGameAction(keyCode) : 9999;

        boolean keyOk = keyCode == KEY_NUM5 || keyAction == GameCanvas.FIRE;
        // Keys 1 and 3 each count as up and as a side. In play, left and right are tested before
        // up, so there 1 moves left and 3 moves right; in menus both move up.
        boolean keyLeft = keyCode == KEY_NUM4 || keyAction == GameCanvas.LEFT || keyCode == KEY_NUM1;
        boolean keyUp = keyCode == KEY_NUM2 || keyAction == GameCanvas.UP || keyCode == KEY_NUM1 || keyCode == KEY_NUM3;
        boolean keyRight = keyCode == KEY_NUM6 || keyAction == GameCanvas.RIGHT || keyCode == KEY_NUM3;
        boolean keyDown = keyCode == KEY_NUM8 || keyAction == GameCanvas.DOWN;
        boolean leftSoftKey = Math.abs(keyCode) == softLeftKey;
        boolean rightSoftKey = Math.abs(keyCode) == softRightKey;

        // While the exit question is up, the left soft key quits and any other key only closes it.
        if (exitDialogShown) {
            if (leftSoftKey) {
                MainMidlet.exitApp();
            } else {
                exitDialogShown = false;
                render();
            }
            return;
        }

        switch (state) {
            case 0:
                // The left soft key answers yes: the volume becomes 50 unless the stored settings
                // already gave one. Any other key turns sound off. The splash then starts, and a
                // thread runs run to load resources while it shows.
                if (Math.abs(keyCode) == softLeftKey) {
                    if (soundVolume == 0) {
                        soundVolume = 50;
                    }
                } else {
                    soundVolume = 0;
                }
                state = 1;
                render();
                splashStartTime = System.currentTimeMillis();
                new Thread(this).start();
                return;
            // A key skips the splash hold. run's own move to the menu then sees a state other than
            // 2 and does nothing.
            case 2:
                state = 3;
                logoImage = null;
                splashImage = null;
                render();
                return;
            case 3:
            case 7:
                needsRedraw = true;
                // Up and down move the highlight within bounds and start a MenuScroller toward the
                // new item's itemY.
                if (keyUp || keyDown) {
                    if (keyUp) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            MenuScroller scroller = new MenuScroller(this, itemY(selectedIndex, menuTop), scrollSpeed, false);
                            scroller.start();
                        }
                    } else if (selectedIndex < menuItems.length - 1) {
                        selectedIndex++;
                        MenuScroller scroller = new MenuScroller(this, itemY(selectedIndex, menuTop), scrollSpeed, false);
                        scroller.start();
                    }
                } else if (keyOk || leftSoftKey) {
                    // Each branch matches one label. Most return after changing state and
                    // rendering.
                    if (menuItems[selectedIndex].equals(labels[3])) {
                        // New game shows the intro screen first. Clearing gameThread ends a loop
                        // still spinning behind a saved, paused game.
                        state = 16;
                        wrapText(labels[22].toCharArray(), textFont, contentWidth - cellWidth - 10);
                        helpLines = wrapText(labels[23].toCharArray(), textFont, contentWidth - cellWidth - 10);
                        int defaultCursorLocY = gameMode == 0 ? contentY + cellWidth + 2 : contentY + contentHeight / 2 + 2;
                        selectionY = defaultCursorLocY;
                        gameThread = null;
                        render();
                        return;
                    }
                    if (menuItems[selectedIndex].equals(labels[5])) {
                        // Settings opens over the current menu: state 8 from the pause menu, state
                        // 4 from the main menu.
                        state = state == 7 ? 8 : 4;
                        subSelectedIndex = 0;
                        subSelectionY = itemY(subSelectedIndex, subMenuTop);
                        render();
                        return;
                    }
                    if (menuItems[selectedIndex].equals(labels[4])) {
                        needsRedraw = true;
                        state = 5;
                        // The save is deleted once play continues, so it is restored only once.
                        // When loadGame restored a game, paused is still true, so
                        // runGameLoop(!paused) continues it.
                        deleteSavedGame();
                        menuActive = false;
                        // After a start-up load no loop is running, so a thread starts and run
                        // takes its state 5 path. Otherwise the paused loop is still spinning and
                        // only needs resumeGame.
                        if (gameThread == null) {
                            gameThread = new Thread(this);
                            gameThread.start();
                            return;
                        } else {
                            resumeGame(false);
                        }
                    } else if (menuItems[selectedIndex].equals(labels[13])) {
                        // The pause menu has already paused the game. The loop keeps spinning
                        // while paused, and the main menu now lists labels[4] first.
                        menuItems = continueMenuItems;
                        selectedIndex = 0;
                        layoutMenu();
                        if (soundVolume > 0) {
                            startMusic();
                        }
                        state = 3;
                        // saveGame runs while paused, so the stored roundStartTime is elapsed
                        // time, which resumeGame later turns back into a start time.
                        saveGame();
                        menuActive = true;
                        render();
                        return;
                    } else if (menuItems[selectedIndex].equals(labels[7])) {
                        // Shows the exit question instead of quitting at once.
                        exitDialogShown = true;
                        render();
                        return;
                    } else if (menuItems[selectedIndex].equals(labels[12])) {
                        // Hands the display to highScoreScreen; this canvas is not redrawn here.
                        Display.getDisplay(MainMidlet.instance).setCurrent(highScoreScreen);
                        highScoreScreen.show();
                        return;
                    } else if (menuItems[selectedIndex].equals(labels[6])) {
                        // Text pages remember where they came from: 20 from the main menu, 21 from
                        // the pause menu. Leaving returns to state 3 or 7.
                        if (state == 3) {
                            state = 20;
                        } else {
                            state = 21;
                        }
                        textLines = wrapText(labels[27].toCharArray(), textFont, textWidth - (cellWidth << 1));
                        pageIndex = 0;
                        // pageCount becomes the last page's index. With 12 lines a page, 30 lines
                        // gives 30 / 12 = 2 with a remainder, so pages 0 to 2. 24 lines gives 2
                        // with no remainder, reduced to 1.
                        pageCount = textLines.size() / (visibleLines - 1);
                        if (textLines.size() % (visibleLines - 1) == 0) {
                            --pageCount;
                        }
                        render();
                        return;
                    } else if (menuItems[selectedIndex].equals(labels[30])) {
                        if (state == 3) {
                            state = 20;
                        } else {
                            state = 21;
                        }
                        textLines = wrapText(labels[31].toCharArray(), textFont, textWidth - (cellWidth << 1));
                        pageIndex = 0;
                        pageCount = textLines.size() / (visibleLines - 1);
                        if (textLines.size() % (visibleLines - 1) == 0) {
                            --pageCount;
                        }
                        render();
                        return;
                    } else if (menuItems[selectedIndex].equals(labels[32])) {
                        if (state == 3) {
                            state = 20;
                        } else {
                            state = 21;
                        }
                        textLines = wrapText(labels[33].toCharArray(), textFont, textWidth - (cellWidth << 1));
                        pageIndex = 0;
                        pageCount = textLines.size() / (visibleLines - 1);
                        if (textLines.size() % (visibleLines - 1) == 0) {
                            --pageCount;
                        }
                        render();
                        return;
                    }
                }
                return;
            case 4:
            case 8:
                needsRedraw = true;
                if (keyUp || keyDown) {
                    if (keyUp) {
                        if (subSelectedIndex > 0) {
                            subSelectedIndex--;
                            MenuScroller scroller = new MenuScroller(this, itemY(subSelectedIndex, subMenuTop), scrollSpeed, true);
                            scroller.start();
                        }
                    } else if (subSelectedIndex < settingsMenuItems.length - 1) {
                        subSelectedIndex++;
                        MenuScroller scroller = new MenuScroller(this, itemY(subSelectedIndex, subMenuTop), scrollSpeed, true);
                        scroller.start();
                    }
                } else if (keyOk || leftSoftKey) {
                    // Each press adds 10. From 0 it starts the music first, and past 100 it wraps
                    // to 0 and stops it. The item text is rebuilt to show the new value.
                    if (settingsMenuItems[subSelectedIndex].startsWith(labels[8])) {
                        if (soundVolume == 0) {
                            startMusic();
                        }
                        soundVolume += 10;
                        if (soundVolume > 100) {
                            soundVolume = 0;
                            stopMusic();

                        } else {
                            setVolume(soundVolume);
                        }
                        settingsMenuItems[subSelectedIndex] = new StringBuffer().append(labels[8]).append(" ").append(soundVolume == 0 ? labels[11] : new StringBuffer().append(String.valueOf(soundVolume)).append("%").toString()).toString();
                        render();
                    }
                    // Toggles vibration and rewrites the item text to show on or off.
                    if (settingsMenuItems[subSelectedIndex].startsWith(labels[9])) {
                        vibrationEnabled = !vibrationEnabled;
                        settingsMenuItems[subSelectedIndex] = new StringBuffer().append(labels[9]).append(" ").append(vibrationEnabled ? labels[10] : labels[11]).toString();
                        render();
                    }
                    // Writes volume and vibration over the record at recordId, then returns to the
                    // menu the settings came from.
                    if (settingsMenuItems[subSelectedIndex].equals(labels[14])) {
                        if (state == 8) {
                            state = 7;
                        } else {
                            state = 3;
                        }
                        RecordStore recordStore = null;
                        try {
                            recordStore = RecordStore.openRecordStore(SETTINGS_STORE, false);
                            ByteArrayOutputStream data = new ByteArrayOutputStream();
                            DataOutputStream dataStream = new DataOutputStream(data);
                            dataStream.writeInt(soundVolume);
                            dataStream.writeBoolean(vibrationEnabled);
                            recordStore.setRecord(recordId, data.toByteArray(), 0, data.toByteArray().length);
                            recordStore.closeRecordStore();
                        } catch (Exception ex) {
                            System.out.println("20");
                            ex.printStackTrace();
                        } finally {
                            try {
                                recordStore.closeRecordStore();
                            } catch (Throwable ignored) {
                                System.out.println("21");
                            }
                        }
                        render();
                        return;
                    }
                }
                return;
            // In play, direction keys only set a slide state (10 to 13) for the game loop to
            // animate, and only when the neighbouring cell exists. Nothing renders here.
            case 5:
                // Opens the pause menu. pauseGame(false) leaves the board visible behind it.
                if (leftSoftKey) {
                    pauseGame(false);
                    state = 7;
                    menuItems = pauseMenuItems;
                    layoutMenu();
                    selectedIndex = 0;
                    break;
                } else if (rightSoftKey) {
                    pauseGame(true);
                    clearStates = new int[8][8];
                    state = 6;
                    break;
                } else if (keyLeft) {
                    if (cursorCol > 0) {
                        state = 10;
                    }

                } else if (keyRight) {
                    if (cursorCol < 7) {
                        state = 11;
                    }

                } else if (keyUp) {
                    if (cursorRow > 0) {
                        state = 12;
                    }

                } else if (keyDown) {
                    if (cursorRow < 7) {
                        state = 13;
                    }

                } else if (keyOk) {
                    // Toggles selection. With a candy selected, the next direction key swaps it
                    // with the neighbour instead of moving the cursor.
                    candySelected = !candySelected;
                }
                return;
            // OK resumes and repaints the real board over the random one.
            case 6:
                if (keyOk) {
                    state = 5;
                    resumeGame(true);
                }
                return;
            case 16:
                if (keyOk) {
                    // Setting gameThread to null first stops any earlier loop. paused false and
                    // boardBuffer null make runGameLoop start a fresh game.
                    gameMode = 0;
                    gameThread = null;
                    needsRedraw = true;
                    paused = false;
                    boardBuffer = null;
                    state = 5;
                    gameThread = new Thread(this);
                    gameThread.start();
                    if (soundVolume > 0) {
                        return;
                    }
                }
                return;
            // Game over returns to the start menu with music. When the score qualifies it is
            // passed to addHighScore; otherwise the menu is rendered here.
            case 17:
                if (keyOk) {
                    menuItems = startMenuItems;
                    layoutMenu();
                    if (soundVolume > 0) {
                        startMusic();
                    }
                    state = 3;
                    selectedIndex = 0;
                    boardBuffer = null;
                    if (highScoreScreen.isHighScore(score)) {
                        highScoreScreen.addHighScore(score);
                    } else {
                        render();
                    }
                    return;
                }
                return;
            // OK deals a fresh board and starts the reveal (state 9) at 100 ms frames.
            // roundStartTime 0 makes resumeGame set the start time to now.
            case 18:
                if (keyOk) {
                    initBoard(true);
                    roundStartTime = 0L;
                    state = 9;
                    frameDelay = 100;
                    needsRedraw = true;
                    resumeGame(false);
                    return;
                }
                // Here pageCount is the number of pages, so the last index is pageCount - 1.
                if (keyDown) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        needsRedraw = true;
                        break;
                    }
                    return;
                }
                if (keyUp && pageIndex > 0) {
                    pageIndex--;
                    needsRedraw = true;
                    break;
                }
                return;
            case 19:
                if (keyOk) {
                    state = 5;
                    needsRedraw = true;
                    resumeGame(false);
                }
                return;
            case 20:
            case 21:
                if (keyUp) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        break;
                    }
                    return;
                } else if (keyDown) {
                    // For text pages pageCount is already the last index, so pageIndex may reach
                    // it.
                    if (pageIndex < pageCount) {
                        pageIndex++;
                        break;
                    }
                    return;
                } else if (leftSoftKey) {
                    textLines = null;
                    if (state == 20) {
                        state = 3;
                    } else {
                        needsRedraw = true;

                        state = 7;
                    }
                    break;
                }
                return;
            // Any key moves on. levelIndex advances, setupLevel(true) loads that level's settings
            // and goal and builds its info text, and the paused game waits on the info page (state
            // 18) until OK.
            case 24:
                if (levelIndex < levelCount) {
                    state = 18;
                }
                levelIndex++;
                setupLevel(true);
                pauseGame(false);
                needsRedraw = true;
                countAvailableMoves();
                render();
                return;
            case 25:
                System.out.println("In key pressed in all level completed");
                menuItems = startMenuItems;
                layoutMenu();
                if (soundVolume > 0) {
                    startMusic();
                }
                // A finished game leaves no save to continue, and the loop stays paused with the
                // board hidden.
                deleteSavedGame();
                menuActive = false;
                pauseGame(true);
                state = 3;
                selectedIndex = 0;
                boardBuffer = null;
                if (highScoreScreen.isHighScore(score)) {
                    highScoreScreen.addHighScore(score);
                } else {
                    render();
                }
                return;
            default:
                return;
        }
        render();
    }

    /**
     * Pauses the loop and turns roundStartTime into elapsed move time: a timer started 4000 ms ago
     * becomes 4000. With hideBoard, every cell of boardBuffer is repainted with a random plain
     * candy.
     */
    public final void pauseGame(boolean hideBoard) {
        paused = true;
        roundStartTime = System.currentTimeMillis() - roundStartTime;
        if (hideBoard) {
            // hide the real board behind random candies while paused
            Graphics g = boardBuffer.getGraphics();
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    // nextInt may be negative, so abs of the remainder gives 1 to candyTypes.
                    int candyType = Math.abs(random.nextInt() % candyTypes) + 1;
                    if (gameMode == 0) {
                        drawTileBackground(g, col * cellSize, row * cellSize, 2);
                    } else {
                        drawTileBackground(g, col * cellSize, row * cellSize, revealedCells[row][col] ? 2 : 3);
                    }
                    drawCandy(g, col * cellSize + 1, row * cellSize + 1, candyType, 0);
                }
            }
        }
    }

    /**
     * Inverse of pauseGame: an elapsed 4000 becomes a start time 4000 ms before now, so the
     * countdown goes on where it stopped. redrawBoard repaints every cell from board, undoing
     * pauseGame(true).
     */
    private void resumeGame(boolean redrawBoard) {
        roundStartTime = System.currentTimeMillis() - roundStartTime;
        paused = false;
        if (redrawBoard) {
            Graphics g = boardBuffer.getGraphics();
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    if (gameMode == 0) {
                        drawTileBackground(g, col * cellSize, row * cellSize, 2);
                    } else {
                        drawTileBackground(g, col * cellSize, row * cellSize, revealedCells[row][col] ? 2 : 3);
                    }
                    drawCandy(g, col * cellSize + 1, row * cellSize + 1, board[row][col], 0);
                }
            }
        }
    }

    /**
     * Entry point for both kinds of worker thread. State 0 or 1 means the start-up thread, which
     * loads resources once and plays the splash. State 5 means a game thread, which runs the game
     * loop until replaced, and any other state ends the thread at once.
     */
    public final void run() {
        switch (state) {
            case 0:
            case 1:
                if (!resourcesLoaded) {
                    try {
                        // Loads one image per pass and renders in between, so the splash keeps
                        // showing progress. A failed image is left null and loading goes on.
                        while (imageLoadIndex < IMAGE_FILES.length) {
                            Thread.yield();
                            try {
                                images[imageLoadIndex] = Image.createImage(new StringBuffer().append("/").append(IMAGE_FILES[imageLoadIndex]).append(".png").toString());
                            } catch (Exception ex) {
                                System.out.println("14");
                                ex.printStackTrace();
                            }
                            render();
                            imageLoadIndex++;
                        }
                        // textFont's character set holds no capital letters. drawLeftButton and
                        // drawRightButton lower-case their labels before drawing.
                        digitFont = new BitmapFont(images[4], "1234567890".toCharArray(), new short[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5}, 1, 5);
                        textFont = new BitmapFont(images[10], ("abcdefghijklmnopqrst:\nuvwxyz\u00e1\u00e4\u010d\u010f\u00e9\u00ed\u013e\u0148\u00f3\u00f4\u0159\u0161\u0165\u00fa\n\u00fd\u017e1234567890!@#$%*()_\n+-=[]\\{};,./<>?\"\u00f1\u00fc\u016f\u00f6\u011b").toCharArray(), new short[]{5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5, 2, 2, 5, 5, 5, 5, 2, 2, 5, 3, 3, 1, 1, 1, 5, 3, 3, 4, 3, 5, 5, 5, 5, 5}, 1, 5);
                        // images[3] is a 3 by 3 sheet, so each border piece is a third of its
                        // size. drawPanel, menus and text pages all use these.
                        cellWidth = images[3].getWidth() / 3;
                        cellHeight = images[3].getHeight() / 3;
                        if (textX == -1) {
                            textX = 10;
                            textWidth = screenWidth - 20;
                        }
                        if (textY == -1) {
                            textY = 10;
                            textHeight = screenHeight - 20;
                        }

                        // The pause box fits labels[24] plus one border cell on each side, centred
                        // on the screen.
                        pauseBoxWidth = textFont.measureText(labels[24].toCharArray()) + (cellWidth << 1);
                        pauseBoxHeight = textFont.getLineHeight() + (cellHeight << 1);
                        pauseBoxX = screenWidth / 2 - pauseBoxWidth / 2;
                        pauseBoxY = screenHeight / 2 - pauseBoxHeight / 2;
                        buttonWidth = textFont.measureText(labels[15].toCharArray()) + (cellWidth << 1);
                        if (titleX == -1) {
                            titleX = cellWidth + 5;
                            titleWidth = screenWidth - (cellWidth << 1) - 10;
                        }
                        if (titleY == -1) {
                            titleY = cellHeight + 5;
                            // The title area ends above a bottom band one text line plus one and a
                            // half cells plus 5 pixels tall.
                            titleHeight = screenHeight - (textFont.getLineHeight() + cellHeight / 2 + cellHeight + 5 + titleY);
                        }
                        highScoreScreen = new HighScoreScreen("CF", this, titleFont, softLeftKey, softRightKey, 1, titleX, titleY, titleWidth, titleHeight, screenWidth, screenHeight);
                        if (itemSpacing == -1) {
                            itemSpacing = images[9].getHeight() / 2;
                        }
                        itemWidth = images[9].getWidth() + 20;
                        itemX = screenWidth / 2 - images[9].getWidth() / 2;
                        menuHeaderX = screenWidth / 2 - images[0].getWidth() / 2;

                        // count how many text lines fit into the text area
                        int visible = 1;
                        // visible++ tests and then increments, so visibleLines ends one above the
                        // largest count k with k * lineHeight + 2 * cellHeight < textHeight -
                        // menuBottomMargin. With textHeight 150, cellHeight 8 and line height 9, k
                        // = 12 (124 < 130), so visibleLines is 13 and text pages hold 12 lines.
                        while (visible++ * textFont.getLineHeight() + (cellHeight << 1) < textHeight - menuBottomMargin) {
                            visibleLines = visible;
                        }
                        // Top y of a vertically centred block of visibleLines lines.
                        textStartY = screenHeight / 2 - visibleLines * textFont.getLineHeight() / 2;
                        if (contentX == -1) {
                            contentX = 10;
                            contentWidth = screenWidth - 20;
                        }
                        if (contentY == -1) {
                            contentY = 10;
                            contentHeight = screenHeight - 20;
                        }
                        // The start menu has no continue entry. The continue menu adds labels[4]
                        // first, and the settings texts show the current volume and vibration.
                        startMenuItems = new String[]{
                        labels[3], labels[12], labels[5], labels[6], labels[32], labels[30], labels[7]};
                        continueMenuItems = new String[]{
                        labels[4], labels[3], labels[12], labels[5], labels[6], labels[32], labels[30], labels[7]};
                        settingsMenuItems = new String[]{
                        new StringBuffer().append(labels[8]).append(" ").append(soundVolume == 0 ? labels[11] : new StringBuffer().append(soundVolume).append("%").toString()).toString(),
                        new StringBuffer().append(labels[9]).append(" ").append(vibrationEnabled ? labels[10] : labels[11]).toString(),
                        labels[14]};
                        pauseMenuItems = new String[]{
                        labels[4], labels[5], labels[6], labels[13], labels[7]};
                        menuItems = startMenuItems;
                        layoutMenu();
                        subMenuHeight = images[9].getHeight() * settingsMenuItems.length + itemSpacing * (settingsMenuItems.length - 1) + (cellHeight << 1);
                        subMenuTop = screenHeight / 2 - subMenuHeight / 2;
                        subSelectionY = itemY(subSelectedIndex, subMenuTop);
                        loadGame();
                        // paused true here means loadGame restored a game, so the menu offers
                        // labels[4].
                        if (paused) {
                            menuItems = continueMenuItems;
                            layoutMenu();
                        }
                        try {
                            // A looping MIDI player; setLoopCount(-1) repeats it without end. If
                            // this fails, bgMusicPlayer stays null and the game is silent.
                            bgMusicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/bg.mid"), "audio/midi");
                            bgMusicPlayer.realize();
                            bgMusicPlayer.setLoopCount(-1);
                        } catch (Exception ex) {
                        }
                        // Set only after everything above succeeds, so a failure makes the next
                        // state 0 or 1 run retry from imageLoadIndex.
                        resourcesLoaded = true;
                    } catch (Exception ex) {
                        System.out.println("7");
                        ex.printStackTrace();
                    }
                }
                render();
                // Waits until 1.5 s have passed since the sound answer. Then, unless
                // fallbackEffect is set, ten 50 ms frames slide the splash picture in and it holds
                // for 1.5 s.
                if (state == 1) {
                    long elapsedTime = System.currentTimeMillis() - splashStartTime;
                    if (elapsedTime < 1500L) {
                        try {
                            Thread.sleep(1500L - elapsedTime);
                        } catch (Exception ex) {
                            System.out.println("8");
                            ex.printStackTrace();
                        }
                    }
                    if (!fallbackEffect) {
                        frameCounter = 1;
                        while (frameCounter <= 10) {
                            render();
                            try {
                                Thread.sleep(50L);
                            } catch (Exception ex) {
                                System.out.println("9");
                                ex.printStackTrace();
                            }
                            frameCounter++;
                        }
                        render();
                        try {
                            Thread.sleep(1500L);
                        } catch (Exception ex) {
                            System.out.println("10");
                            ex.printStackTrace();
                        }
                        // The splash picture now plays the outgoing role, and /s.png slides in
                        // behind it in the next ten frames.
                        logoImage = null;
                        logoImage = splashImage;
                        try {
                            splashImage = Image.createImage("/s.png");
                        } catch (Exception ex) {
                            System.out.println("11");
                            ex.printStackTrace();
                        }
                    }
                    frameCounter = 1;
                    while (frameCounter <= 10) {
                        render();
                        try {
                            Thread.sleep(50L);
                        } catch (Exception ex) {
                            System.out.println("12");
                            ex.printStackTrace();
                        }
                        frameCounter++;
                    }
                    // The splash holds for 4 s in state 2, with music started if sound is on.
                    state = 2;
                    render();
                    if (soundVolume > 0) {
                        setVolume(soundVolume);
                        startMusic();
                    }
                    try {
                        Thread.sleep(4000L);
                    } catch (Exception ex) {
                        System.out.println("13");
                        ex.printStackTrace();
                    }
                    // Skipped when a key has already left the splash. inputLocked keeps keys out
                    // while the splash images are dropped.
                    if (state == 2) {
                        inputLocked = true;
                        state = 3;
                        logoImage = null;
                        splashImage = null;
                        System.gc();
                        inputLocked = false;
                        render();
                    }
                    return;
                }
                break;
            case 5:
                // A restored or paused game has paused true, so runGameLoop(false) continues it. A
                // new game reaches here with paused false.
                runGameLoop(!paused);
                break;
            default:
                break;
        }
    }

    /**
     * With newBoard true, deals a fresh random board of ordinary candies and clears every per-cell
     * flag. With newBoard false, repaints boardBuffer from the current board.
     */
    private void initBoard(boolean newBoard) {
        // Needs boardBuffer and cellSize from runGameLoop. clearStates is reset here for
        // revealBoard.
        Graphics g = boardBuffer.getGraphics();
        clearStates = new int[8][8];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (gameMode == 0) {
                    drawTileBackground(g, col * cellSize, row * cellSize, 2);
                } else if (gameMode == 1) {
                    if (newBoard) {
                        drawTileBackground(g, col * cellSize, row * cellSize, 3);
                    } else {
                        drawTileBackground(g, col * cellSize, row * cellSize, !revealedCells[row][col] ? 3 : 2);
                    }
                }
                if (newBoard) {
                    // Fresh cells get plain candies only. Specials come only from refills in
                    // dropCandies.
                    board[row][col] = randomCandyType(false);
                    fallingCells[row][col] = false;
                    clearStates[row][col] = 0;
                    revealedCells[row][col] = false;
                } else {
                    drawCandy(g, col * cellSize + 1, row * cellSize + 1, board[row][col], 0);
                }
            }
        }
    }

    /**
     * Height of the header band above the board: one text line plus 8 pixels.
     */
    private int drawRowsHeight() {
        return textFont.getLineHeight() + 8;
    }

    /**
     * Draws the play screen: the header only when needsRedraw is set, then the board image, the
     * overlay for the state, particles, popups and the two soft-key images. It clears needsRedraw,
     * so any change to time, moves, score or level must set it again.
     */
    private void drawHud(Graphics g) {
        if (needsRedraw) {
            drawBackground(g);
            g.drawImage(images[5], 4, 0, TOP_LEFT);
            // Timer icon images[5] with secondsLeft, then moves icon images[6] at movesLabelX with
            // movesLeft, then the score at the right edge. Each value goes through
            // ScorePopup.padLeft with '0' and widths 2, 3 and 5.
            textFont.drawString(g, ScorePopup.padLeft(String.valueOf(secondsLeft).toCharArray(), '0', 2), 6 + images[5].getWidth(), 1, TOP_LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(images[6], movesLabelX, 0, TOP_LEFT);
            textFont.drawString(g, ScorePopup.padLeft(String.valueOf(movesLeft).toCharArray(), '0', 3), movesLabelX + 2 + images[6].getWidth(), 1, TOP_LEFT);
            textFont.drawString(g, ScorePopup.padLeft(String.valueOf(score).toCharArray(), '0', 5), screenWidth - 5, 1, 24);
            // levelIndex is zero-based, so the first level shows 1.
            String level = new StringBuffer().append("level x ").append(levelIndex + 1).toString();
            textFont.drawString(g, level.toCharArray(), (screenWidth - textFont.measureText(level.toCharArray())) / 2, levelLabelY, TOP_LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The board image covers the whole board area every frame, erasing the previous overlays.
        g.drawImage(boardBuffer, boardX, boardY, TOP_LEFT);
        switch (state) {
            case 5:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                if (candySelected) {
                    // dx and dy reduce the slide offset to its sign, which picks the neighbour the
                    // cursor candy is moving toward. For example, swapOffsetX -6 gives dx -1, the
                    // cell to the left.
                    int dx = 0;
                    int dy = 0;
                    if (swapOffsetX != 0) {
                        dx = swapOffsetX < 0 ? -1 : 1;
                    }
                    if (swapOffsetY != 0) {
                        dy = swapOffsetY < 0 ? -1 : 1;
                    }
                    // redraw both cells of a running swap with their candies shifted
                    if (dx != 0 || dy != 0) {
                        if (gameMode == 0) {
                            drawTileBackground(g, boardX + cursorCol * cellSize, boardY + cursorRow * cellSize, 2);
                            drawTileBackground(g, boardX + (cursorCol + dx) * cellSize, boardY + (cursorRow + dy) * cellSize, 2);
                        } else if (gameMode == 1) {
                            drawTileBackground(g, boardX + cursorCol * cellSize, boardY + cursorRow * cellSize, revealedCells[cursorRow][cursorCol] ? 2 : 3);
                            drawTileBackground(g, boardX + (cursorCol + dx) * cellSize, boardY + (cursorRow + dy) * cellSize, revealedCells[cursorRow + dy][cursorCol + dx] ? 2 : 3);
                        }
                        // The neighbour's candy moves against the offset and the cursor's candy
                        // with it, so at the full offset they have traded places.
                        drawFallingCandy(g, boardX + (cursorCol + dx) * cellSize + 1 - swapOffsetX, boardY + (cursorRow + dy) * cellSize + 1 - swapOffsetY, board[cursorRow + dy][cursorCol + dx], 0);
                        drawFallingCandy(g, boardX + cursorCol * cellSize + 1 + swapOffsetX, boardY + cursorRow * cellSize + 1 + swapOffsetY, board[cursorRow][cursorCol], 0);
                    }
                }
                // The cursor tile frame is 0, or 1 when a candy is selected, and follows the slide
                // offset.
                drawTileBackground(g, boardX + cursorCol * cellSize + swapOffsetX, boardY + cursorRow * cellSize + swapOffsetY, candySelected ? 1 : 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 6:
                // Pause box with labels[24], inset one border cell.
                drawPanel(pauseBoxX, pauseBoxY, pauseBoxWidth, pauseBoxHeight, g);
                textFont.drawString(g, labels[24].toCharArray(), pauseBoxX + cellWidth, pauseBoxY + cellHeight, TOP_LEFT);
                break;
            case 15:
                g.setClip(boardX, boardY, boardBuffer.getWidth(), boardBuffer.getHeight());
                // Each falling cell draws one row higher plus fallOffset, so over four steps it
                // slides down into place. The clip to the board hides row 0's newcomer until it
                // enters.
                for (int row = 7; row >= 0; row--) {
                    for (int col = 0; col < 8; col++) {
                        if (fallingCells[row][col] && board[row][col] > 0) {
                            drawFallingCandy(g, boardX + col * cellSize + 1, boardY + (row - 1) * cellSize + fallOffset + 1, board[row][col], 0);
                        }
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 17:
                g.setColor(0, 0, 0);
                g.setFont(boldFont);
                g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2, (screenHeight - gameOverImage.getHeight()) / 2, 0);
                g.drawImage(okButtonImage, (screenWidth - okButtonImage.getWidth()) / 2, screenHeight - okButtonImage.getHeight(), 0);
                break;
            default:
                break;
        }
        // Particles are clipped to the board so they cannot draw over the header.
        g.setClip(boardX, boardY, boardBuffer.getWidth(), boardBuffer.getHeight());
        for (int row = 7; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {
                if (particles[row][col] != null) {
                    particles[row][col].draw(g);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Only popups with visible set are drawn, each over a black box one pixel wider than its
        // digits.
        for (int i = popups.size() - 1; i >= 0; i--) {
            ScorePopup popup = (ScorePopup) popups.elementAt(i);
            if (popup.visible) {
                g.setColor(0);
                int width = digitFont.measureText(popup.text);
                g.fillRect(popup.x - width / 2 - 1, popup.y - 1, width + 1, digitFont.getLineHeight() + 2);
                digitFont.drawString(g, popup.text, popup.x, popup.y, TOP_CENTER);
            }
        }
        needsRedraw = false;
        // End screens show no menu or pause buttons.
        if (state != 25 && state != 24 && state != 17) {
            g.drawImage(menuButtonImage, 1, screenHeight - menuButtonImage.getHeight(), 0);
            g.drawImage(pauseButtonImage, screenWidth - pauseButtonImage.getWidth(), screenHeight - pauseButtonImage.getHeight(), 0);
        }
    }

    /**
     * Sets up a game and runs its frames. isNewGame true starts level 0 with score 0 and stops on
     * the level info page; false continues the restored or paused board. Each frame advances the
     * step for the state, moves popups, drops dead particles, renders and sleeps out the rest of
     * frameDelay.
     */
    private void runGameLoop(boolean isNewGame) {
        if (boardBuffer == null) {
            // The cell pitch is one less than the tile image, so neighbouring tiles share their
            // border pixel, and the buffer adds that last pixel back. With a 16-pixel tile:
            // cellSize 15, a 121-pixel buffer, and animSpeed 3.
            cellSize = images[2].getHeight() - 1;
            candySize = images[1].getHeight() >> 1;
            tileSize = images[2].getHeight();
            // Slides and falls take four steps of animSpeed. With cellSize 15, that is four steps
            // of 3 pixels.
            animSpeed = cellSize / 4;
            int bufferSize = (cellSize << 3) + 1;
            boardBuffer = Image.createImage(bufferSize, bufferSize);
        }
        // Centres the moves icon plus three digits across the screen.
        movesLabelX = screenWidth / 2 - (images[6].getWidth() + 2 + digitFont.measureText("000".toCharArray())) / 2;
        paused = !isNewGame;
        boardX = (screenWidth >> 1) - (boardBuffer.getWidth() >> 1);
        // The board sits below the header band, centred in the rest of the screen.
        boardY = drawRowsHeight() + ((screenHeight - drawRowsHeight()) / 2 - boardBuffer.getHeight() / 2);
        cursorCol = 4;
        cursorRow = 4;
        if (isNewGame) {
            score = 0;
            levelIndex = 0;
            roundStartTime = 0L;
            // Level 0's goal: 100 candies.
            movesLeft = 100 * (levelIndex + 1);
        } else {
            // A continued game starts straight in play at 40 ms frames.
            frameDelay = 40;
        }
        setupLevel(isNewGame);
        initBoard(isNewGame);
        countAvailableMoves();
        popups = new Vector();
        gameLoopFinished = false;
        if (isNewGame) {
            // A new game waits paused on the level info page until OK.
            state = 18;
            pauseGame(false);
        } else {
            resumeGame(false);
        }
        render();
        // Starts at the full duration in seconds, for example 31 for 31000 ms. The first
        // updateTimer brings it to 30.
        secondsLeft = roundDurationMs / 1000;
        // Each loop belongs to one thread. Assigning null or a new Thread to gameThread ends this
        // loop after the current frame. While paused is true, the loop only yields, without
        // rendering or sleeping.
        while (gameThread == Thread.currentThread()) {
            final long startTime = System.currentTimeMillis();
            Thread.yield();
            if (paused) {
                continue;
            }
            // The reveal runs without the move timer, which starts when the reveal ends.
            if (state == 9) {
                revealBoard();
            } else if (state == 10) {
                // Each slide frame moves the offset a quarter cell. On the fourth frame finishMove
                // settles the swap or cursor move, and the cursor then steps into the neighbour
                // cell. The move timer keeps running during slides.
                swapOffsetX -= animSpeed;
                animStep++;
                if (animStep == 4) {
                    finishMove(-1, 0);
                    // The cursor changes only after finishMove, which works from the old cell and
                    // its neighbour.
                    cursorCol--;
                }
                updateTimer();
            } else if (state == 11) {
                swapOffsetX += animSpeed;
                animStep++;
                if (animStep == 4) {
                    finishMove(1, 0);
                    cursorCol++;
                }
                updateTimer();
            } else if (state == 12) {
                swapOffsetY -= animSpeed;
                animStep++;
                if (animStep == 4) {
                    finishMove(0, -1);
                    cursorRow--;
                }
                updateTimer();
            } else if (state == 13) {
                swapOffsetY += animSpeed;
                animStep++;
                if (animStep == 4) {
                    finishMove(0, 1);
                    cursorRow++;
                }
                updateTimer();
            } else if (state == 14) {
                flashMatches();
            } else if (state == 15) {
                // A fall step lasts four frames. dropCandies then moves every column down another
                // row if any marked cell remains; otherwise the fall is over and the board is
                // checked for new lines.
                fallOffset += animSpeed;
                animStep++;
                Graphics graphics = boardBuffer.getGraphics();
                if (animStep == 4) {
                    animStep = 0;
                    fallOffset = 0;
                    boolean foundMarked = dropCandies(graphics);
                    if (!foundMarked) {
                        // Lines formed by the refill flash again as a cascade. Otherwise the move
                        // ends, the move timer restarts and the level end is checked.
                        if (findMatches()) {
                            state = 14;
                            frameDelay = 100;
                            flashStep = 0;
                            vibrate();
                        } else {
                            // Each completed move restarts the timer, so the countdown applies to
                            // one move.
                            roundStartTime = System.currentTimeMillis();
                            state = 5;
                            // Level end test. In mode 0, movesLeft counts candies still to clear
                            // and has reached 0, on every level up to the last (levelIndex 7). In
                            // mode 1, every cell has been revealed.
                            boolean levelComplete = gameMode == 0 ? movesLeft == 0 && levelIndex < 8 : gameMode == 1 && allCellsRevealed();
                            if (levelComplete) {
                                System.out.println(new StringBuffer().append("dificulty: ").append(levelIndex).append(" GALLERY_COUNT:").append(levelCount).toString());
                                // With levelCount 8, levels 0 to 6 end in state 24 and level 7 in
                                // state 25.
                                if (levelIndex + 1 < levelCount) {
                                    state = 24;
                                } else {
                                    state = 25;
                                    System.out.println("All level completed");
                                    render();
                                }
                            }
                            needsRedraw = true;
                            // Recounted once the board settles. This also re-arms the no-move
                            // message.
                            countAvailableMoves();
                        }
                    }
                }
            } else {
                // Plain play and its overlays run the timer. Once per board count, they show the
                // no-move message when no swap can form a line, and that message pauses the game.
                if (state != 25 && state != 24) {
                    updateTimer();
                }
                if (availableMoves == 0 && !noMovesShown) {
                    // Wraps to 98 pixels on a 128-pixel screen, inside the state 19 panel.
                    textLines = wrapText(labels[21].toCharArray(), textFont, screenWidth - 30);
                    state = 19;
                    noMovesShown = true;
                    pauseGame(false);
                }
            }
            // Popups and particles advance even during slides and falls.
            updatePopups();
            for (int row = 7; row >= 0; row--) {
                for (int col = 7; col >= 0; col--) {
                    if (particles[row][col] != null && particles[row][col].getLife() == 0) {
                        particles[row][col] = null;
                    }
                }
            }
            render();
            // Sleeps only the unused part of frameDelay: a 15 ms frame at 40 sleeps 25 ms. A
            // longer frame goes straight to the next.
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsedTime);
                } catch (Exception ex) {
                    System.out.println("15");
                    ex.printStackTrace();
                }
            }
        }
        gameLoopFinished = true;
    }

    /**
     * Recomputes whole seconds left on the move timer and flags the header when the number
     * changes. Reaching 0 ends the game: state 17 and gameThread null stop the loop after this
     * frame.
     */
    private void updateTimer() {
        if (state != 25 && state != 24) {
            // The cast covers the whole millisecond difference before integer division truncates
            // it: 30999 gives 30, and anything from -999 to 999 gives 0.
            int newSeconds = (int) (roundStartTime + roundDurationMs - System.currentTimeMillis()) / 1000;
            if (newSeconds != secondsLeft) {
                secondsLeft = newSeconds;
                needsRedraw = true;

                if (secondsLeft == 0) {
                    state = 17;
                    gameThread = null;
                }
            }
        }
    }

    /**
     * Walks backwards so removeElementAt leaves the indices still to visit unchanged.
     */
    private void updatePopups() {
        for (int i = popups.size() - 1; i >= 0; i--) {
            ScorePopup popup = (ScorePopup) popups.elementAt(i);
            if (popup.visible) {
                popup.y -= 2;
                // A visible popup rises 2 pixels a frame and is removed on its seventh frame, 14
                // pixels up. Above boardY it is over the header, which is flagged for redraw to
                // erase its trail.
                if (++popup.age == 7) {
                    popups.removeElementAt(i);

                } else if (popup.y < boardY) {
                    needsRedraw = true;

                }
            }
        }
    }

    // spreads the reveal outward from the four centre cells, one ring per frame
    private void revealBoard() {
        boolean canProceed = true;
        Graphics graphics = boardBuffer.getGraphics();
        for (int row = 0; row <= 7; row++) {
            for (int col = 0; col <= 7; col++) {
                // First, cells lit last frame become done and are drawn plain.
                if (clearStates[row][col] == 1) {
                    clearStates[row][col] = 2;
                    drawCell(graphics, col, row, false, false);
                }
            }
        }
        // Then every untouched cell next to a done cell lights up, and on the first frame the
        // centre four. The far corner is 6 steps from the centre block, so corners light on frame
        // 7 and the reveal ends on frame 8, about 0.8 s at 100 ms frames.
        for (int row = 0; row <= 7; row++) {
            for (int col = 0; col <= 7; col++) {
                if ((row < 7 && clearStates[row][col] == 0 && clearStates[row + 1][col] == 2) || (row > 0 && clearStates[row][col] == 0 && clearStates[row - 1][col] == 2) || (col < 7 && clearStates[row][col] == 0 && clearStates[row][col + 1] == 2) || (col > 0 && clearStates[row][col] == 0 && clearStates[row][col - 1] == 2)) {
                    clearStates[row][col] = 1;

                    canProceed = false;
                    drawCell(graphics, col, row, true, false);
                }
                if ((row == 3 || row == 4) && (col == 3 || col == 4) && clearStates[row][col] == 0) {
                    clearStates[row][col] = 1;

                    canProceed = false;
                    drawCell(graphics, col, row, true, false);
                }
            }
        }
        // Nothing lit this frame means every cell is done. Play begins and the move timer starts.
        if (canProceed) {
            state = 5;
            frameDelay = 40;
            roundStartTime = System.currentTimeMillis();
            clearStates = null;
        }
    }

    /**
     * Ends a four-frame slide from the cursor cell toward (moveX, moveY). Without a selected candy
     * it was only a cursor move. Otherwise the cells are swapped: the undo slide resumes play, a
     * formed line is marked and starts the flash, and no line (with moves on the board) starts the
     * reverse slide.
     */
    private void finishMove(final int moveX, final int moveY) {
        // Offsets and animStep are reset before any branch, so the next slide starts from zero.
        swapOffsetY = 0;
        swapOffsetX = 0;
        animStep = 0;
        Graphics screenGfx = boardBuffer.getGraphics();
        if (!candySelected) {
            state = 5;
            return;
        }
        swapCells(cursorCol, cursorRow, moveX, moveY);
        // This slide was the undo, so the swap just made restores the board, and the candy stays
        // selected.
        if (swapRejected) {
            state = 5;
            swapRejected = false;
            return;
        }

        // A count of 0 means no line; anything else is at least 3.
        int cursorMatches = countMatches(cursorCol, cursorRow, false);
        int targetMatches = countMatches(cursorCol + moveX, cursorRow + moveY, false);
        if (cursorMatches > 0 || targetMatches > 0) {
            // Each cell of the swap marks its own lines or, without one, calls activateSpecial,
            // which acts only on codes 8 to 12. So a special swapped against a candy that
            // completes a line goes off.
            if (cursorMatches > 0) {
                countMatches(cursorCol, cursorRow, true);
            } else {
                activateSpecial(cursorCol, cursorRow);
            }
            if (targetMatches > 0) {
                countMatches(cursorCol + moveX, cursorRow + moveY, true);
            } else {
                activateSpecial(cursorCol + moveX, cursorRow + moveY);
            }
            state = 14;
            frameDelay = 100;
            // Both cells are repainted with their new candies because the slide overlay stops
            // drawing them.
            drawCell(screenGfx, cursorCol, cursorRow, false, true);
            drawCell(screenGfx, cursorCol + moveX, cursorRow + moveY, false, true);
            flashStep = 0;
            candySelected = false;
            needsRedraw = true;

            vibrate();
        } else {
            // With no move left on the board any swap is kept, as the no-move message says, and
            // the move timer restarts.
            if (availableMoves == 0) {
                state = 5;
                drawCell(screenGfx, cursorCol, cursorRow, false, true);
                drawCell(screenGfx, cursorCol + moveX, cursorRow + moveY, false, true);
                countAvailableMoves();
                roundStartTime = System.currentTimeMillis();
                needsRedraw = true;
                candySelected = false;
            } else {
                // no match: animate the swap back
                swapRejected = true;
                // Reverse slide from the new cell: a move left (-1) is undone by state 11, moving
                // right, and so on, which brings the cursor back to its start cell.
                if (moveX == -1) {
                    state = 11;
                } else if (moveX == 1) {
                    state = 10;
                } else if (moveY == -1) {
                    state = 13;
                } else if (moveY == 1) {
                    state = 12;
                }
            }
        }
    }

    /**
     * Draws the candy by its absolute code, so marked cells still show their candy; redraw picks
     * the highlighted row. updateBoard repaints the tile first. Coordinates are in boardBuffer,
     * not on the screen.
     */
    private void drawCell(Graphics g, int col, int row, boolean redraw, boolean updateBoard) {
        if (updateBoard) {
            drawTileBackground(g, col * cellSize, row * cellSize, gameMode == 0 ? 2 : revealedCells[row][col] ? 2 : 3);
        }
        drawCandy(g, col * cellSize + 1, row * cellSize + 1, Math.abs(board[row][col]), redraw ? 1 : 0);
        g.setClip(0, 0, boardBuffer.getWidth(), boardBuffer.getHeight());
    }

    /**
     * images[1] has one column per code, each candySize wide, with plain candies in row 0 and
     * highlighted ones in row 1. The clip shows one frame: code 3 highlighted draws the sheet at x
     * - 2 * candySize, y - candySize.
     */
    private void drawCandy(Graphics g, int x, int y, int candyType, int selection) {
        g.setClip(x, y, candySize, candySize);
        g.drawImage(images[1], x - candySize * (candyType - 1), y - (selection == 0 ? 0 : candySize), TOP_LEFT);
    }

    /**
     * Uses screen coordinates and always the plain row. The part above boardY is clipped off: a
     * candy at boardY - 5 shows only its lower candySize - 5 rows.
     */
    private void drawFallingCandy(Graphics g, int x, int y, int candyType, int selection) {
        g.setClip(x, y < boardY ? boardY : y, candySize, y < boardY ? candySize - (boardY - y) : candySize);
        g.drawImage(images[1], x - candySize * (candyType - 1), y, TOP_LEFT);
    }

    /**
     * x and y are in the surface g draws on: boardBuffer cells, or screen positions in drawHud.
     */
    private void drawTileBackground(Graphics g, int x, int y, int backgroundType) {
        g.setClip(x, y, tileSize, tileSize);
        // images[2] is a strip of frames tileSize wide: 0 and 1 for the cursor, 2 and 3 for
        // cells.
        g.drawImage(images[2], x - tileSize * backgroundType, y, TOP_LEFT);
    }

    /**
     * Marks every line through an unmarked candy and reports whether any was found; the fall step
     * uses it to start a cascade. Each call to countMatches with marking also scores, and cells
     * already marked are skipped as starting points.
     */
    private boolean findMatches() {
        boolean foundAny = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int matchCount = countMatches(col, row, false);
                if (board[row][col] > 0 && matchCount > 0) {
                    countMatches(col, row, true);
                    needsRedraw = true;

                    foundAny = true;
                }
            }
        }
        return foundAny;
    }

    /**
     * Sums the lengths of the lines through the cell that reach 3, so 0 means none. A crossing of
     * a row of 3 and a column of 4 gives 7. Diagonals stay at 1 unless the level sets
     * diagonalMatches. With markForRemoval each such line is also marked and scored.
     */
    private int countMatches(int col, int row, boolean markForRemoval) {
        int total = 0;
        int horizontal = countHorizontal(col, row, false);
        int vertical = countVertical(col, row, false);
        int diagonalDown = 1;
        int diagonalUp = 1;
        if (diagonalMatches) {
            diagonalDown = countDiagonalDown(col, row, false);
            diagonalUp = countDiagonalUp(col, row, false);
        }
        if (horizontal > 2) {
            if (markForRemoval) {
                countHorizontal(col, row, true);
            }
            total += horizontal;
        }
        if (vertical > 2) {
            if (markForRemoval) {
                countVertical(col, row, true);
            }
            total += vertical;
        }
        if (diagonalDown > 2) {
            if (markForRemoval) {
                countDiagonalDown(col, row, true);
            }
            total += diagonalDown;
        }
        if (diagonalUp > 2) {
            if (markForRemoval) {
                countDiagonalUp(col, row, true);
            }
            total += diagonalUp;
        }
        return total;
    }

    /**
     * Swaps a cell with its neighbour at (col + dx, row + dy); calling it twice restores the
     * board, which countAvailableMoves relies on. Callers keep the neighbour on the board.
     */
    private void swapCells(int col, int row, int dx, int dy) {
        int tempValue = board[row][col];
        board[row][col] = board[row + dy][col + dx];
        board[row + dy][col + dx] = tempValue;
    }

    /**
     * Counts the run of cells left and right that share this cell's absolute code. With
     * markForRemoval it negates the run, calls consumeMove only for cells not yet marked so a
     * crossing cell counts once, and adds one popup worth matchCount * (matchCount - 2 +
     * levelIndex): 3 on level 0 scores 3, and 5 on level 2 scores 25.
     */
    private int countHorizontal(int col, int row, boolean markForRemoval) {
        int matchCount = 1;
        int colorValue = Math.abs(board[row][col]);
        int startCol = col;
        int endCol = col;
        if (markForRemoval) {
            if (board[row][col] > 0) {
                consumeMove(col, row);
            }
            board[row][col] = -Math.abs(board[row][col]);
        }
        // Pre-decrement steps to the neighbour before the test. endCol ends at the run's leftmost
        // cell.
        while (col > 0 && Math.abs(board[row][--col]) == colorValue) {
            if (markForRemoval) {
                if (board[row][col] > 0) {
                    consumeMove(col, row);
                }
                board[row][col] = -Math.abs(board[row][col]);
            }
            endCol = col;
            matchCount++;
        }
        col = startCol;
        while (col < 7 && Math.abs(board[row][++col]) == colorValue) {
            if (markForRemoval) {
                if (board[row][col] > 0) {
                    consumeMove(col, row);
                }
                board[row][col] = -Math.abs(board[row][col]);
            }
            matchCount++;
        }
        if (markForRemoval) {
            // x is the run's centre: leftmost cell plus half the run length. y centres the digits
            // in the row.
            addPopup(boardX + endCol * cellSize + matchCount * cellSize / 2 + 1, boardY + row * cellSize + cellSize / 2 + 1 - (digitFont.getLineHeight() >> 1), matchCount * (1 + (matchCount - 3) + levelIndex));
        }
        return matchCount;
    }

    /**
     * Same as countHorizontal, but up and down the column; endRow ends at the top of the run.
     */
    private int countVertical(int col, int row, boolean markForRemoval) {
        int matchCount = 1;
        int colorValue = Math.abs(board[row][col]);
        int startRow = row;
        int endRow = row;
        if (markForRemoval) {
            if (board[row][col] > 0) {
                consumeMove(col, row);
            }
            board[row][col] = -Math.abs(board[row][col]);
        }
        while (row > 0 && Math.abs(board[--row][col]) == colorValue) {
            if (markForRemoval) {
                if (board[row][col] > 0) {
                    consumeMove(col, row);
                }
                board[row][col] = -Math.abs(board[row][col]);
            }
            endRow = row;
            matchCount++;
        }
        row = startRow;
        while (row < 7 && Math.abs(board[++row][col]) == colorValue) {
            if (markForRemoval) {
                if (board[row][col] > 0) {
                    consumeMove(col, row);
                }
                board[row][col] = -Math.abs(board[row][col]);
            }
            matchCount++;
        }
        if (markForRemoval) {
            addPopup(boardX + col * cellSize + cellSize / 2 + 1, boardY + endRow * cellSize + matchCount * cellSize / 2 + 1 - (digitFont.getLineHeight() >> 1), matchCount * (1 + (matchCount - 3) + levelIndex));
        }
        return matchCount;
    }

    /**
     * Same for the diagonal from upper left to lower right. endCol and endRow end at its top-left
     * cell.
     */
    private int countDiagonalDown(int col, int row, boolean markForRemoval) {
        int matchCount = 1;
        int colorValue = Math.abs(board[row][col]);
        int startCol = col;
        int startRow = row;
        int endCol = col;
        int endRow = row;
        if (markForRemoval) {
            if (board[row][col] > 0) {
                consumeMove(col, row);
            }
            board[row][col] = -Math.abs(board[row][col]);
        }
        while (col > 0 && row > 0 && Math.abs(board[--row][--col]) == colorValue) {
            if (markForRemoval) {
                if (board[row][col] > 0) {
                    consumeMove(col, row);
                }
                board[row][col] = -Math.abs(board[row][col]);
            }
            endCol = col;
            endRow = row;
            matchCount++;
        }
        col = startCol;
        row = startRow;
        while (col < 7 && row < 7 && Math.abs(board[++row][++col]) == colorValue) {
            if (markForRemoval) {
                if (board[row][col] > 0) {
                    consumeMove(col, row);
                }
                board[row][col] = -Math.abs(board[row][col]);
            }
            matchCount++;
        }
        if (markForRemoval) {
            addPopup(boardX + endCol * cellSize + matchCount * cellSize / 2 + 1, boardY + endRow * cellSize + matchCount * cellSize / 2 + 1 - (digitFont.getLineHeight() >> 1), matchCount * (1 + (matchCount - 3) + levelIndex));
        }
        return matchCount;
    }

    /**
     * Same for the diagonal from lower left to upper right. endRow is set on the way up and right,
     * and endCol on the way down and left, so together they give the run's top row and left
     * column.
     */
    private int countDiagonalUp(int col, int row, boolean markForRemoval) {
        int matchCount = 1;
        int colorValue = Math.abs(board[row][col]);
        int startCol = col;
        int startRow = row;
        int endCol = col;
        int endRow = row;
        if (markForRemoval) {
            if (board[row][col] > 0) {
                consumeMove(col, row);
            }
            board[row][col] = -Math.abs(board[row][col]);
        }
        while (col < 7 && row > 0 && Math.abs(board[--row][++col]) == colorValue) {
            if (markForRemoval) {
                if (board[row][col] > 0) {
                    consumeMove(col, row);
                }
                board[row][col] = -Math.abs(board[row][col]);
            }
            endRow = row;
            matchCount++;
        }
        col = startCol;
        row = startRow;
        while (col > 0 && row < 7 && Math.abs(board[++row][--col]) == colorValue) {
            if (markForRemoval) {
                if (board[row][col] > 0) {
                    consumeMove(col, row);
                }
                board[row][col] = -Math.abs(board[row][col]);
            }
            endCol = col;
            matchCount++;
        }
        if (markForRemoval) {
            addPopup(boardX + endCol * cellSize + matchCount * cellSize / 2 + 1, boardY + endRow * cellSize + matchCount * cellSize / 2 + 1 - (digitFont.getLineHeight() >> 1), matchCount * (1 + (matchCount - 3) + levelIndex));
        }
        return matchCount;
    }

    /**
     * Fires a special: 8 marks its row, 9 its row and column, 10 its column, 11 the 3 by 3 block
     * around it cut at the edges, and 12 itself plus nine other unmarked cells at random. Plain
     * codes do nothing. Points are 8 for a line on level 0, 16 for code 9 and 9 otherwise, each
     * times levelIndex + 1.
     */
    private void activateSpecial(int col, int row) {
        int points = 0;
        int index;
        switch (board[row][col]) {
            case 8:
                index = board.length - 1;
                while (index >= 0) {
                    if (board[row][index] > 0) {
                        consumeMove(index, row);
                    }
                    board[row][index] = -Math.abs(board[row][index]);
                    index--;
                }
                points = board.length * (1 + levelIndex);
                break;
            case 9:
                index = board.length - 1;
                while (index >= 0) {
                    if (board[row][index] > 0) {
                        consumeMove(index, row);
                    }
                    if (board[index][col] > 0) {
                        consumeMove(col, index);
                    }
                    board[row][index] = -Math.abs(board[row][index]);
                    board[index][col] = -Math.abs(board[index][col]);
                    index--;
                }
                points = (board.length * (1 + levelIndex)) << 1;
                break;
            case 10:
                for (index = board.length - 1; index >= 0; index--) {
                    if (board[index][col] > 0) {
                        consumeMove(col, index);
                    }
                    board[index][col] = -Math.abs(board[index][col]);
                }
                points = board.length * (1 + levelIndex);
                break;
            case 11:
                // The block is clipped at the edges: at column 0 it covers columns 0 and 1 only.
                int startRow = row > 0 ? row - 1 : row;
                int endRow = row < board.length - 1 ? row + 1 : row;
                int startCol = col > 0 ? col - 1 : col;
                int endCol = col < board.length - 1 ? col + 1 : col;
                for (int r = startRow; r <= endRow; r++) {
                    for (int c = startCol; c <= endCol; c++) {
                        if (board[r][c] > 0) {
                            consumeMove(c, r);
                        }
                        board[r][c] = -Math.abs(board[r][c]);
                    }
                }
                points = 9 * (1 + levelIndex);
                break;
            case 12:
                board[row][col] = -Math.abs(board[row][col]);
                consumeMove(col, row);
                int rnd = 0;
                while (rnd < 9) {
                    int colRnd = Math.abs(random.nextInt() % board.length);
                    int rowRnd = Math.abs(random.nextInt() % board.length);
                    // A pick that lands on a marked cell is undone by rnd--, so nine cells not yet
                    // marked get marked.
                    if (board[rowRnd][colRnd] < 0) {
                        rnd--;
                    } else {
                        board[rowRnd][colRnd] = -Math.abs(board[rowRnd][colRnd]);
                        consumeMove(colRnd, rowRnd);
                    }
                    rnd++;
                }
                points = 9 * (1 + levelIndex);
                break;
            default:
                break;
        }
        if (points > 0) {
            addPopup(boardX + col * cellSize + cellSize / 2 + 1, boardY + row * cellSize + cellSize / 2 + 1 - (digitFont.getLineHeight() >> 1), points);
        }
    }

    /**
     * Counts one cleared cell toward the level goal. Mode 0 lowers movesLeft but not below 0; mode
     * 1 lowers it only the first time a cell is revealed.
     */
    private void consumeMove(int col, int row) {
        if (gameMode == 0) {
            if (movesLeft > 0) {
                movesLeft--;
            }
        } else if (!revealedCells[row][col]) {
            revealedCells[row][col] = true;
            movesLeft--;
        }
    }

    /**
     * Points go into score as soon as the line is marked, before the popup is shown.
     */
    private void addPopup(int x, int y, int val) {
        popups.addElement(new ScorePopup(x, y, val));
        score += val;
    }

    /**
     * Loads level levelIndex's move-timer length, number of plain candy kinds, and whether
     * diagonals count; an index beyond 7 keeps the previous values. newLevel also resets the goal:
     * 100 candies per level number in mode 0 (index 2 needs 300), or 64 cells in mode 1. It then
     * builds the level info text and its page count.
     */
    private void setupLevel(boolean newLevel) {
        switch (levelIndex) {
            case 0:
                roundDurationMs = 31000;
                candyTypes = 6;
                diagonalMatches = true;
                break;
            case 1:
                roundDurationMs = 31000;
                candyTypes = 6;
                diagonalMatches = true;
                break;
            case 2:
                roundDurationMs = 31000;
                candyTypes = 7;
                diagonalMatches = true;
                break;
            case 3:
                roundDurationMs = 21000;
                candyTypes = 7;
                diagonalMatches = true;
                break;
            case 4:
                roundDurationMs = 21000;
                candyTypes = 7;
                diagonalMatches = true;
                break;
            case 5:
                roundDurationMs = 16000;
                candyTypes = 7;
                diagonalMatches = true;
                break;
            case 6:
                roundDurationMs = 16000;
                candyTypes = 7;
                diagonalMatches = false;
                break;
            case 7:
                roundDurationMs = 11000;
                candyTypes = 7;
                diagonalMatches = false;
                break;
            default:
                break;
        }
        if (newLevel) {
            if (gameMode == 0) {
                movesLeft = 100 * (levelIndex + 1);
            } else if (gameMode == 1) {
                movesLeft = 64;
                Graphics g = boardBuffer.getGraphics();
                for (int row = 7; row >= 0; row--) {
                    for (int col = 7; col >= 0; col--) {
                        revealedCells[row][col] = true;
                        drawTileBackground(g, col * cellSize, row * cellSize, 3);
                    }
                }
            }
        }
        // Lines start with '-' so render draws them as bullets. The seconds shown are one less
        // than the duration because the timer reads 30 just after a 31000 ms start.
        String message = new StringBuffer().append("-").append(candyTypes).append(" ").append(labels[17]).append('\n').append("-").append(roundDurationMs / 1000 - 1).append(" ").append(labels[18]).toString();
        if (!diagonalMatches) {
            message = message.concat(new StringBuffer().append("\n-").append(labels[19]).toString());
        }
        textLines = wrapText(message.toCharArray(), textFont, textWidth - (cellWidth << 1));
        pageIndex = 0;
        // Here pageCount is the page total, rounded up: 5 lines at 11 a page gives 1.
        pageCount = textLines.size() / visibleLineCount();
        if (textLines.size() % visibleLineCount() != 0) {
            ++pageCount;
        }
    }

    /**
     * Blinks marked cells between plain and highlighted each frame. On the sixth frame, about 0.6
     * s at 100 ms, it spawns particles on them, shows the waiting popups, performs the first drop,
     * and moves to the fall state at 40 ms frames.
     */
    private void flashMatches() {
        Graphics g;
        flashStep++;
        blinkOn = !blinkOn;
        g = boardBuffer.getGraphics();
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (board[row][col] < 0) {
                    drawCell(g, col, row, blinkOn, false);
                }
            }
        }
        if (flashStep == 6) {
            int row;
            int col;
            int c;
            for (row = 7; row >= 0; row--) {
                for (col = 7; col >= 0; col--) {
                    if (board[row][col] < 0) {
                        // The colour row is the candy's code - 1, and specials (above 7) get a
                        // random row. The first Particle argument is between 5 and 9.
                        c = Math.abs(board[row][col]) > 7
                                ? Math.abs(random.nextInt() % 7) : Math.abs(board[row][col]) - 1;
                        particles[row][col] = new Particle(5 + Math.abs(random.nextInt() % 5),
                                boardX + col * cellSize + 1 + candySize / 2,
                                boardY + row * cellSize + 1 + candySize / 2,
                                5, 10, particleColors[c]);
                    }
                }
            }
            for (int i = popups.size() - 1; i >= 0; i--) {
                ScorePopup popup = (ScorePopup) popups.elementAt(i);
                // Popups made during a match stay hidden until here; drawHud draws, and
                // updatePopups moves, only those with visible set.
                if (!popup.visible) {
                    popup.visible = true;
                }
            }
            // The first drop is applied to board here, so the state 15 frames animate a drop that
            // has already happened.
            dropCandies(g);
            state = 15;
            frameDelay = 40;
        }
    }

    /**
     * One fall step over every column, bottom row first. A marked cell, or any cell above one
     * falling this step, takes the value from the cell above, and row 0 gets a new random candy
     * that may be special. Cells that stop falling are redrawn in place. It returns whether a
     * marked cell was met, which means another step is needed.
     */
    private boolean dropCandies(Graphics g) {
        boolean columnFalling;
        int row;
        boolean foundMarked = false;
        fallOffset = 0;
        for (int col = 7; col >= 0; col--) {
            columnFalling = false;
            row = 7;
            for (; row >= 0; row--) {
                if (board[row][col] < 0) {
                    fallingCells[row][col] = true;
                    foundMarked = true;
                    if (row > 0) {
                        board[row][col] = board[row - 1][col];
                    } else {
                        board[row][col] = randomCandyType(true);
                    }
                } else {
                    if (row < 7) {
                        if (fallingCells[row + 1][col]) {
                            fallingCells[row][col] = true;
                            if (row > 0) {
                                board[row][col] = board[row - 1][col];
                            } else {
                                board[row][col] = randomCandyType(true);
                            }
                        } else {
                            if (fallingCells[row][col]) {
                                drawCell(g, col, row, false, false);
                            }
                            fallingCells[row][col] = false;
                        }
                    } else {
                        if (fallingCells[row][col]) {
                            drawCell(g, col, row, false, false);
                        }
                        fallingCells[row][col] = false;
                    }
                }
                // From the lowest falling cell up, every tile is repainted empty so drawHud can
                // draw the moving candies over it. Example: a mark at row 5 shifts rows 0 to 4
                // down and flags rows 0 to 5; the next call finds no mark, clears the flags and
                // redraws those cells.
                if (columnFalling || fallingCells[row][col]) {
                    if (gameMode == 0) {
                        drawTileBackground(g, col * cellSize, row * cellSize, 2);
                    } else {
                        drawTileBackground(g, col * cellSize, row * cellSize, revealedCells[row][col] ? 2 : 3);
                    }
                    columnFalling = true;
                }
            }
        }
        return foundMarked;
    }

    /**
     * With hasSpecial, about one call in 13 (remainder by 13 is 0) returns a special code 8 to 12;
     * otherwise a plain code 1 to candyTypes. Taking abs of the remainder copes with negative
     * nextInt values.
     */
    private byte randomCandyType(boolean hasSpecial) {
        if (hasSpecial && random.nextInt() % 13 == 0) {
            return (byte) (Math.abs(random.nextInt() % 5) + 8);
        }
        return (byte) (Math.abs(random.nextInt() % candyTypes) + 1);
    }

    /**
     * Counts possible moves by swapping each cell with the cell below (rows 0 to 6) and the cell
     * to its right (columns 0 to 6), and undoing each swap at once. countMatches returns 0 or at
     * least 3, so > 2 means any match. It also clears noMovesShown so the no-move message can
     * appear again.
     */
    private void countAvailableMoves() {
        availableMoves = 0;
        noMovesShown = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (row < 7) {
                    swapCells(col, row, 0, 1);
                    // Both cells of the swapped pair are checked, so a line formed by either candy
                    // counts.
                    if (countMatches(col, row, false) > 2 || countMatches(col, row + 1, false) > 2) {
                        availableMoves++;
                    }
                    swapCells(col, row, 0, 1);
                }
                if (col < 7) {
                    swapCells(col, row, 1, 0);
                    if (countMatches(col, row, false) > 2 || countMatches(col + 1, row, false) > 2) {
                        availableMoves++;
                    }
                    swapCells(col, row, 1, 0);
                }
            }
        }
    }

    /**
     * True once every cell is revealed, which ends a level in mode 1.
     */
    private boolean allCellsRevealed() {
        for (int row = 7; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {
                if (!revealedCells[row][col]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Greedy word wrap. At each space or newline it measures the text since the line start: if
     * that fits under maxWidth, a space becomes the last break point and a newline ends the line
     * there. If not, the line ends at the last space and the next starts after it. Example: with
     * room for 'ab cd' but not 'ab cd ef', the final check emits 'ab cd' and then 'ef'.
     */
    private static Vector wrapText(char[] text, BitmapFont font, int maxWidth) {
        Vector lines = new Vector();
        int length = text.length;
        int lastBreak = 0;
        int lastSpace = 0;
        for (int i = 0; i < length; i++) {
            if (text[i] == ' ' || text[i] == '\n') {
                if (font.measureRange(text, lastBreak, i - lastBreak) < maxWidth) {
                    if (text[i] == '\n') {
                        lines.addElement(new String(text, lastBreak, i - lastBreak));
                        lastSpace = i + 1;
                        lastBreak = lastSpace;
                    } else {
                        lastSpace = i;
                    }
                } else {
                    lines.addElement(new String(text, lastBreak, lastSpace - lastBreak));
                    lastBreak = lastSpace + 1;
                    lastSpace = i;
                    if (text[i] == '\n') {
                        // Revisits this newline so it also ends the shortened new line.
                        i--;
                    }
                }
            }
        }
        // The text after the last break is added whole if it fits, or else split at the last
        // space.
        if (lastBreak < length) {
            if (font.measureRange(text, lastBreak, text.length - lastBreak) < maxWidth) {
                lines.addElement(new String(text, lastBreak, length - lastBreak));
            } else {
                lines.addElement(new String(text, lastBreak, lastSpace - lastBreak));
                lines.addElement(new String(text, lastSpace + 1, text.length - lastSpace - 1));
            }
        }
        return lines;
    }

    /**
     * Rebuilds the settings store. It deletes any old one, printing and ignoring the error when
     * none exists, then creates it and adds one record with the current volume and vibration,
     * keeping its id in recordId.
     */
    private final void createSettingsStore() {
        RecordStore recordStore = null;
        try {
            RecordStore.deleteRecordStore(SETTINGS_STORE);
        } catch (Exception ex) {
            System.out.println("18");
            ex.printStackTrace();
        }
        try {
            recordStore = RecordStore.openRecordStore(SETTINGS_STORE, true);
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(data);
                dataStream.writeInt(soundVolume);
                dataStream.writeBoolean(vibrationEnabled);
                recordId = recordStore.addRecord(data.toByteArray(), 0, data.toByteArray().length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("19");
            ex.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Restores a save in the order saveGame wrote it: 64 cells of short code and reveal flag, row
     * by row, then mode, score, elapsed move time, level and goal count. On success it sets paused
     * to flag the restore and deletes the store, so a save is used once. A missing store changes
     * nothing.
     */
    private void loadGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(SAVE_STORE, false);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            int nextRecordId = recordEnum.nextRecordId();
            byte[] data = recordStore.getRecord(nextRecordId);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    board[row][col] = dataStream.readShort();
                    fallingCells[row][col] = false;
                    revealedCells[row][col] = dataStream.readBoolean();
                }
            }
            gameMode = dataStream.readInt();
            score = dataStream.readInt();
            // This value is the elapsed time stored while paused; resumeGame later turns it into a
            // start time.
            roundStartTime = dataStream.readLong();
            levelIndex = dataStream.readInt();
            movesLeft = dataStream.readInt();
            paused = true;
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (Exception ex) {
            System.out.println("22");
            ex.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Replaces any save with one record holding the board and progress, in the order loadGame
     * reads them. In this class it is called only while the game is paused, so roundStartTime
     * holds elapsed time.
     */
    public final void saveGame() {
        RecordStore recordStore = null;
        deleteSavedGame();
        try {
            recordStore = RecordStore.openRecordStore(SAVE_STORE, true);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(data);
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    dataStream.writeShort(board[row][col]);
                    dataStream.writeBoolean(revealedCells[row][col]);
                }
            }
            dataStream.writeInt(gameMode);
            dataStream.writeInt(score);
            dataStream.writeLong(roundStartTime);
            dataStream.writeInt(levelIndex);
            dataStream.writeInt(movesLeft);
            recordStore.addRecord(data.toByteArray(), 0, data.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("23");
            ex.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * When no save exists, the exception is printed and ignored.
     */
    private static void deleteSavedGame() {
        try {
            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (Exception ex) {
            System.out.println("24");
            ex.printStackTrace();
        }
    }

    /**
     * Background for highScoreScreen: a black screen, plus a bordered panel one cell outside the
     * title area when that screen reports state 2.
     */
    public final void drawHighScoreBackground(Graphics g, HighScoreScreen screen) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screen.getState() == 2) {
            drawPanel(titleX - cellWidth, titleY - cellHeight, titleWidth + (cellWidth << 1), titleHeight + (cellHeight << 1), g);
        }
        g.setColor(0, 0, 0);
    }

    /**
     * Draws a bordered panel for another screen and leaves the colour black.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        drawPanel(x, y, width, height, g);
        g.setColor(0, 0, 0);
    }

    /**
     * Bottom-left label in a box open at the bottom, with half a cell of padding on each side and
     * above. The text is lower-cased for textFont.
     */
    public final void drawLeftButton(Graphics g, String label) {
        int paddingX = cellWidth / 2;
        int paddingY = cellHeight / 2;
        int width = textFont.measureText(label.toLowerCase().toCharArray());
        drawPanelFromBottom(0, screenHeight - (textFont.getLineHeight() + paddingY), width + (paddingX << 1), textFont.getLineHeight() + paddingY, g);
        textFont.drawString(g, label.toLowerCase().toCharArray(), paddingX + 0, screenHeight - 1, BOTTOM_LEFT);
    }

    /**
     * Mirror of drawLeftButton at the bottom-right corner, with the text anchored BOTTOM|RIGHT
     * (40).
     */
    public final void drawRightButton(Graphics g, String label) {
        int paddingX = cellWidth / 2;
        int paddingY = cellHeight / 2;
        int width = textFont.measureText(label.toLowerCase().toCharArray());
        drawPanelFromBottom(screenWidth - (paddingX << 1) - width, screenHeight - (textFont.getLineHeight() + paddingY), width + (paddingX << 1), textFont.getLineHeight() + paddingY, g);
        textFont.drawString(g, label.toLowerCase().toCharArray(), screenWidth - paddingX, screenHeight - 1, 40);
    }

    /**
     * Fills the inside of a button 2 pixels in from its edges, darker when pressed, and leaves the
     * colour black.
     */
    public final void drawButtonBox(Graphics g, int x, int y, int width, int height, boolean grid, boolean pressed) {
        g.setColor(255, 255, 255);
        if (pressed) {
            g.setColor(183, 160, 118);
        } else {
            g.setColor(226, 211, 220);
        }
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(0, 0, 0);
    }

    public final int getCellWidth() {
        return cellWidth;
    }

    /**
     * Makes this canvas the current display and draws the present state at once.
     */
    public final void showCanvas() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        render();
    }

    /**
     * Canvas calls this when another screen becomes current, and showNotify below on return. Music
     * stops while hidden and restarts on return if sound is on.
     */
    public final void hideNotify() {
        stopMusic();
    }

    public final void showNotify() {
        if (soundVolume > 0) {
            startMusic();
        }
    }

    /**
     * Sets inputLocked on the given canvas and returns the new value.
     */
    static boolean setInputLocked(CandyGameCanvas canvas, boolean locked) {
        return canvas.inputLocked = locked;
    }
}
