/*
 * Runs the game's whole front end on one canvas. The constructor reads a packed resource file into
 * memory, indexes its tables and starts a thread whose run loop drives the splash countdown, main
 * menu, game updates and exit screen. Blocking helpers such as runPopupList, runDialog,
 * runUpgradeMenu and runTextScreen each loop on the calling thread, polling keys and calling
 * repaintNow, while paint reads the fields they set (state, scrollPos, popupItems, listItems,
 * busy, transitionType) to draw the matching screen. System key events only record a pending key,
 * which pollKey turns into keys with an initial repeat delay. Images are loaded and dropped by
 * per-slot reference counts, and a GameWorld session created in run takes keys, draws the play
 * field and loads and saves games.
 */
package evolution;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start run on its own thread; the blocking helpers
 * that run calls execute on that thread, with paint reached through repaintNow.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Whether the open popup list accepts -7 or -8 as cancel; drawBottomBar also draws the right
     * soft-key frame only when this is true.
     */
    private boolean cancellable;
    private boolean showProgress;
    /**
     * Set by hideNotify and cleared by showNotify; while true the run loop only sleeps.
     */
    private boolean hidden;
    private boolean exiting;
    /**
     * Static so drawing helpers and static methods share one screen size; the static initializer
     * sets it before any constructor runs.
     */
    static short screenHeight;
    static short screenWidth;
    byte padding;
    protected Image[] images;
    public boolean popupActive;
    byte upgradeCost;
    protected Font font;
    private GameWorld session;
    /**
     * Frame list for the icon beside a dialog's text, drawn by drawTextBox; set and cleared by
     * runDialog.
     */
    private int[] itemSprites;
    /**
     * True while runUpgradeMenu blocks, which makes paint draw the upgrade overlay on top of the
     * game screen.
     */
    boolean busy;
    /**
     * Pairs of (raw key code, replacement code) from the resource settings block; null leaves key
     * codes unchanged.
     */
    private byte[] keyMap;
    int itemIndex;
    int itemWidth;
    int tabIndex;
    /**
     * Two ints per sprite cell: image slot and source position, then transform and size;
     * drawSprite indexes it with cell * 2.
     */
    private int[] spriteCells;
    /**
     * -1 when no screen transition is drawn; 0 to 3 select the stripe direction used at the end of
     * paint.
     */
    private byte transitionType;
    /**
     * Lists of packed sprite parts, reached from a frame entry whose top bit is set.
     */
    protected int[][] spriteGroups;
    protected int[] eventTable;
    /**
     * Reference count per image slot, parallel to images; updateImageRefs loads a slot while its
     * count is positive and nulls it once the count reaches zero.
     */
    private byte[] imageRefs;
    private short listHeight;
    private byte detailSel;
    private byte optionFlags;
    private short listWidth;
    private short listTop;
    private int pendingKey;
    protected byte lineHeight;
    /**
     * Percentage shown by the loading bar while images load (10 to 100); set to -1 once loading
     * ends, which hides the bar.
     */
    private byte loadProgress;
    /**
     * Number of scroll positions of the current text screen or dialog; the down arrow is drawn
     * while scrollPos + 1 is below it.
     */
    private int maxScroll;
    private byte listCount;
    private int listX;
    private int listY;
    protected int[][][] animFrames;
    protected int[] frameDurations;
    /**
     * Shared by the popup list (selected row), the text screens (first visible line) and dialogs;
     * each blocking helper resets it to 0 on entry.
     */
    private int scrollPos;
    private byte stripeWidth;
    /**
     * -1 marks a fresh press waiting for its first delivery; a positive value counts polls that
     * return -1000 before the held key repeats.
     */
    private byte repeatDelay;
    /**
     * Counts polls after a release; while positive, a new key press repeats at once instead of
     * waiting for the initial delay.
     */
    private byte repeatCooldown;
    /**
     * The whole resource file with its first four bytes left at zero, so every table offset
     * indexes it directly.
     */
    private byte[] resourceData;
    /**
     * Tables of absolute offsets into the resource file, one int array per table.
     */
    private int[][] resourceIndex;
    /**
     * Screen code read by paint and run: 0 splash countdown, 1 loading, 2 about screen, 3 help,
     * 100 main menu, 101 in game, 102 exit screen.
     */
    public byte state;
    /**
     * Set to -1 by keyReleased; the next pollKey clears the pending key and starts the cooldown.
     */
    private int releaseFlag;
    /**
     * Shared counter: the splash and exit countdowns in run, the animation frame for sprites and
     * arrows, and the value formatted into the splash text.
     */
    private int tick;
    public byte popupValue;
    public byte popupY;
    public byte popupTimer;
    public short popupX;
    public short popupBaseY;
    Sound sound;
    String[][] menuTexts;
    String[] currentItems;
    String[] tabNames;
    byte[] musicData;
    protected String[] strings;
    private String[] helpLines;
    /**
     * Resource path of each image slot; updateImageRefs creates images[k] from imagePaths[k].
     */
    private String[] imagePaths = {
        "/st.png", "/maps2.png", "/mt.png", "/objs.png", "/maps.png", "/title.png", "/work.png", "/mm.png", "/num.png", "/icon.png", "/jitui.png", "/bs.png", "/co.png", "/maps2fh.png", "/objsfh.png", "/bsfh.png", "/mapsfh.png"
    };
    private String[] listItems;
    private String[] popupItems;
    private String[] detailLines;
    private String resourcePath;
    private Thread loopThread;
    /**
     * Each of these vectors is filled by loadFrames: element 0 holds the image ids it references,
     * element 1 its frame list.
     */
    public Vector effects;
    public Vector uiSprites;
    protected Vector menuSprites;
    
    /**
     * Any exception while reading the resource is swallowed; the loop thread is started only when
     * the whole try block completes.
     */
    public GameCanvas() {
        this.showProgress = true;
        this.keyMap = null;
        this.pendingKey = 0;
        this.repeatDelay = 0;
        this.repeatCooldown = 0;
        this.releaseFlag = 0;
        this.tick = 9;
        this.resourcePath = "/res.png";
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.lineHeight = (byte)(this.font.getHeight() + 2);
        this.uiSprites = new Vector();
        this.effects = new Vector();
        this.menuSprites = new Vector();
        this.exiting = false;
        this.hidden = false;
        this.cancellable = true;
        this.popupItems = null;
        this.listItems = null;
        this.detailLines = null;
        this.itemSprites = null;
        this.transitionType = -1;
        this.tabIndex = 0;
        this.padding = 2;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.resourcePath);
            DataInputStream input;
            final int header = (input = new DataInputStream(resourceAsStream)).readInt();
            // header: table count in the top byte, bit 23 flags an extra settings block, low bits the data length
            final boolean hasExtra = (header >> 23 & 0x1) != 0x0;
            this.resourceIndex = new int[header >> 24][];
            final int length = header & 0x7FFFFF;
            // The four header bytes are already consumed, so the rest of the file fills
            // resourceData from index 4 and offsets count from the file start. Example header
            // 0x06801234: 6 tables, settings block present, length 0x1234 = 4660 bytes including
            // the header.
            input.read(this.resourceData = new byte[length], 4, length - 4);
            input.close();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.resourceData);
            input = new DataInputStream(byteArrayInputStream);
            // Skips the four placeholder bytes so the table reading starts where the file
            // continues after its header.
            input.skip(4L);
            // Tables as used elsewhere: 1 data tables, 2 music, 3 image slots, 4 frame sets, 5
            // levels. Each holds absolute offsets.
            for (int i = 0; i < this.resourceIndex.length; ++i) {
                this.resourceIndex[i] = (int[])this.readArray(input, 0, 1);
            }
            // One image slot and one reference count per entry of table 3, with every count
            // starting at 1.
            this.imageRefs = new byte[(this.images = new Image[this.resourceIndex[3].length]).length];
            for (int j = 0; j < this.imageRefs.length; ++j) {
                this.imageRefs[j] = 1;
            }
            input.readUTF();
            this.strings = (String[])this.readArray(input, 0, 0);
            // strings[9] holds the upgrade tab names and strings[10] to strings[13] the item lists
            // of the four tabs, one entry per line.
            this.tabNames = this.splitLines(this.strings[9]);
            this.menuTexts = new String[4][];
            for (int k = 0; k < 4; ++k) {
                this.menuTexts[k] = this.splitLines(this.strings[k + 10]);
            }
            this.eventTable = (int[])this.readArray(input, 0, 1);
            // The count read is the number of cells, doubled because each cell takes two ints: 100
            // cells read 200 ints.
            this.spriteCells = (int[])this.readArray(input, input.readShort() << 1, 1);
            final short groupCount;
            this.spriteGroups = new int[groupCount = input.readShort()][];
            for (int l = 0; l < groupCount; ++l) {
                this.spriteGroups[l] = (int[])this.readArray(input, 0, 1);
            }
            final byte animationCount;
            // Each animation stores an int duration, a byte frame count and then one int array per
            // frame.
            this.frameDurations = new int[animationCount = input.readByte()];
            this.animFrames = new int[animationCount][][];
            for (int anim = 0; anim < animationCount; ++anim) {
                this.frameDurations[anim] = input.readInt();
                final short frameCount;
                this.animFrames[anim] = new int[frameCount = input.readByte()][];
                for (int frame = 0; frame < frameCount; ++frame) {
                    this.animFrames[anim][frame] = (int[])this.readArray(input, 0, 1);
                }
            }
            // The settings block is a skipped byte, the screen width and height, and a byte count
            // of key-map pairs whose count * 2 bytes are read raw.
            if (hasExtra) {
                input.readByte();
                GameCanvas.screenWidth = input.readShort();
                GameCanvas.screenHeight = input.readShort();
                final byte keyCount;
                if ((keyCount = input.readByte()) > 0) {
                    this.keyMap = (byte[])this.readArray(input, keyCount << 1, 3);
                }
            }
            input.close();
            // Entry 0 of the music table; when it cannot be read, musicData stays null and no
            // Sound is created, so updateSound does nothing.
            this.musicData = this.loadMusic(0);
            if (this.musicData != null) {
                this.sound = new Sound(this.musicData, 1);
            }
            GameCanvas.screenWidth = 176;
            GameCanvas.screenHeight = 208;
            // Because every reference count starts at 1, this first load with images enabled loads
            // every image slot; state is still 0, so no loading bar is shown.
            this.loadFrames(0, this.effects, true);
            (this.loopThread = new Thread(this)).start();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Flags 8 give no buttons, so any of -5 to -8 closes the box with result 4, and the screen is
     * redrawn afterwards.
     */
    final void showMessage(final String s, final int[] icon) {
        this.runDialog(s, 8, 0, null, icon);
    }
    
    /**
     * Flags 11 show the left and right buttons; only the left or select key yields result 1 and
     * thus true.
     */
    final boolean confirm(final String s) {
        return this.runDialog(s, 11, 0, null, null) == 1;
    }
    
    /**
     * Drops the pending key so pollKey returns 0 until a new press; the menus call it after each
     * handled key so a held key moves only one step.
     */
    protected final void resetInput() {
        this.releaseFlag = 0;
        this.pendingKey = 0;
        this.repeatDelay = 0;
        this.repeatCooldown = 0;
    }
    
    /**
     * The command is the row index chosen in the main menu (strings[0]) or the in-game menu
     * (strings[1]); a cancelled list gives -1, which matches no case, and each case branches on
     * whether state is 101.
     */
    public final void onCommand(final int command) {
        switch (command) {
            case 2: {
                if (this.state == 101) {
                    // A two-row list from strings[8] that cannot be cancelled, so it always
                    // returns row 0 or 1.
                    if (this.runPopupList(this.splitLines(this.strings[8]), 2, -1, -1, false) == 0) {
                        // updateSound plays music while musicOn is true, so choice 0 turns it on.
                        this.session.musicOn = true;
                    }
                    else {
                        this.session.musicOn = false;
                    }
                    return;
                }
                final byte previousState = this.state;
                // The about screen uses frame set 3 as its header sprite, loaded into menuSprites
                // here and released once the screen closes.
                this.state = 2;
                this.loadFrames(3, this.menuSprites, true);
                final short[] bounds = { 0, 0, 0, 0 };
                this.computeVectorBounds(0, 0, this.menuSprites, 0, bounds);
                // Header height in lines plus text lines, minus the lines that fit, plus one.
                // Sprite 60 px tall, 14 px lines, 20 text lines: 64 / 14 = 4, 4 + 20 - 14 + 1 =
                // 11, raised to 12 scroll positions.
                int scrollLimit = (4 + bounds[3] - bounds[1]) / this.lineHeight + this.splitLines(this.strings[2]).length - GameCanvas.screenHeight / this.lineHeight + 1;
                if (scrollLimit < 0) {
                    scrollLimit = 0;
                }
                else {
                    ++scrollLimit;
                }
                this.runTextScreen(scrollLimit, previousState);
                this.releaseVector(this.menuSprites);
                break;
            }
            case 3: {
                final byte previousState = this.state;
                this.state = 3;
                // Help lines plus 5 spare lines minus those that fit: 30 lines of 14 px on a 208
                // px screen give 21.
                int scrollLimit = this.helpLines.length + 5 - GameCanvas.screenHeight / this.lineHeight;
                if (scrollLimit < 0) {
                    scrollLimit = 0;
                }
                this.runTextScreen(scrollLimit, previousState);
                break;
            }
            case 0: {
                if (this.state == 101) {
                    return;
                }
                this.repaintNow();
                this.releaseVector(this.effects);
                // State 101 already returned above, so the argument passed to load is false here.
                if (!this.session.load(this.state == 101)) {
                    this.loadFrames(1, this.effects, true);
                    this.showMessage(this.getLine(this.strings[4], 2), null);
                    if (!this.session.reset()) {
                        this.loadFrames(1, this.effects, true);
                        return;
                    }
                    this.state = 101;
                    return;
                }
                else {
                    this.state = 101;
                    return;
                }
            }
            case 1: {
                if (this.state == 101) {
                    if (this.session.saveGame(0)) {
                        this.showMessage(this.getLine(this.strings[4], 4), null);
                    }
                    else {
                        this.showMessage(this.getLine(this.strings[4], 5), null);
                    }
                    return;
                }
                this.repaintNow();
                this.releaseVector(this.effects);
                if (this.session.reset()) {
                    this.state = 101;
                }
                else {
                    this.showMessage(this.getLine(this.strings[4], 3), null);
                }
                break;
            }
            case 4: {
                if (this.state == 101) {
                    // quit returns true when the game is left; the menu backdrop (frame set 1) is
                    // then loaded and state goes back to 100.
                    if (this.session.quit(true)) {
                        this.loadFrames(1, this.effects, true);
                        this.state = 100;
                    }
                    return;
                }
                // The run loop plays the exit screen for state 102 and then shuts down.
                this.state = 102;
                break;
            }
        }
    }
    
    static final void drawShadowText(final String s, final int x, final int y, final Graphics graphics, final int color, final int shadowColor) {
        graphics.setColor(shadowColor);
        // The shadow is drawn first, 1 px down and right, so the text covers it.
        graphics.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Fills the rectangle, puts parts 0 to 3 of uiSprites frame 0 on the four corners, then
     * repeats part 4 every 10 px along the top and bottom and part 5 every 8 px down the sides. A
     * width of 50 places top pieces at x + 10, 20 and 30.
     */
    protected final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        this.drawVectorSprite(graphics, this.uiSprites, x, y, 0, 0);
        this.drawVectorSprite(graphics, this.uiSprites, x + width, y, 0, 1);
        this.drawVectorSprite(graphics, this.uiSprites, x + width, y + height, 0, 2);
        this.drawVectorSprite(graphics, this.uiSprites, x, y + height, 0, 3);
        for (int i = 10; i < width - 10; i += 10) {
            this.drawVectorSprite(graphics, this.uiSprites, x + i, y, 0, 4);
            this.drawVectorSprite(graphics, this.uiSprites, x + i, y + height + 4, 0, 4);
        }
        for (int j = 8; j < height - 8; j += 8) {
            this.drawVectorSprite(graphics, this.uiSprites, x, y + j, 0, 5);
            this.drawVectorSprite(graphics, this.uiSprites, width + x + 4, y + j, 0, 5);
        }
    }
    
    /**
     * Draws all parts of a frame entry, or only the part at index part when it is zero or more;
     * frame is reduced modulo the list length, so a steadily rising tick cycles the animation.
     */
    final void drawSpriteGroup(final Graphics graphics, final int[] frames, final int x, final int y, final int frame, final int part, final short[] clip) {
        final int index = frame % frames.length;
        int[] parts;
        // a negative entry refers to a group of sprite parts
        if ((parts = new int[] { frames[index] })[0] >> 31 != 0x0) {
            // The low 31 bits give the index into spriteGroups.
            parts = this.spriteGroups[parts[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < parts.length; ++i) {
            if (part < 0 || i == part) {
                // Each part packs cell (bits 20-30), x offset (bits 10-19) and y offset (bits
                // 0-9), offsets biased by 512. Example 0x00A80DFC: cell 10, dx 515 - 512 = 3, dy
                // 508 - 512 = -4.
                this.drawSprite(graphics, parts[i] >> 20 & 0x7FF, x + ((parts[i] >> 10 & 0x3FF) - 512), y + ((parts[i] & 0x3FF) - 512), clip, 0);
            }
        }
    }
    
    /**
     * First cell int: image slot in bits 24-31, source x and y in bits 12-23 and 0-11, each biased
     * by 2048. Second int: transform in bits 24-31, width in 12-23, height in 0-11. offsetX shifts
     * the source x, which drawNumber uses to pick a glyph.
     */
    final void drawSprite(final Graphics graphics, int cell, final int x, final int y, final short[] clip, final int offsetX) {
        cell <<= 1;
        final Image image = this.images[this.spriteCells[cell] >> 24 & 0xFF];
        final int srcX = (this.spriteCells[cell] >> 12 & 0xFFF) - 2048 + offsetX;
        final int srcY = (this.spriteCells[cell] & 0xFFF) - 2048;
        final int transform = this.spriteCells[cell + 1] >> 24 & 0xFF;
        final int width = this.spriteCells[cell + 1] >> 12 & 0xFFF;
        final int height = this.spriteCells[cell + 1] & 0xFFF;
        if (image == null) {
            return;
        }
        // The sprite is centred on (x, y): a 20 x 10 cell at (50, 40) covers 40..60 horizontally
        // and 35..45 vertically.
        final int left = x - (width >> 1);
        final int top = y - (height >> 1);
        int clipLeft = left;
        int clipTop = top;
        int clipRight = width + clipLeft;
        int clipBottom = height + clipTop;
        // clip holds left, top, right and bottom, and narrows the drawn rectangle to its overlap
        // with them.
        if (clip != null) {
            if (clipLeft < clip[0]) {
                clipLeft = clip[0];
            }
            if (clipTop < clip[1]) {
                clipTop = clip[1];
            }
            if (clipRight > clip[2]) {
                clipRight = clip[2];
            }
            if (clipBottom > clip[3]) {
                clipBottom = clip[3];
            }
        }
        // Nothing is drawn when the clipped rectangle is empty or lies wholly off the screen.
        if (clipRight <= clipLeft || clipBottom <= clipTop || clipLeft >= GameCanvas.screenWidth || clipTop >= GameCanvas.screenHeight || clipRight <= 0 || clipBottom <= 0) {
            return;
        }
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // Only transform 0 is drawn; a cell with any other transform sets and resets the clip but
        // draws nothing.
        switch (transform) {
            case 0: {
                // The whole sheet is placed so its source point lands on left and top, and the
                // clip set above keeps only the cell's width x height.
                graphics.drawImage(image, left - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
        // The clip is always reset to the full screen, so any clip a caller set before drawing a
        // sprite is gone afterwards.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Style bit 0 draws a raised box with a light top-left and dark bottom-right edge, and bit 1
     * adds an outline. Style 0 draws a sunken box on a fixed fill. Colour 0xDDF59D (221, 245, 157)
     * lightens by 40 to (255, 255, 197) and darkens by 60 to (161, 185, 97).
     */
    final void drawBox(final int x, final int y, final int width, final int height, final Graphics graphics, final int style, final int color) {
        if ((style & 0x1) != 0x0) {
            if ((style & 0x2) != 0x0) {
                this.setBrightColor(graphics, color, -120);
                graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
            }
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            this.setBrightColor(graphics, color, 40);
            graphics.fillRect(x, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y, width - 2, 1);
            this.setBrightColor(graphics, color, -60);
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
        else {
            // The sunken style fills with this fixed colour and uses color only for its edges,
            // with the shading reversed.
            graphics.setColor(12079);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            this.setBrightColor(graphics, color, -60);
            graphics.fillRect(x, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y, width - 2, 1);
            this.setBrightColor(graphics, color, 40);
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
    }
    
    /**
     * y is the bottom edge of the label; with alignRight x is its right edge. The box is text
     * width + 8 wide and lineHeight + 4 high, with style 3 (raised and outlined).
     */
    final void drawLabel(final int x, final int y, final Graphics graphics, final String s, final boolean alignRight, final int color) {
        final int width = this.font.stringWidth(s) + 8;
        final int height = this.lineHeight + 4;
        final int left = alignRight ? (x - width) : x;
        final int top = y - height;
        this.drawBox(left, top, width, height, graphics, 3, color);
        drawShadowText(s, left + 4, top + 3, graphics, 4144959, 16777215);
    }
    
    /**
     * Called from paint while busy. The cost it reads from computeBonuses is cached in
     * upgradeCost, which runUpgradeMenu reads when Select is pressed. Tabs share the width
     * equally: 176 px wide with 4 tabs gives (176 - 8) / 4 = 42 px each.
     */
    public final void paintUpgradeMenu(final Graphics g) {
        int tabX = 4;
        final int frameColor = 12646648;
        final int tabWidth = (GameCanvas.screenWidth - 8) / this.tabNames.length;
        final int rowHeight = this.font.getHeight() + this.padding * 2;
        this.drawFrame(g, 4, 4, GameCanvas.screenWidth - 8, rowHeight, frameColor);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < this.tabNames.length; ++i) {
            if (i == this.tabIndex) {
                g.setColor(16400535);
                g.fillRect(tabX, 4, tabWidth, rowHeight);
                g.setColor(16489672);
                g.fillRect(tabX + 1, 5, tabWidth - 2, rowHeight - 2);
            }
            g.setColor(0);
            // Centres each name inside its tab: (tabWidth - textWidth) >> 1, since the shift binds
            // after the subtraction.
            g.drawString(this.tabNames[i], tabX + this.padding + (tabWidth - this.font.charsWidth(this.tabNames[i].toCharArray(), 0, this.tabNames[i].length()) >> 1), 4 + this.padding, Graphics.TOP | Graphics.LEFT);
            tabX += tabWidth;
        }
        final int top = 4 + (rowHeight + 8);
        this.drawFrame(g, 4, top, this.itemWidth + this.padding * 2, GameCanvas.screenHeight - top - 4, frameColor);
        int itemY = top;
        for (int j = 0; j < this.currentItems.length; ++j) {
            if (j == this.itemIndex) {
                g.setColor(16289567);
                g.fillRect(4, itemY, this.itemWidth + this.padding * 2, rowHeight);
                g.setColor(16236677);
                g.fillRect(5, itemY + 1, this.itemWidth + this.padding * 2 - 2, rowHeight - 2);
            }
            g.setColor(0);
            final int textY = itemY + this.padding;
            g.drawString(this.currentItems[j], 4 + this.padding, textY, Graphics.TOP | Graphics.LEFT);
            // Net advance is one rowHeight per item, as padding is added and then taken back.
            itemY = textY + (rowHeight - this.padding);
        }
        final int statsX = 4 + this.itemWidth + this.padding * 2 + 8;
        // The stats panel is split into five equal rows, one per stat icon.
        final int statsStep = (GameCanvas.screenHeight - top - 4) / 5;
        this.drawFrame(g, statsX, top, GameCanvas.screenWidth - statsX - 4, GameCanvas.screenHeight - top - 4, frameColor);
        final int iconX = statsX + this.padding;
        int rowY = top + (statsStep - 10) / 2;
        int tab = this.tabIndex;
        int item = this.itemIndex;
        // Maps the visible tab and row to the group passed to computeBonuses: tab 1 rows from 2 on
        // become group 3 with the row reduced by 2, tab 2 becomes group 4 and tab 3 group 2.
        switch (this.tabIndex) {
            case 1: {
                if (this.itemIndex >= 2) {
                    tab = 3;
                    item -= 2;
                    break;
                }
                break;
            }
            case 2: {
                tab = 4;
                break;
            }
            case 3: {
                tab = 2;
                break;
            }
        }
        final byte[] bonuses = this.session.player.computeBonuses(tab, item);
        this.upgradeCost = bonuses[4];
        for (int stat = 0; stat < bonuses.length; ++stat) {
            int x = iconX;
            this.drawVectorSprite(g, this.uiSprites, x, rowY, stat + 4, -1);
            x += 8;
            final int columnWidth = (GameCanvas.screenWidth - x - 20) / 3;
            final int difference;
            int arrow;
            // Arrow frame 0 when the bonus value exceeds the current stat, 1 when below, 2 when
            // equal.
            if ((difference = bonuses[stat] - this.session.player.stats[stat]) > 0) {
                arrow = 0;
            }
            else if (difference < 0) {
                arrow = 1;
            }
            else {
                arrow = 2;
            }
            final int textX = x + 10;
            // The last row shows the price against the player's money: a positive cost of 3 is
            // shown as "300/" followed by the money, matching the times-100 check in
            // runUpgradeMenu.
            if (stat == bonuses.length - 1) {
                if (bonuses[stat] > 0) {
                    this.drawNumber(g, textX, rowY, bonuses[stat] + "00/" + this.session.player.money, false, this.session.viewport);
                }
                else {
                    this.drawNumber(g, textX, rowY, bonuses[stat] + "/" + this.session.player.money, false, this.session.viewport);
                }
            }
            else {
                this.drawNumber(g, textX, rowY, this.session.player.stats[stat] + "", false, this.session.viewport);
                final int arrowX = textX + columnWidth;
                this.drawVectorSprite(g, this.uiSprites, arrowX, rowY, 9, arrow);
                this.drawNumber(g, arrowX + columnWidth, rowY, "" + bonuses[stat], false, this.session.viewport);
            }
            rowY += statsStep;
        }
    }
    
    /**
     * A visibleCount of zero or less shows every item, and a negative x or y centres the box on
     * that axis. The box is the widest item plus 16 px wide and visibleCount lines high.
     */
    protected final void drawListMenu(final Graphics graphics, final String[] items, int x, int y, int visibleCount, final int frame) {
        final int[] widths = new int[items.length];
        final int boxWidth = this.measureLines(items, widths) + 16;
        if (visibleCount <= 0) {
            visibleCount = items.length;
        }
        final int boxHeight = this.lineHeight * visibleCount;
        if (x < 0) {
            x = GameCanvas.screenWidth - boxWidth >> 1;
        }
        if (y < 0) {
            y = GameCanvas.screenHeight - boxHeight >> 1;
        }
        this.drawFrame(graphics, x, y, boxWidth, boxHeight, 12646648);
        int first;
        // The window keeps the selection on its last row once it passes the visible count: 5
        // items, 3 visible, selection 4 gives first row 2, showing rows 2, 3 and 4.
        if ((first = this.scrollPos - visibleCount + 1) < 0) {
            first = 0;
        }
        int lineY = y + 1;
        final int centerX = x + boxWidth / 2;
        for (int i = 0; i < visibleCount; ++i) {
            final int index = (i + first) % items.length;
            drawShadowText(items[index], centerX - widths[index] / 2, lineY, graphics, (index == this.scrollPos) ? 12845056 : 1064767, 13619151);
            if (i > 0) {
                graphics.setColor(13755801);
                graphics.drawLine(x, lineY - 1, x + boxWidth - 1, lineY - 1);
            }
            if (index == this.scrollPos) {
                // The arrows sit 1 to 3 px outside the text and step through that range every 6
                // frames (frame / 2 % 3).
                final int arrowDistance = frame / 2 % 3 + 1 + widths[index] / 2;
                this.drawVectorSprite(graphics, this.uiSprites, centerX - arrowDistance, lineY + this.lineHeight / 2, 2, 0);
                this.drawVectorSprite(graphics, this.uiSprites, centerX + arrowDistance, lineY + this.lineHeight / 2, 2, 1);
            }
            lineY += this.lineHeight;
        }
    }
    
    /**
     * An icon, when given, is drawn so its bounds' top-left lands on (x, y), and the text is
     * shifted right by the icon's width. Lines from firstLine on are drawn until the box is full
     * or the lines run out.
     */
    final void drawTextBox(final Graphics graphics, final int x, final int y, final int width, final int height, final String[] lines, final int firstLine, final int[] icon) {
        this.drawFrame(graphics, x, y, width, height, 12646648);
        int textOffset = 0;
        if (icon != null) {
            final short[] bounds = { 0, 0, 0, 0 };
            this.computeGroupBounds(0, 0, icon[0], bounds, -1);
            this.drawSpriteGroup(graphics, icon, x - bounds[0], y - bounds[1], this.tick, -1, null);
            textOffset = bounds[2] - bounds[0];
        }
        graphics.setClip(x, y, width, height);
        int lineY = y + 1;
        // When the dialog shows buttons, one line fewer is drawn to leave room for the button
        // labels.
        int visibleLines = height / this.lineHeight;
        if (this.listItems != null && (this.optionFlags & 0x7) != 0x0) {
            --visibleLines;
        }
        for (int i = 0; i < visibleLines; ++i) {
            final int index;
            if ((index = i + firstLine) >= lines.length) {
                break;
            }
            if (i > 0) {
                graphics.setColor(13755801);
                graphics.drawLine(x + textOffset, lineY - 1, x + width - 1, lineY - 1);
            }
            // lines starting with '#' are highlighted headings
            if (lines[index].length() > 0 && lines[index].charAt(0) == '#') {
                ++lineY;
                drawShadowText(lines[index].substring(1), x + textOffset + 1, lineY, graphics, 127, 13619151);
                ++lineY;
            }
            else {
                drawShadowText(lines[index], textOffset + x + 1, lineY, graphics, 24320, 13619151);
            }
            lineY += this.lineHeight;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Arrow frames 0 and 3 at the bottom centre mark that the text can scroll back or forward.
        if (this.scrollPos > 0) {
            this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth / 2 + 1, GameCanvas.screenHeight - 1, 1, 0);
        }
        if (this.scrollPos + 1 < this.maxScroll) {
            this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth / 2 - 1, GameCanvas.screenHeight - 1, 1, 3);
        }
    }
    
    /**
     * Called from paint while popupActive. The number moves 4 px on the two frames where
     * popupTimer is 1 and 2, holds, and on the frame where popupTimer passes 6 is drawn once more
     * and then cleared.
     */
    public final void drawPopup(final Graphics graphics) {
        int step = -4;
        if (this.popupValue < 0) {
            step = 4;
        }
        if (this.popupValue > 0) {
            this.drawNumber(graphics, this.popupX, this.popupBaseY + this.popupY, "+" + this.popupValue, false, this.session.viewport);
        }
        else {
            this.drawNumber(graphics, this.popupX, this.popupBaseY + this.popupY, this.popupValue + "", false, this.session.viewport);
        }
        ++this.popupTimer;
        if (this.popupTimer < 3) {
            this.popupY += step;
        }
        if (this.popupTimer > 6) {
            this.popupTimer = 0;
            this.popupActive = false;
        }
    }
    
    /**
     * Ignores zero and any call while a popup is showing. A positive value starts 8 px above the
     * base and rises to -16; a negative one starts 4 px lower and falls to +8. The value is stored
     * as a byte.
     */
    public final void showPopup(final int value, final short popupX, final short popupBaseY) {
        if (value == 0) {
            return;
        }
        if (this.popupActive) {
            return;
        }
        this.popupActive = true;
        this.popupValue = (byte)value;
        this.popupX = popupX;
        this.popupBaseY = popupBaseY;
        if (value > 0) {
            this.popupY = -8;
        }
        else {
            this.popupBaseY += 4;
            this.popupY = 0;
        }
    }
    
    /**
     * Without a popup, the soft-key frames 0 and 3 mark the two corners; with one, frames 1 and 2
     * are used (2 only when cancellable) and the list itself is drawn.
     */
    private void drawBottomBar(final Graphics graphics) {
        if (this.popupItems == null) {
            this.drawVectorSprite(graphics, this.uiSprites, 1, GameCanvas.screenHeight - 1, 1, 0);
            this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, 1, 3);
            return;
        }
        this.drawVectorSprite(graphics, this.uiSprites, 1, GameCanvas.screenHeight - 1, 1, 1);
        if (this.cancellable) {
            this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, 1, 2);
        }
        this.drawListMenu(graphics, this.popupItems, this.listX, this.listY, this.listCount, this.tick);
    }
    
    /**
     * Draws digits and the signs + - / from the bitmap font in uiSprites. Each character advances
     * 6 px, and alignRight moves the start left by 6 px per character so x becomes the right edge.
     */
    protected final void drawNumber(final Graphics graphics, int x, final int y, final String s, final boolean alignRight, final short[] clip) {
        if (alignRight) {
            x -= s.length() * 6;
        }
        final int[] parts;
        // Needs at least four entries in the uiSprites frame list, since entry 3 gives the glyph
        // cell and its offset.
        if ((parts = (int[])this.uiSprites.elementAt(1)).length < 4) {
            return;
        }
        final int cell = parts[3] >> 20 & 0x7FF;
        final int offsetX = (parts[3] >> 10 & 0x3FF) - 512;
        final int offsetY = (parts[3] & 0x3FF) - 512;
        for (int i = 0; i < s.length(); ++i) {
            final char ch;
            // Digits map to glyphs 0 to 9, '-' to 10, '/' to 11 and '+' to 12.
            int glyph = (ch = s.charAt(i)) - '0';
            switch (ch) {
                case '+': {
                    glyph = 12;
                    break;
                }
                case '-': {
                    glyph = 10;
                    break;
                }
                case '/': {
                    glyph = 11;
                    break;
                }
            }
            if (glyph >= 0 && glyph <= 12) {
                // Glyphs sit 5 px apart in the sheet, so "+12" reads source offsets 60, 5 and 10
                // while advancing 6 px per character on screen.
                final int glyphOffset = glyph * 5;
                final int cellIndex = glyph << 1;
                final int savedCell = this.spriteCells[cellIndex];
                this.drawSprite(graphics, cell, offsetX + x, offsetY + y, clip, glyphOffset);
                this.spriteCells[cellIndex] = savedCell;
                x += 6;
            }
            else {
                x += 6;
            }
        }
    }
    
    /**
     * "%" followed by a digit d is replaced by args[d], and dropped when that argument is missing
     * or null. For example "Wait %0" with {"7"} gives "Wait 7".
     */
    final String formatText(String line, final String[] args) {
        String result = "";
        for (int i = 0; i < line.length(); ++i) {
            final char ch;
            if ((ch = line.charAt(i)) != '%') {
                result = result + ch;
            }
            else {
                final char code;
                if (++i < line.length() && (code = line.charAt(i)) >= '0' && code <= '9') {
                    final int index;
                    if ((index = code - '0') < args.length && args[index] != null) {
                        result = result + args[index];
                    }
                }
                else {
                    // Any other percent sign is kept, and the next character is read as usual.
                    result = result + ch;
                    // Stepping back means the character after the '%' is copied on the next pass;
                    // a '%' at the very end is kept as it is.
                    --i;
                }
            }
        }
        return result;
    }
    
    /**
     * Image references are released before imageIds is cleared, since imageIds holds the level's
     * image ids.
     */
    final void unloadSession(final GameWorld gameWorld) {
        gameWorld.sprites.removeAllElements();
        gameWorld.objects.removeAllElements();
        this.updateImageRefs(gameWorld.imageIds, 0);
        gameWorld.imageIds = null;
        gameWorld.params = null;
        gameWorld.masks = null;
        gameWorld.tileFrames = null;
        gameWorld.strings = null;
        gameWorld.eventTables = null;
        gameWorld.cells = null;
    }
    
    /**
     * Element 0 holds the image ids that loadFrames added references for. Only the counts drop
     * here; the images themselves are nulled by a later updateImageRefs call with bit 1.
     */
    final void releaseVector(final Vector vector) {
        if (vector.size() > 0) {
            this.updateImageRefs((short[])vector.elementAt(0), 0);
        }
        vector.removeAllElements();
    }
    
    /**
     * Unites the bounds of the chosen parts into bounds (left, top, right, bottom): the first
     * matching part sets them and later ones only widen them. When no part matches, bounds is left
     * unchanged.
     */
    final void computeGroupBounds(final int x, final int y, final int frame, final short[] bounds, final int part) {
        final short[] partBounds = { 0, 0, 0, 0 };
        int[] parts = { frame };
        boolean first = true;
        if (frame >> 31 != 0x0) {
            parts = this.spriteGroups[frame & Integer.MAX_VALUE];
        }
        if (parts.length <= 0) {
            return;
        }
        for (int i = 0; i < parts.length; ++i) {
            if (part < 0 || i == part) {
                final int cell = parts[i] >> 20 & 0x7FF;
                final int dx = (parts[i] >> 10 & 0x3FF) - 512;
                final int dy = (parts[i] & 0x3FF) - 512;
                if (first) {
                    this.computeSpriteBounds(x + dx, y + dy, cell, bounds);
                    first = false;
                }
                else {
                    this.computeSpriteBounds(x + dx, y + dy, cell, partBounds);
                    if (bounds[0] > partBounds[0]) {
                        bounds[0] = partBounds[0];
                    }
                    if (bounds[1] > partBounds[1]) {
                        bounds[1] = partBounds[1];
                    }
                    if (bounds[2] < partBounds[2]) {
                        bounds[2] = partBounds[2];
                    }
                    if (bounds[3] < partBounds[3]) {
                        bounds[3] = partBounds[3];
                    }
                }
            }
        }
    }
    
    /**
     * A 20 x 10 cell at (0, 0) gives bounds -10, -5, 10, 5, matching the centring in drawSprite.
     */
    final void computeSpriteBounds(final int x, final int y, int cell, final short[] bounds) {
        cell <<= 1;
        final int width = this.spriteCells[cell + 1] >> 12 & 0xFFF;
        final int height = this.spriteCells[cell + 1] & 0xFFF;
        bounds[0] = (short)(x - (width >> 1));
        bounds[1] = (short)(y - (height >> 1));
        bounds[2] = (short)(bounds[0] + width);
        bounds[3] = (short)(bounds[1] + height);
    }
    
    /**
     * Leaves bounds unchanged when the vector has no frame list, so callers start it at zeros.
     */
    final void computeVectorBounds(final int x, final int y, final Vector vector, final int frame, final short[] bounds) {
        if (vector.size() < 2) {
            return;
        }
        final int[] frames = (int[])vector.elementAt(1);
        this.computeGroupBounds(x, y, frames[frame % frames.length], bounds, -1);
    }
    
    /**
     * Draws a frame of a loaded vector's frame list, element 1; with fewer elements nothing is
     * drawn.
     */
    final void drawVectorSprite(final Graphics graphics, final Vector vector, final int x, final int y, final int frame, final int part) {
        if (vector.size() < 2) {
            return;
        }
        this.drawSpriteGroup(graphics, (int[])vector.elementAt(1), x, y, frame, part, null);
    }
    
    /**
     * Trace for a held key: the first poll returns the key and sets a 4-poll delay, the next four
     * polls return -1000, and later polls return the key each time. A release is handled after the
     * key is read, so even a quick tap delivers one key, and then a 16-poll cooldown starts.
     */
    protected final int pollKey() {
        int key = 0;
        if (this.repeatCooldown > 0) {
            --this.repeatCooldown;
        }
        if (this.repeatDelay > 0) {
            --this.repeatDelay;
            key = -1000;
        }
        else if (this.pendingKey != 0) {
            key = this.pendingKey;
            if (this.repeatDelay < 0) {
                this.repeatDelay = 4;
            }
        }
        if (this.releaseFlag != 0) {
            this.releaseFlag = 0;
            this.pendingKey = 0;
            this.repeatDelay = 0;
            this.repeatCooldown = 16;
        }
        return key;
    }
    
    /**
     * Blocks until the player closes the menu or presses Select. It returns -1 when closed,
     * otherwise the tab that was showing. paint draws the menu because busy is true.
     */
    final int runUpgradeMenu() {
        this.busy = true;
        this.tabIndex = 0;
        this.itemIndex = 0;
        this.currentItems = this.menuTexts[this.tabIndex];
        this.itemWidth = this.maxWidth(this.currentItems);
        this.resetInput();
        boolean running = true;
        while (running) {
            ++this.tick;
            final int key;
            if ((key = this.pollKey()) != 0) {
                switch (key) {
                    case -8:
                    case -7:
                    // -1 to -4 are the FullCanvas up, down, left and right arrows, and -5, -6
                    // and -7 the select and soft keys. Closing returns tab -1.
                    case KEY_NUM7: {
                        running = false;
                        this.tabIndex = -1;
                        break;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // upgradeCost is the cost that paintUpgradeMenu cached from
                        // computeBonuses[4], and the price is that value times 100: a cost of 3
                        // needs 300 money. If the player cannot pay, the menu still closes without
                        // upgrading.
                        if (this.upgradeCost * 100 <= this.session.player.money) {
                            // The unmapped tabIndex and itemIndex are passed to upgrade along with
                            // the cached cost.
                            this.session.player.upgrade(this.tabIndex, this.itemIndex, this.upgradeCost);
                        }
                        running = false;
                        break;
                    }
                    case -4:
                    case KEY_NUM6: {
                        if (++this.tabIndex > this.tabNames.length - 1) {
                            this.tabIndex = 0;
                        }
                        this.currentItems = this.menuTexts[this.tabIndex];
                        this.itemWidth = this.maxWidth(this.currentItems);
                        this.itemIndex = 0;
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        --this.tabIndex;
                        if (this.tabIndex < 0) {
                            this.tabIndex = this.tabNames.length - 1;
                        }
                        this.currentItems = this.menuTexts[this.tabIndex];
                        this.itemWidth = this.maxWidth(this.currentItems);
                        this.itemIndex = 0;
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        ++this.itemIndex;
                        if (this.itemIndex > this.currentItems.length - 1) {
                            this.itemIndex = 0;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        --this.itemIndex;
                        if (this.itemIndex < 0) {
                            this.itemIndex = this.currentItems.length - 1;
                        }
                        break;
                    }
                }
            }
            // Resetting after every pass lets one press move only one step, and the -1000 repeat
            // marker matches no case.
            this.resetInput();
            if (running) {
                this.repaintNow();
                this.sleep(50);
            }
        }
        this.resetInput();
        this.session.redrawFlags = 127;
        this.busy = false;
        return this.tabIndex;
    }
    
    /**
     * Unlike measureLines, an empty array gives 0 here.
     */
    final int maxWidth(final String[] array) {
        int widest = 0;
        for (int i = 0; i < array.length; ++i) {
            final int stringWidth;
            if ((stringWidth = this.font.charsWidth(array[i].toCharArray(), 0, array[i].length())) > widest) {
                widest = stringWidth;
            }
        }
        return widest;
    }
    
    /**
     * Fills widths with each line's pixel width and returns the widest. A null array gives 0, but
     * a non-null one must hold at least one line, and widths must be as long as lines.
     */
    final int measureLines(final String[] lines, final int[] widths) {
        if (lines == null) {
            return 0;
        }
        int stringWidth = this.font.stringWidth(lines[0]);
        if (widths != null) {
            widths[0] = stringWidth;
        }
        for (int i = 1; i < lines.length; ++i) {
            final int lineWidth = this.font.stringWidth(lines[i]);
            if (widths != null) {
                widths[i] = lineWidth;
            }
            if (stringWidth < lineWidth) {
                stringWidth = lineWidth;
            }
        }
        return stringWidth;
    }
    
    /**
     * Blocks until select, or cancel when cancellable, and returns the index, or -1 on cancel. Mode
     * 7 moves on both axes with wrap.
     */
    final int runPopupList(final String[] items, int visibleCount, final int x, final int y, final boolean cancellable) {
        // A visibleCount of 0 stays 0, which drawListMenu takes as "show all items".
        if (visibleCount > items.length) {
            visibleCount = items.length;
        }
        this.cancellable = cancellable;
        this.popupItems = items;
        this.scrollPos = 0;
        this.tick = 0;
        this.listCount = (byte)visibleCount;
        this.listX = x;
        this.listY = y;
        this.session.redrawFlags = 127;
        this.resetInput();
        boolean running = true;
        while (running) {
            ++this.tick;
            final int key;
            if ((key = this.pollKey()) != 0) {
                // The selection moves before the key is checked, so select and cancel keys leave
                // it where it is.
                this.scrollPos = advanceSelection(this.scrollPos, this.popupItems.length, key, 7);
                switch (key) {
                    case -8:
                    case -7: {
                        if (!this.cancellable) {
                            break;
                        }
                        running = false;
                        this.scrollPos = -1;
                        break;
                    }
                    case -6:
                    case -5: {
                        running = false;
                        break;
                    }
                }
                this.resetInput();
            }
            if (running) {
                this.repaintNow();
                this.sleep(50);
            }
        }
        this.resetInput();
        this.popupItems = null;
        this.session.redrawFlags = 127;
        // From the main menu, run reopens a list right away, so no extra repaint is needed there.
        if (this.state != 100) {
            this.repaintNow();
        }
        return this.scrollPos;
    }
    
    /**
     * A negative line returns the whole string; an index outside strings returns null.
     */
    final String getString(final int index, final int line) {
        if (index >= 0 && index < this.strings.length) {
            if (line < 0) {
                return this.strings[index];
            }
            return this.getLine(this.strings[index], line);
        }
        else {
            return null;
        }
    }
    
    final String getLine(String s, int line) {
        while (s.length() > 0) {
            final int newline;
            final String current;
            if ((newline = s.indexOf('\n')) < 0) {
                current = s;
                s = "";
            }
            else {
                current = s.substring(0, newline);
                s = s.substring(newline + 1);
            }
            if (line <= 0) {
                return current;
            }
            --line;
        }
        return "";
    }
    
    protected final void hideNotify() {
        this.hidden = true;
    }
    
    /**
     * Clips result in place to its overlap with array and returns whether that overlap has area.
     * Example: array {0, 0, 10, 10} and result {5, 5, 20, 20} give {5, 5, 10, 10} and true. When
     * the horizontal overlap is empty, result[1] and result[3] are left unchanged.
     */
    static final boolean intersects(final short[] array, final short[] result) {
        result[0] = (short)Math.max(array[0], result[0]);
        result[2] = (short)Math.min(array[2], result[2]);
        if (result[2] <= result[0]) {
            return false;
        }
        result[1] = (short)Math.max(array[1], result[1]);
        result[3] = (short)Math.min(array[3], result[3]);
        return result[3] > result[1];
    }
    
    protected final void keyPressed(int keyCode) {
        if (this.keyMap != null) {
            for (int i = 0; i < this.keyMap.length; i += 2) {
                // keyMap holds bytes, so only key codes from -128 to 127 can be remapped.
                if (keyCode == this.keyMap[i]) {
                    keyCode = this.keyMap[i + 1];
                    break;
                }
            }
        }
        // On the splash screen a key only shortens the countdown that run is counting down, to 5
        // steps or, when already at 5 or less, to 1. Once tick is 1 or less, keys pass through.
        if (this.state == 0 && this.tick > 1) {
            if (this.tick > 5) {
                this.tick = 5;
            }
            else {
                this.tick = 1;
            }
            return;
        }
        // Repeated events for the key already pending are ignored. A new key counts as a fresh
        // press, with the initial delay, only when no key was pending and the cooldown has run
        // out.
        if (this.pendingKey != keyCode) {
            if (this.pendingKey == 0 && this.repeatCooldown <= 0) {
                this.repeatDelay = -1;
            }
            else {
                this.repeatDelay = 0;
            }
            this.pendingKey = keyCode;
            this.releaseFlag = 0;
        }
    }
    
    /**
     * Only flags the release; pollKey clears the key on its next call, after delivering it.
     */
    protected final void keyReleased(final int keyCode) {
        if (this.pendingKey != 0) {
            this.releaseFlag = -1;
            if (this.repeatCooldown <= 0) {
                this.repeatCooldown = 8;
            }
        }
    }
    
    /**
     * Reads a count-prefixed array: type 0 strings, 1 ints, 2 shorts, 3 raw bytes. A count of zero
     * or less is read from the stream as a short, and a stored count of zero gives null rather
     * than an empty array.
     */
    protected final Object readArray(final DataInputStream dataInputStream, int count, final int type) throws Exception {
        if (count <= 0) {
            count = dataInputStream.readShort();
        }
        if (count <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                final String[] texts = new String[count];
                for (int i = 0; i < count; ++i) {
                    texts[i] = dataInputStream.readUTF();
                }
                return texts;
            }
            case 1: {
                final int[] ints = new int[count];
                for (int j = 0; j < count; ++j) {
                    ints[j] = dataInputStream.readInt();
                }
                return ints;
            }
            case 2: {
                final short[] shorts = new short[count];
                for (int k = 0; k < count; ++k) {
                    shorts[k] = dataInputStream.readShort();
                }
                return shorts;
            }
            case 3: {
                final byte[] b = new byte[count];
                dataInputStream.read(b);
                return b;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Draws the screen for the current state, then a loading bar or an open dialog on top, and
     * finally any transition stripes over everything.
     */
    protected final void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        this.updateSound();
        switch (this.state) {
            case 0:
            case 1:
            case 100: {
                // The backdrop animation plays frame 9 - tick, so as run counts tick down the
                // frames advance; tick is wrapped into 0..9 once it grows past 9.
                if (this.effects.size() > 0) {
                    graphics.setColor(46590);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (this.tick > 9) {
                        this.tick %= 10;
                    }
                    this.drawVectorSprite(graphics, this.effects, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 9 - this.tick, -1);
                }
                if (this.state == 100) {
                    this.drawBottomBar(graphics);
                    break;
                }
                String line;
                if (this.state == 0) {
                    line = this.formatText(this.getLine(this.strings[4], 0), new String[] { "" + this.tick });
                }
                else {
                    line = this.getLine(this.strings[4], 1);
                }
                drawShadowText(line, 2, GameCanvas.screenHeight - this.lineHeight, graphics, 3166256, 14737632);
                break;
            }
            case 2: {
                final String[] lines = this.splitLines(this.strings[2]);
                final short[] bounds = { 0, 0, 0, 0 };
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.computeVectorBounds(0, 0, this.menuSprites, this.tick, bounds);
                int top;
                // When the header and text fit, the block is centred vertically; otherwise it
                // scrolls by scrollPos lines from a 2 px top margin.
                if ((top = 4 + bounds[3] - bounds[1] + lines.length * this.lineHeight) > GameCanvas.screenHeight) {
                    top = -this.scrollPos * this.lineHeight + 2;
                }
                else {
                    top = (GameCanvas.screenHeight - top) / 2;
                }
                this.drawVectorSprite(graphics, this.menuSprites, GameCanvas.screenWidth / 2, top, this.tick, -1);
                int i = top + (bounds[3] - bounds[1] + 2);
                graphics.setColor(16777184);
                for (int j = 0; j < lines.length; ++j) {
                    graphics.drawString(lines[j], GameCanvas.screenWidth / 2, i, Graphics.TOP | Graphics.HCENTER);
                    i += this.lineHeight;
                }
                this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, 1, 2);
                if (this.scrollPos > 0) {
                    this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth / 2 + 1, GameCanvas.screenHeight - 1, 1, 0);
                }
                if (this.scrollPos + 1 < this.maxScroll) {
                    this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth / 2 - 1, GameCanvas.screenHeight - 1, 1, 3);
                    break;
                }
                break;
            }
            case 3: {
                this.drawTextBox(graphics, 4, 4, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 8, this.helpLines, this.scrollPos, null);
                this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 1, 1, 2);
                break;
            }
            // The exit screen shows the effects animation and, for its last frames (tick below 5),
            // a dark band with two centred text lines.
            case 102: {
                this.drawVectorSprite(graphics, this.effects, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.tick, -1);
                if (this.tick < 5) {
                    graphics.setColor(855309);
                    graphics.fillRect(0, GameCanvas.screenHeight / 2 - 10, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 + 10);
                    graphics.setColor(14540253);
                    graphics.drawString("感 谢 您 使 用", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("示 例 工 作 室 产 品", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 20, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            }
            // While in game, the soft-key bar appears when the session is not active or a popup
            // list is open, and the upgrade overlay appears while runUpgradeMenu runs.
            case 101: {
                this.session.render(graphics);
                if (this.popupActive) {
                    this.drawPopup(graphics);
                }
                if (!this.session.isActive() || this.popupItems != null) {
                    this.drawBottomBar(graphics);
                }
                if (this.busy) {
                    this.paintUpgradeMenu(graphics);
                    break;
                }
                break;
            }
        }
        // The bar fills in proportion to loadProgress: at 55 with a 100 px bar, 55 px are filled.
        if (this.loadProgress > 0 && this.showProgress) {
            final String line2 = this.getLine(this.strings[4], 1);
            final int barWidth = this.font.stringWidth(line2) + 4;
            final int barX = GameCanvas.screenWidth - barWidth >> 1;
            final int barY = GameCanvas.screenHeight - this.lineHeight - 16;
            this.drawFrame(graphics, barX, barY, barWidth, this.lineHeight, 12646648);
            graphics.setColor(12308356);
            graphics.fillRect(barX, barY, barWidth * this.loadProgress / 100, this.lineHeight);
            drawShadowText(line2, barX + 2, barY + 1, graphics, 24320, 13619151);
        }
        else if (this.listItems != null) {
            final int left = (GameCanvas.screenWidth - this.listWidth) / 2;
            final int top = this.listTop;
            final int bottom = top + this.listHeight;
            this.drawTextBox(graphics, left, top, this.listWidth, this.listHeight, this.listItems, this.scrollPos, this.itemSprites);
            graphics.setClip(left, top, this.listWidth, this.listHeight);
            if (this.detailLines != null) {
                // Detail lines start below the message text and stop at the box's bottom edge.
                int k = top + (this.listItems.length * this.lineHeight + 2);
                final int centerX = left + this.listWidth / 2;
                int m = 0;
                while (m < this.detailLines.length && k < bottom) {
                    final int halfWidth = this.font.stringWidth(this.detailLines[m]) / 2;
                    drawShadowText(this.detailLines[m], centerX - halfWidth, k, graphics, (m == this.detailSel) ? 9568433 : 7340168, 13619151);
                    if (m == this.detailSel) {
                        this.drawVectorSprite(graphics, this.uiSprites, centerX - halfWidth - 2, k + this.lineHeight / 2, 2, 0);
                        this.drawVectorSprite(graphics, this.uiSprites, centerX + halfWidth + 2, k + this.lineHeight / 2, 2, 1);
                    }
                    k += this.lineHeight;
                    ++m;
                }
            }
            final int labelY = bottom - 2;
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            final String[] labels = this.splitLines(this.strings[5]);
            // With no buttons, a blinking arrow is drawn two out of every three 3-frame periods.
            if ((this.optionFlags & 0x7) == 0x0 && this.tick / 3 % 3 != 0) {
                this.drawVectorSprite(graphics, this.uiSprites, GameCanvas.screenWidth - 1, bottom + 2, 1, 3);
            }
            // Labels 3 and 1 share the right-hand position; when both flags are set, label 1 is
            // drawn last and covers label 3.
            if ((this.optionFlags & 0x4) == 0x4) {
                this.drawLabel(GameCanvas.screenWidth - 8, labelY, graphics, labels[3], true, 14546333);
            }
            if ((this.optionFlags & 0x2) == 0x2) {
                this.drawLabel(GameCanvas.screenWidth - 8, labelY, graphics, labels[1], true, 14546333);
            }
            if ((this.optionFlags & 0x1) == 0x1) {
                this.drawLabel(8, labelY, graphics, labels[0], false, 14546333);
            }
        }
        if (this.transitionType < 0) {
            return;
        }
        // screen transition: stripes every 10 pixels, horizontal for types 1 and 3, vertical otherwise
        boolean running = true;
        // Types 0 and 1 start from the left or top edge, types 2 and 3 from the right or bottom.
        int offset = 0;
        while (running) {
            int x;
            int y;
            int width;
            int height;
            switch (this.transitionType) {
                case 1:
                case 3: {
                    // Stripes start every 10 px; on a 176 px wide screen offsets 0 to 170 are
                    // drawn, 18 stripes, with the last one ending the loop.
                    if (offset + 10 >= GameCanvas.screenHeight) {
                        running = false;
                    }
                    y = (this.transitionType == 1) ? offset : (GameCanvas.screenHeight - offset - this.stripeWidth);
                    x = 0;
                    width = GameCanvas.screenWidth;
                    height = this.stripeWidth;
                    break;
                }
                default: {
                    if (offset + 10 >= GameCanvas.screenWidth) {
                        running = false;
                    }
                    x = (this.transitionType == 0) ? offset : (GameCanvas.screenWidth - offset - this.stripeWidth);
                    y = 0;
                    width = this.stripeWidth;
                    height = GameCanvas.screenHeight;
                    break;
                }
            }
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            offset += 10;
        }
    }
    
    /**
     * Called on every paint. Music plays while session.musicOn is true, unless getState reports
     * SOUND_PLAYING, and stops otherwise.
     */
    final void updateSound() {
        // play is only started when the sound is not already playing; since this runs on every
        // paint, music that stops is started again on a later paint while musicOn stays true.
        if (this.session != null && this.sound != null) {
            if (this.session.musicOn) {
                if (this.sound.getState() == Sound.SOUND_PLAYING) {
                    return;
                }
                if (this.sound != null) {
                    this.sound.setGain(240);
                    this.sound.play(1);
                }
            }
            else {
                this.sound.stop();
            }
        }
    }
    
    /**
     * Reads table index of the data tables into vector as [names, values, texts0, ints0, texts1,
     * ints1, ...]: a header pair followed by one string array and one int array per record.
     * readVectorValue later uses the header values as the layout and record pairs as its tables.
     */
    final boolean loadTable(final int index, final Vector vector) {
        vector.removeAllElements();
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.resourceData);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            try {
                dataInputStream.skip(this.resourceIndex[1][index]);
                final short headerCount = dataInputStream.readShort();
                final short recordCount = dataInputStream.readShort();
                final String[] names = (String[])this.readArray(dataInputStream, headerCount, 0);
                final int[] values = (int[])this.readArray(dataInputStream, headerCount, 1);
                vector.addElement(names);
                vector.addElement(values);
                final short textCount = dataInputStream.readShort();
                final short valueCount = dataInputStream.readShort();
                for (int i = 0; i < recordCount; ++i) {
                    final String[] texts = new String[textCount];
                    for (int j = 0; j < textCount; ++j) {
                        texts[j] = dataInputStream.readUTF();
                    }
                    vector.addElement(texts);
                    final int[] ints = new int[valueCount];
                    for (int k = 0; k < valueCount; ++k) {
                        ints[k] = dataInputStream.readInt();
                    }
                    vector.addElement(ints);
                }
            }
            catch (Exception ex) {}
            dataInputStream.close();
        }
        catch (Exception ex) {}
        // Read errors are swallowed, so the vector may hold only part of the table, and the result
        // is always true.
        return true;
    }
    
    /**
     * Unloads the previous level first, even for an invalid index. Returns false only when there
     * is no level table or the index is out of range; parse errors leave a partly filled world and
     * still return true.
     */
    final boolean loadLevel(final int index, final GameWorld gameWorld, final boolean loadImages) {
        this.unloadSession(gameWorld);
        if (this.resourceIndex[5] == null || index < 0 || index >= this.resourceIndex[5].length) {
            return false;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.resourceData);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            try {
                dataInputStream.skip(this.resourceIndex[5][index]);
                dataInputStream.readUTF();
                gameWorld.imageIds = (short[])this.readArray(dataInputStream, 0, 2);
                final String[] firstStrings = (String[])this.readArray(dataInputStream, 0, 0);
                final int[] firstEvents = (int[])this.readArray(dataInputStream, 0, 1);
                // The level stream holds image ids, the first string and event tables, 12
                // parameter bytes, 5 mask ints, tile frame pairs, two length-prefixed tile sets,
                // more table pairs and then the cell grid.
                dataInputStream.read(gameWorld.params = new byte[12]);
                gameWorld.masks = (int[])this.readArray(dataInputStream, 5, 1);
                final short tileFrameCount;
                if ((tileFrameCount = dataInputStream.readShort()) > 0) {
                    gameWorld.tileFrames = (short[])this.readArray(dataInputStream, tileFrameCount * 2, 2);
                }
                for (int i = 0; i < 2; ++i) {
                    final byte[] tileSet = gameWorld.tileSets[i] = new byte[dataInputStream.readShort()];
                    dataInputStream.read(tileSet);
                }
                final short tableCount = dataInputStream.readShort();
                // Slot 0 holds the pair read near the start of the level; the tableCount pairs
                // that follow fill slots 1 and up.
                final String[][] strings = gameWorld.strings = new String[tableCount + 1][];
                final int[][] eventTables = gameWorld.eventTables = new int[tableCount + 1][];
                strings[0] = firstStrings;
                eventTables[0] = firstEvents;
                for (int j = 0; j < tableCount; ++j) {
                    gameWorld.strings[j + 1] = (String[])this.readArray(dataInputStream, 0, 0);
                    gameWorld.eventTables[j + 1] = (int[])this.readArray(dataInputStream, 0, 1);
                }
                final byte columns = dataInputStream.readByte();
                final byte rows;
                gameWorld.cells = new int[rows = dataInputStream.readByte()][];
                for (int k = 0; k < rows; ++k) {
                    gameWorld.cells[k] = (int[])this.readArray(dataInputStream, columns, 1);
                }
                // Derived from the grid size and four level parameters: 10 columns, 8 rows,
                // params[6] = 16 and params[9] = 8 give 10 * 16 + 8 * 8 = 224.
                gameWorld.viewState[8] = (short)(columns * gameWorld.params[6] + rows * gameWorld.params[9]);
                gameWorld.viewState[9] = (short)(rows * gameWorld.params[8] + columns * gameWorld.params[7]);
                gameWorld.viewState[10] = columns;
                gameWorld.viewState[11] = rows;
            }
            catch (Exception ex) {}
            dataInputStream.close();
            if (this.session != null) {
                this.session.centerView(0, 0, true, true);
            }
            // Image references for the new level are added after the old ones were released by
            // unloadSession, so images shared by both stay loaded.
            this.updateImageRefs(gameWorld.imageIds, loadImages ? 3 : 1);
        }
        catch (Exception ex) {}
        return true;
    }
    
    /**
     * Opens the resource again rather than using resourceData; the offsets are the same because
     * both count from the file start. Returns null when the entry cannot be read.
     */
    final byte[] loadMusic(final int index) {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.resourcePath);
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        byte[] data = null;
        try {
            try {
                dataInputStream.skip(this.resourceIndex[2][index]);
                // The length is a signed short, so a value of 32768 or more would be negative and
                // the read would fail, returning null.
                data = new byte[dataInputStream.readShort()];
                dataInputStream.read(data);
            }
            catch (Exception ex) {}
            dataInputStream.close();
        }
        catch (Exception ex) {}
        return data;
    }
    
    /**
     * Releasing the vector's old references before adding the new ones means that, in the mode-3
     * pass, images used by both sets keep a positive count and are neither dropped nor reloaded.
     */
    final boolean loadFrames(final int index, final Vector vector, final boolean loadImages) {
        this.releaseVector(vector);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.resourceData);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        short[] imageIds = null;
        try {
            try {
                dataInputStream.skip(this.resourceIndex[4][index]);
                imageIds = (short[])this.readArray(dataInputStream, 0, 2);
                final int[] frames = (int[])this.readArray(dataInputStream, 0, 1);
                vector.addElement(imageIds);
                vector.addElement(frames);
            }
            catch (Exception ex) {}
            dataInputStream.close();
            // Mode 3 adds references and loads missing images; mode 1 only adds references, so
            // loading waits for a later call with bit 1.
            this.updateImageRefs(imageIds, loadImages ? 3 : 1);
        }
        catch (Exception ex) {}
        return true;
    }
    
    // bit 0: add (1) or release (0) references; bit 1: drop unused and load missing images
    final void updateImageRefs(final short[] imageIds, final int mode) {
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; ++i) {
                final short id;
                if ((id = imageIds[i]) >= 0 && id < this.images.length) {
                    if ((mode & 0x1) != 0x0) {
                        // Ids outside the slot range are skipped. Counts are bytes, so each
                        // reference added must later be released for the slot to reach zero.
                        ++this.imageRefs[id];
                    }
                    else {
                        --this.imageRefs[id];
                    }
                }
            }
        }
        // First nulls every slot whose count is zero or less and counts referenced slots without
        // an image; only when some are missing does the loading pass run.
        if ((mode & 0x2) != 0x0) {
            int missing = 0;
            for (int j = 0; j < this.imageRefs.length; ++j) {
                if (this.imageRefs[j] <= 0) {
                    this.images[j] = null;
                }
                else if (this.images[j] == null) {
                    ++missing;
                }
            }
            // Progress runs from 10 to 100: with 4 missing images it steps 32, 55, 77, 100. It is
            // only shown once state is 1 or more.
            if (missing > 0) {
                if (this.state >= 1) {
                    this.loadProgress = 10;
                    this.repaintNow();
                }
                int loaded = 0;
                try {
                    for (int k = 0; k < this.imageRefs.length; ++k) {
                        if (this.imageRefs[k] > 0 && this.images[k] == null) {
                            try {
                                this.images[k] = Image.createImage(this.imagePaths[k]);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // A failed image still counts as loaded for the progress, and its slot
                            // stays null, to be tried again by the next pass.
                            ++loaded;
                            if (this.state >= 1) {
                                this.loadProgress = (byte)(10 + 90 * loaded / missing);
                                this.repaintNow();
                            }
                        }
                    }
                    // Reset to -1 so the loading bar is hidden; this also turns the initial 0 into
                    // -1.
                    if (this.loadProgress >= 0) {
                        this.loadProgress = -1;
                        this.repaintNow();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Creates the session with the number of levels, waits out the splash countdown of ten 500 ms
     * steps, wraps the help text and then runs the main loop until exiting is set.
     */
    public final void run() {
        this.session = new GameWorld(this, (this.resourceIndex[5] == null) ? 0 : this.resourceIndex[5].length);
        this.tick = 10;
        while (this.tick > 0) {
            --this.tick;
            if (this.tick <= 0) {
                this.loadFrames(1, this.effects, true);
                this.state = 1;
            }
            this.sleep(500);
            this.repaintNow();
        }
        // The help text is wrapped once and the raw text is dropped.
        this.helpLines = this.wrapText(this.strings[3], GameCanvas.screenWidth - 8);
        this.strings[3] = null;
        this.loadFrames(2, this.uiSprites, true);
        this.state = 100;
        this.repaintNow();
        try {
            long lastTime = System.currentTimeMillis();
            // Each pass handles one step of the current state, then sleeps so a pass takes at
            // least 50 ms, and advances tick.
            while (!this.exiting) {
                if (this.hidden) {
                    this.sleep(50);
                }
                else {
                    switch (this.state) {
                        case 100: {
                            this.onCommand(this.runPopupList(this.splitLines(this.strings[0]), 3, -1, GameCanvas.screenHeight - this.lineHeight * 3 - 10, false));
                            this.resetInput();
                            break;
                        }
                        case 101: {
                            final int key = this.pollKey();
                            if (this.session.update(key)) {
                                this.state = 100;
                                this.loadFrames(1, this.effects, true);
                                break;
                            }
                            // The game menus open only on a key press while the session is not
                            // active.
                            if (key == 0 || this.session.isActive()) {
                                break;
                            }
                            switch (key) {
                                case -9:
                                case -6: {
                                    this.onCommand(this.runPopupList(this.splitLines(this.strings[1]), 0, -1, -1, true));
                                    this.resetInput();
                                    break;
                                }
                                case -8:
                                case -7: {
                                    this.runUpgradeMenu();
                                    break;
                                }
                            }
                            break;
                        }
                        case 102: {
                            this.loadFrames(4, this.effects, true);
                            this.tick = 8;
                            // The exit animation counts 8 steps of 500 ms once the frames are
                            // loaded, before exiting is set and CatMID.shutdown is called.
                            while (this.tick > 0) {
                                if (this.effects.size() >= 2) {
                                    --this.tick;
                                }
                                this.sleep(500);
                                this.repaintNow();
                            }
                            this.exiting = true;
                            CatMID.shutdown();
                            break;
                        }
                    }
                }
                final long now;
                // Pacing: a pass that took 20 ms sleeps the remaining 30 ms.
                if ((now = System.currentTimeMillis()) - lastTime < 50L) {
                    Thread.sleep(50L - (now - lastTime));
                }
                lastTime = System.currentTimeMillis();
                ++this.tick;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Picks a stripe direction from session.randomInt(4). A positive speed shrinks stripes from 9
     * px to below 0 and ends with no transition; for example speed 3 draws widths 9, 6, 3 and 0. A
     * zero or negative speed grows them from 1 px past 10 and leaves transitionType set, so the
     * stripes stay on every paint.
     */
    final void runTransition(final int speed) {
        this.transitionType = (byte)this.session.randomInt(4);
        if (speed > 0) {
            this.stripeWidth = 9;
            while (this.stripeWidth >= 0) {
                this.session.redrawFlags = 127;
                this.repaintNow();
                this.sleep(10);
                this.stripeWidth -= speed;
            }
            this.transitionType = -1;
            this.session.redrawFlags = 127;
        }
        else {
            this.stripeWidth = 1;
            while (this.stripeWidth <= 10) {
                this.repaintNow();
                this.sleep(10);
                this.stripeWidth -= speed;
            }
        }
    }
    
    // mode bit 0: left/right keys, bit 1: up/down keys, bit 2: wrap around
    static final int advanceSelection(int i, final int count, final int key, final int mode) {
        if ((key == -2 && (mode & 0x2) != 0x0) || (key == -4 && (mode & 0x1) != 0x0)) {
            if (i + 1 < count) {
                ++i;
            }
            else if ((mode & 0x4) != 0x0) {
                i = 0;
            }
        }
        if ((key == -1 && (mode & 0x2) != 0x0) || (key == -3 && (mode & 0x1) != 0x0)) {
            if (i > 0) {
                --i;
            }
            else if ((mode & 0x4) != 0x0) {
                i = count - 1;
            }
        }
        return i;
    }
    
    /**
     * Blocks until -5, -7 or -8 is pressed, then restores previousState. Up and down move
     * scrollPos between 0 and scrollLimit - 1 without wrapping, and the screen is repainted only
     * after a key.
     */
    private void runTextScreen(final int scrollLimit, final byte previousState) {
        this.maxScroll = scrollLimit;
        boolean running = true;
        this.scrollPos = 0;
        this.tick = 0;
        this.repaintNow();
        while (running) {
            final int key;
            if ((key = this.pollKey()) != 0) {
                this.scrollPos = advanceSelection(this.scrollPos, scrollLimit, key, 2);
                switch (key) {
                    case -8:
                    case -7:
                    case -5: {
                        running = false;
                        this.resetInput();
                        this.state = previousState;
                        this.session.redrawFlags = 127;
                        break;
                    }
                }
                this.repaintNow();
            }
            ++this.tick;
            this.sleep(50);
        }
    }
    
    /**
     * runDialog returns the button in its low byte and the selected detail line above it, so
     * 0x0201 gives option 2. Any result other than the left button gives -1.
     */
    final int choose(final String s, final String[] options) {
        int result;
        if (((result = this.runDialog(s, 11, 0, options, null)) & 0xFF) != 0x1) {
            result = -1;
        }
        else {
            result >>= 8;
        }
        return result;
    }
    
    /**
     * Adds delta to each of the red, green and blue channels, clamping each to 0..255, and sets
     * the result as the current colour.
     */
    final void setBrightColor(final Graphics graphics, final int color, final int delta) {
        final int[] channels = { 0, 0, 0 };
        for (int i = 0; i < 3; ++i) {
            channels[i] = (color >> i * 8 & 0xFF);
            channels[i] += delta;
            channels[i] = Math.min(255, Math.max(0, channels[i]));
        }
        graphics.setColor(channels[2], channels[1], channels[0]);
    }
    
    // flags bit 0: left button, bit 1: right button, bit 2: close button, bit 3: redraw afterwards
    final int runDialog(final String s, final int flags, final int timeout, final String[] detailLines, final int[] itemSprites) {
        this.listWidth = (short)(GameCanvas.screenWidth - 8);
        this.itemSprites = itemSprites;
        int textWidth = this.listWidth - 8;
        int minHeight = this.lineHeight * 2;
        if (this.itemSprites != null) {
            final short[] bounds = { 0, 0, 0, 0 };
            this.computeGroupBounds(0, 0, this.itemSprites[0], bounds, -1);
            textWidth -= bounds[2] - bounds[0];
            minHeight = bounds[3] - bounds[1];
        }
        this.optionFlags = (byte)flags;
        this.listItems = this.wrapText(s, textWidth);
        // At least two lines high, or the icon's height when there is one; buttons add another
        // line plus 8 px.
        this.listHeight = (short)Math.max(this.listItems.length * this.lineHeight, minHeight);
        if ((this.optionFlags & 0x7) != 0x0) {
            this.listHeight += this.lineHeight + 8;
        }
        if (detailLines != null) {
            this.detailLines = detailLines;
            this.listHeight += detailLines.length * this.lineHeight;
        }
        // Taller boxes are capped at screen height - 24 and scroll. A 208 px screen with 14 px
        // lines, 20 message lines and buttons: 280 + 22 = 302 px, (302 - 184) / 14 = 8, plus 2
        // gives 10 scroll positions.
        if (this.listHeight > GameCanvas.screenHeight - 24) {
            this.maxScroll = (this.listHeight - GameCanvas.screenHeight + 24) / this.lineHeight;
            this.listHeight = (short)(GameCanvas.screenHeight - 24);
            if ((this.optionFlags & 0x7) != 0x0) {
                this.maxScroll += 2;
            }
        }
        else {
            this.maxScroll = 0;
        }
        int result = 0;
        this.scrollPos = 0;
        this.detailSel = 0;
        int step = 4;
        this.listTop = GameCanvas.screenHeight;
        final int targetTop = GameCanvas.screenHeight - this.listHeight - 4;
        // slide the box in from the bottom edge
        while (this.listTop > targetTop) {
            this.listTop -= step;
            if (this.listTop < targetTop) {
                this.listTop = (short)targetTop;
            }
            step += 4;
            this.repaintNow();
            this.sleep(10);
        }
        int elapsed = 0;
        this.resetInput();
        while (result == 0) {
            final int key;
            if ((key = this.pollKey()) != 0) {
                if (detailLines != null) {
                    this.detailSel = (byte)advanceSelection(this.detailSel, detailLines.length, key, 6);
                    // When detail lines need scrolling, scrollPos is moved forward whenever more
                    // detail lines lie below the selection than scroll positions remain.
                    if (this.maxScroll > 0 && detailLines.length - this.detailSel > this.maxScroll - this.scrollPos) {
                        ++this.scrollPos;
                    }
                }
                else if (this.maxScroll > 0) {
                    this.scrollPos = advanceSelection(this.scrollPos, this.maxScroll, key, 2);
                }
                switch (key) {
                    // -7 and -8: no buttons give 4, the right button gives 2, and otherwise the
                    // close flag gives 4. With only the left button set, result stays 0 and the
                    // dialog keeps waiting.
                    case -8:
                    case -7: {
                        if ((this.optionFlags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.optionFlags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.optionFlags & 0x4) == 0x4) {
                            result = 4;
                        }
                        break;
                    }
                    case -6:
                    case -5: {
                        // -5 and -6: no buttons give 4 and the left button gives 1, but the close
                        // flag, checked last, turns either into 4.
                        if ((this.optionFlags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.optionFlags & 0x1) == 0x1) {
                            result = 1;
                        }
                        if ((this.optionFlags & 0x4) == 0x4) {
                            result = 4;
                        }
                        break;
                    }
                }
            }
            this.repaintNow();
            this.sleep(50);
            ++elapsed;
            ++this.tick;
            // Each pass lasts at least 50 ms, so a timeout of 40 closes the box after its 41st
            // pass, a little over 2 seconds.
            if (timeout > 0 && elapsed > timeout && ((this.optionFlags & 0x4) == 0x4 || this.optionFlags == 0)) {
                result = 1;
            }
        }
        this.resetInput();
        this.itemSprites = null;
        // The detail selection is only packed in when detail lines were shown; the fields are
        // cleared afterwards so paint stops drawing the dialog.
        if (this.detailLines != null) {
            result |= this.detailSel << 8;
        }
        this.listItems = null;
        this.detailLines = null;
        if ((flags & 0x8) != 0x0) {
            this.session.redrawFlags = 127;
            this.repaintNow();
        }
        return result;
    }
    
    protected final void showNotify() {
        this.hidden = false;
        if (this.session != null) {
            this.session.redrawFlags = 127;
        }
    }
    
    /**
     * Interruption is swallowed, so the calling loop simply continues.
     */
    final void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Wraps by character, not by word: a character that would push the line past maxWidth starts
     * the next line. '\n' always breaks and can give empty lines, but a trailing empty line is
     * dropped. A first character wider than maxWidth yields an empty line before it.
     */
    final String[] wrapText(final String s, final int maxWidth) {
        final Vector vector = new Vector();
        int i = s.length();
        String current = "";
        for (int j = 0; j < i; ++j) {
            final char ch;
            if ((ch = s.charAt(j)) == '\n') {
                vector.addElement(current);
                current = "";
            }
            else {
                final String string = current + ch;
                if (this.font.stringWidth(string) > maxWidth) {
                    vector.addElement(current);
                    current = "" + ch;
                }
                else {
                    current = string;
                }
            }
        }
        if (current.length() > 0) {
            vector.addElement(current);
        }
        final String[] lines = new String[vector.size()];
        for (i = 0; i < vector.size(); ++i) {
            lines[i] = (String)vector.elementAt(i);
        }
        vector.removeAllElements();
        return lines;
    }
    
    /**
     * Splits on '\n' only and always returns at least one element: "" gives [""] and "a\n" gives
     * ["a", ""].
     */
    final String[] splitLines(String s) {
        final Vector vector = new Vector();
        int newline;
        while ((newline = s.indexOf('\n')) >= 0) {
            vector.addElement(s.substring(0, newline));
            s = s.substring(newline + 1);
        }
        vector.addElement(s);
        final String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            lines[i] = (String)vector.elementAt(i);
        }
        vector.removeAllElements();
        return lines;
    }
    
    /**
     * serviceRepaints waits until the queued paint has run, so the blocking loops see each state
     * change drawn before they continue.
     */
    final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }
    
    // layout entry: type in bits 0-7, slot in 8-15, bit shift in 16-23, bit width in 24-31
    final int readVectorValue(final Vector vector, final int table, final int slot, final int value, final String[] text, final boolean write) {
        if (vector == null) {
            return 0;
        }
        final int tableIndex;
        // Record table t sits at elements 2t + 2 (strings) and 2t + 3 (ints), so a table beyond
        // the loaded records, or a null vector, reads as 0.
        if ((tableIndex = table * 2 + 2) + 1 >= vector.size()) {
            return 0;
        }
        final int[] layout = (int[])vector.elementAt(1);
        if (slot >= layout.length) {
            return 0;
        }
        // Example entry 0x04030201: type 1 (an int), position 2, shift 3, width 4 bits. Reading
        // gives (values[2] >> 3) & 15; writing 9 clears bits 3 to 6 of values[2] and ORs in 9 <<
        // 3.
        final int entry = layout[slot];
        final int position = entry >> 8 & 0xFF;
        final int shift = entry >> 16 & 0xFF;
        final int bits = entry >> 24 & 0xFF;
        if ((entry & 0xFF) == 0x0) {
            if (text != null) {
                if (write) {
                    ((String[])vector.elementAt(tableIndex))[position] = text[0];
                }
                else {
                    text[0] = ((String[])vector.elementAt(tableIndex))[position];
                }
            }
        }
        else {
            final int[] values = (int[])vector.elementAt(tableIndex + 1);
            if (!write) {
                // For widths below 32 the mask makes the result non-negative; a width of 32 or
                // more returns the whole int with its sign.
                int result = values[position] >> shift;
                if (bits < 32) {
                    result &= (1 << bits) - 1;
                }
                return result;
            }
            if (bits >= 32) {
                values[position] = value;
            }
            else {
                final int mask = (1 << bits) - 1;
                final int masked = value & mask;
                values[position] &= ~(mask << shift);
                values[position] |= masked << shift;
            }
        }
        return 0;
    }
    
    /**
     * Writes the count-prefixed layout that readArray reads. A null array is written as count 0,
     * which readArray reads back as null; type 3 also gets a short count prefix here.
     */
    protected final void writeArray(final DataOutputStream dataOutputStream, final Object o, final int type) throws Exception {
        if (o == null) {
            dataOutputStream.writeShort(0);
            return;
        }
        switch (type) {
            case 0: {
                final String[] texts;
                dataOutputStream.writeShort((texts = (String[])o).length);
                for (int i = 0; i < texts.length; ++i) {
                    dataOutputStream.writeUTF(texts[i]);
                }
                break;
            }
            case 1: {
                final int[] ints;
                dataOutputStream.writeShort((ints = (int[])o).length);
                for (int j = 0; j < ints.length; ++j) {
                    dataOutputStream.writeInt(ints[j]);
                }
                break;
            }
            case 2: {
                final short[] shorts;
                dataOutputStream.writeShort((shorts = (short[])o).length);
                for (int k = 0; k < shorts.length; ++k) {
                    dataOutputStream.writeShort(shorts[k]);
                }
                break;
            }
            case 3: {
                final byte[] b;
                dataOutputStream.writeShort((b = (byte[])o).length);
                dataOutputStream.write(b);
                break;
            }
        }
    }
    
    static {
        // Gives the static screen size a value before any canvas exists, so static drawing code
        // and the constructor's own reads have a valid size.
        GameCanvas.screenWidth = 176;
        GameCanvas.screenHeight = 208;
    }
}
