/*
 * Adapts the game to a MIDP canvas: run() is the frame loop, asking the canvas to repaint and
 * waiting for that paint every FRAME_MS, then sleeping out the rest of the frame. Key and pointer
 * events set bits in held and fresh under lock; update() copies fresh into pressed, runs
 * Navigator.update, and pollKeys() then clears pressed, so a press is seen by the next update
 * after it. paintBoard and update both hold frameLock, so painting and a frame's logic never
 * overlap. Drawing helpers use the Graphics kept from the current paint, with an eight-level clip
 * stack.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import telvavio.Midlet;

/**
 * The device layer: canvas size, frame loop, keys and pointer, fonts, clip and image helpers.
 */
public final class Board implements Runnable {

    /** One frame at about 18 frames per second. */
    static final int FRAME_MS = 1000 / 18;

    /** Key bits: directions, FIRE, KEY_NUM0..9 (32 << n), '*', '#', soft keys and clear. */
    static final int UP = 1, RIGHT = 2, DOWN = 4, LEFT = 8, FIRE = 16;
    /**
     * KEY_NUM9 is 32 << 9 = 16384, so STAR at 1 << 15 and the bits above it overlap no digit.
     */
    static final int STAR = 32768, POUND = 65536;
    static final int SOFT_LEFT = 131072, SOFT_RIGHT = 262144, CLEAR = 524288;

    /** Sprite table: per sprite [image id, frame width, frame height, frame count]. */
    private static final int SPRITE_TABLE = 90;

    /** Phone keypad digit of each letter a..z, for letters typed on a PC keyboard. */
    private static final String LETTER_KEYS = "22233344455566677778889999";

    /**
     * The logical screen size: the forced size where one is set, else the canvas size.
     */
    public static int width, height;
    private static int viewWidth, viewHeight, forcedWidth, forcedHeight;

    /**
     * Read by run() on its own thread; setting it false ends the loop and destroys the MIDlet.
     */
    public static volatile boolean active;
    public static boolean menuActive;
    /**
     * Milliseconds the last frame ran over FRAME_MS; negative means time was left, e.g. a 20 ms
     * frame gives 20 - 55 = -35.
     */
    public static int sFrameDiff;
    private static GameCanvas canvas;
    private static int ticks;
    private static final Random random = new Random();
    private static boolean debug = false;

    public static Font defaultFont, smallFont, hudFont, titleFont;
    public static int lineHeight, footerHeight;
    public static int lineGap = 2;
    public static int margin;

    /** Softkey rows: text id (2 bytes), icon image id (< 0: draw the text), action. */
    public static byte[][] softkeyData;
    public static int leftSoftkey = -1, rightSoftkey = -1;
    public static boolean softKeysSwapped;

    public static final void setSoftKeys(int left, int right) {
        leftSoftkey = left;
        rightSoftkey = right;
    }

    /**
     * Raw code of the latest key press; Integer.MAX_VALUE until the first one.
     */
    public static int pendingKey = Integer.MAX_VALUE;
    private static int held;        // keys held now
    private static int fresh;       // pressed since the last frame began (event thread)
    private static int pressed;     // pressed this frame
    private static char typedChar;
    /**
     * Guards held and fresh, which the event thread and the frame both change.
     */
    private static final Object lock = new Object();
    /** Keeps a paint from running in the middle of a frame's update, and the other way round. */
    private static final Object frameLock = new Object();

    /**
     * Corner button under the pointer, -1 for none; sLockButtons is true while that button's key
     * binding is being held.
     */
    public static int sSelect = -1;
    public static boolean sLockButtons;
    private static boolean pointerDown;
    private static boolean tapOnButton;

    private static Graphics gfx;
    private static final int[] clipStack = new int[8 * 4];
    /**
     * Counts past 8 without storing, so each restoreClip still pairs with its saveClip.
     */
    private static int clipDepth;

    static {
        initFonts();
    }

    public Board() {
    }

    private static void initFonts() {
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // footerHeight is the bottom strip where tap() finds soft keys.
        lineHeight = defaultFont.getHeight();
        margin = titleFont.getHeight();
        footerHeight = smallFont.getHeight() + 4;
    }

    // ---- screen ----

    public static final void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        // E.g. setViewport(240, 320) with forcedWidth 176 gives width 176, height 320.
        width = forcedWidth > 0 ? forcedWidth : w;
        height = forcedHeight > 0 ? forcedHeight : h;
    }

    /** A size from the JAD; the current canvas size (the callers' default) forces nothing. */
    public static final void setForcedSize(int w, int h) {
        // A size equal to the canvas size stores 0, so setViewport goes on following the canvas;
        // the viewport is then recomputed at once.
        forcedWidth = w > 0 && w != viewWidth ? w : 0;
        forcedHeight = h > 0 && h != viewHeight ? h : 0;
        setViewport(viewWidth, viewHeight);
    }

    public static final int getOrientation() {
        return 0;
    }

    public static final Displayable getDisplayable() {
        return canvas;
    }

    // ---- life and loop ----

    public static final void start(MIDlet m) {
        canvas = new GameCanvas();
        // run() loops only while active is true, so it must start after this.
        Display.getDisplay(m).setCurrent(canvas);
        active = true;
    }

    public void run() {
        resetFrame();
        while (active) {
            long begin = System.currentTimeMillis();
            // InputController.tick runs before the paint so queued pointer events are handled
            // first.
            InputController.tick();
            try {
                canvas.repaint();
                // serviceRepaints waits for the paint, so the frame's timing includes drawing;
                // exceptions are only logged so the loop goes on.
                canvas.serviceRepaints();
            } catch (Exception e) {
                logException(e);
            }
            ++ticks;
            int used = (int) (System.currentTimeMillis() - begin);
            sFrameDiff = used - FRAME_MS;
            try {
                // E.g. FRAME_MS 55: a 20 ms frame sleeps 35 ms; a 70 ms frame only yields, giving
                // about 18 frames per second at best.
                if (used < FRAME_MS) {
                    Thread.sleep(FRAME_MS - used);
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
                // next frame
            }
        }
        Midlet.instance.notifyDestroyed();
    }

    /** One frame of logic: latches the keys pressed since the last frame, runs the menus or game. */
    public static final void update() {
        synchronized (lock) {
            // Presses arriving after this go into fresh for the next frame, so none is lost
            // between latch and clear.
            pressed = fresh;
            fresh = 0;
        }
        synchronized (frameLock) {
            Navigator.update();
        }
        // Clears pressed once the logic has seen it.
        pollKeys();
    }

    public static final void pause() {
        Navigator.resume();
    }

    public static final void onHide() {
        synchronized (lock) {
            // Releases that happen while hidden never arrive, so held keys are dropped here.
            held = 0;
        }
        Navigator.resume();
    }

    public static final void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static final void refresh() {
        repaint();
    }

    public static final boolean isBusy() {
        return held != 0 || pointerDown;
    }

    public static final void resetFrame() {
        ticks = 0;
        sFrameDiff = 0;
    }

    public static final void finishInit() {
        if (defaultFont == null) {
            initFonts();
        }
    }

    public static final long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public static final int getTicks() {
        return ticks;
    }

    public static final int toSeconds(int ms) {
        // Negative times read as 0; 2500 gives 2.
        return ms < 0 ? 0 : ms / 1000;
    }

    public static final int rand(int min, int max) {
        // Both ends included: rand(3, 5) is 3 + nextInt(3), so 3 to 5; max <= min returns min.
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    public static final int fixedMul(int a, int b) {
        // 22.10 fixed point through a long product: 1536 (1.5) times 2048 (2.0) is 3145728,
        // shifted right 10 gives 3072 (3.0).
        return (int) (((long) a * b) >> 10);
    }

    public static final int fixedDiv(int a, int b) {
        // 3072 << 10 / 2048 gives 1536 (1.5); b of 0 throws ArithmeticException.
        return (int) (((long) a << 10) / b);
    }

    // ---- keys ----

    public static final void onKeyPress(int keyCode) {
        pendingKey = keyCode;
        press(keyBits(keyCode, true));
    }

    public static final void onKeyRelease(int keyCode) {
        release(keyBits(keyCode, false));
    }

    private static void press(int bits) {
        synchronized (lock) {
            held |= bits;
            fresh |= bits;
        }
    }

    private static void release(int bits) {
        synchronized (lock) {
            held &= ~bits;
        }
    }

    private static int keyBits(int keyCode, boolean typed) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM3 gives 32 << 3 = 256.
            return 32 << (keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return STAR;
            case Canvas.KEY_POUND:
                return POUND;
            // These three codes map to the left soft key, right soft key and clear;
            // softKeysSwapped exchanges the two soft bits.
            case -6:
                return softKeysSwapped ? SOFT_RIGHT : SOFT_LEFT;
            case -7:
                return softKeysSwapped ? SOFT_LEFT : SOFT_RIGHT;
            case -8:
                return CLEAR;
        }
        // A letter typed on a PC keyboard acts as its keypad digit and is kept for getKeyChar().
        char c = Character.toLowerCase((char) keyCode);
        // keyCode > 32 keeps out negative and control codes. E.g. 'e' is LETTER_KEYS index 4,
        // digit 3, so 32 << 3 like KEY_NUM3; only a press records typedChar, while a release still
        // clears the digit bit.
        if (keyCode > 32 && c >= 'a' && c <= 'z') {
            if (typed) {
                typedChar = (char) keyCode;
            }
            return 32 << (LETTER_KEYS.charAt(c - 'a') - '0');
        }
        int action = 0;
        try {
            // getGameAction throws for codes it does not know; action stays 0 and no bit is
            // returned.
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            // not a key of this device
        }
        switch (action) {
            case Canvas.UP:
                return UP;
            case Canvas.RIGHT:
                return RIGHT;
            case Canvas.DOWN:
                return DOWN;
            case Canvas.LEFT:
                return LEFT;
            case Canvas.FIRE:
                return FIRE;
        }
        return 0;
    }

    public static final char getKeyChar() {
        char c = typedChar;
        // Reading consumes the character: a second call before the next letter gives '\0'.
        typedChar = '\0';
        return c;
    }

    public static final boolean isKeyPressed(int mask) {
        // True only in the frame after the key went down.
        return (pressed & mask) != 0;
    }

    public static final boolean isKeyDown(int mask) {
        // pressed is included so a press released before the frame began still reads as down for
        // that frame.
        return ((held | pressed) & mask) != 0;
    }

    /** The command keys (soft keys and clear) pressed this frame; Navigator compares them exactly. */
    public static final int getKeyFlags() {
        return pressed & (SOFT_LEFT | SOFT_RIGHT | CLEAR);
    }

    public static final boolean isPreviousPressed() {
        // UP or KEY_NUM2; next is DOWN or KEY_NUM8, fire is FIRE or KEY_NUM5.
        return isKeyPressed(UP | (32 << 2));
    }

    public static final boolean isNextPressed() {
        return isKeyPressed(DOWN | (32 << 8));
    }

    public static final boolean isFirePressed() {
        return isKeyPressed(FIRE | (32 << 5));
    }

    /** Ends the frame's presses; calling it twice in a frame is harmless. */
    public static final void pollKeys() {
        pressed = 0;
    }

    public static final void resetInput(int a, int b) {
        synchronized (lock) {
            held = 0;
            fresh = 0;
            pressed = 0;
        }
        typedChar = '\0';
    }

    // ---- pointer ----

    public static final void onPointerPress(int x, int y) {
        InputController.queuePress(x, y);
        pointerDown = true;
        tapOnButton = false;
        // In menu mode 2 a press on a corner button holds that button's key; tapOnButton keeps the
        // release from also tapping.
        if (Navigator.menuMode == 2) {
            selectButton(buttonAt(x, y));
            tapOnButton = sSelect >= 0;
        }
    }

    public static final void onPointerDrag(int x, int y) {
        InputController.queueDrag(x, y);
        if (Navigator.menuMode == 2 && pointerDown) {
            int b = buttonAt(x, y);
            // Sliding onto another button or off all buttons (-1) moves the held key with the
            // pointer.
            if (b != sSelect) {
                selectButton(b);
            }
        }
    }

    public static final void onPointerRelease(int x, int y) {
        InputController.queueRelease(x, y);
        pointerDown = false;
        if (Navigator.menuMode == 2) {
            // Lets go of the button's key; a press that began off the buttons taps without FIRE,
            // so only the soft-key corners act.
            selectButton(-1);
            if (!tapOnButton) {
                tap(x, y, false);
            }
        } else if (Navigator.menuMode == 1 && !menuActive) {
            tap(x, y, true);
        }
    }

    /** A tap in the bottom corners is a soft key; elsewhere FIRE when fire is set. */
    private static void tap(int x, int y, boolean fire) {
        int bits = fire ? FIRE : 0;
        // E.g. width 240, height 320, footerHeight 16: a tap at (50, 310) is a soft key since 310
        // >= 304 and 50 < 80; (200, 310) the other one; (120, 310) keeps bits. The bits go only
        // into fresh, so a tap counts as pressed for one frame and never as held.
        if (y >= height - footerHeight) {
            if (x < width / 3) {
                bits = softKeysSwapped ? SOFT_RIGHT : SOFT_LEFT;
            } else if (x >= width - width / 3) {
                bits = softKeysSwapped ? SOFT_LEFT : SOFT_RIGHT;
            }
        }
        synchronized (lock) {
            fresh |= bits;
        }
    }

    /** The corner button GameState.paint draws under (x, y): 0 top-left, 2 bottom-left, 1 top-right, 3 bottom-right. */
    private static int buttonAt(int x, int y) {
        int[] img = GameState.idx_buttons;
        int[] sel = GameState.idx_buttonsSelected;
        int leftY = ResourceManager.getHeight(sel[0]);
        int rightY = ResourceManager.getHeight(sel[1]);
        // Checked in the order 0, 2, 1, 3 and the first match wins; button 2 starts where button
        // 0's selected image ends.
        if (x < ResourceManager.getWidth(img[0]) && y < leftY) {
            return 0;
        }
        if (x < ResourceManager.getWidth(img[2]) && y >= leftY && y < leftY + ResourceManager.getHeight(img[2])) {
            return 2;
        }
        if (x >= width - ResourceManager.getWidth(sel[1]) && y < ResourceManager.getHeight(img[1])) {
            return 1;
        }
        if (x >= width - ResourceManager.getWidth(sel[3]) && y >= rightY && y < rightY + ResourceManager.getHeight(img[3])) {
            return 3;
        }
        return -1;
    }

    /** Moves the held corner button: its key binding is held while the pointer stays on it. */
    private static void selectButton(int b) {
        // The old binding is released only if a button press holds it, so keys held on the keypad
        // are left alone.
        if (sSelect >= 0 && sLockButtons) {
            release(Keys.key[sSelect]);
        }
        sSelect = b;
        sLockButtons = b >= 0;
        if (b >= 0) {
            // press also sets fresh, so choosing a button is a press in the next frame too.
            press(Keys.key[b]);
        }
    }

    public static final void refreshSelection() {
        // While the pointer is down the selection follows it and is left alone here.
        if (!pointerDown) {
            selectButton(-1);
        }
    }

    // ---- drawing ----

    public static final void paintBoard(Graphics g) {
        // Holds frameLock so the frame's logic cannot change state in the middle of drawing.
        synchronized (frameLock) {
            paintFrame(g);
        }
    }

    private static void paintFrame(Graphics g) {
        // drawImage, drawSprite and the clip stack use this Graphics, so they work only during a
        // paint; the depth restarts so an unbalanced save cannot carry over to the next frame.
        gfx = g;
        clipDepth = 0;
        g.setClip(0, 0, width, height);
        try {
            Navigator.render(g);
            if (!menuActive) {
                // render may leave a narrowed clip, such as drawMenuBox's, so the full area is
                // restored before the soft keys.
                g.setClip(0, 0, width, height);
                g.setFont(smallFont);
                drawSoftkey(g, leftSoftkey, 2, Graphics.BOTTOM | Graphics.LEFT);
                drawSoftkey(g, rightSoftkey, width - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    private static void drawSoftkey(Graphics g, int key, int x, int anchor) {
        if (key < 0 || softkeyData == null) {
            return;
        }
        byte[] row = softkeyData[key];
        // row[2] is a signed byte, so icon ids reach only 127; a negative value draws the text
        // whose id is bytes 0 and 1.
        if (row[2] < 0) {
            GameState.drawSoftkeyText(g, x, height - 2, ResourceManager.getText(ResourceManager.readBigEndianShort(row, 0)), anchor);
        } else {
            drawImage(row[2], x, height - 2, anchor);
        }
    }

    public static final Graphics getGraphics() {
        return gfx;
    }

    public static final void drawImage(int resId, int x, int y, int anchor) {
        Image img = ResourceManager.getImage(resId);
        if (img != null && gfx != null) {
            // An anchor of 0 is drawn as TOP | LEFT.
            gfx.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /** Draws frame 'frame' of a sprite (frames left to right in its image) with its origin (column 4) at x, top at y. */
    public static final void drawSprite(int spriteId, int x, int y, int frame) {
        Image img = ResourceManager.getImage(ResourceManager.getValueAt(SPRITE_TABLE, spriteId, 0));
        if (img == null || gfx == null) {
            return;
        }
        // Column 4 of the sprite table is the origin, so x names that point rather than the left
        // edge.
        x -= ResourceManager.getValueAt(SPRITE_TABLE, spriteId, 4);
        int w = getSpriteWidth(spriteId);
        int count = getSpriteFrameCount(spriteId);
        if (count > 0) {
            // Wraps into 0..count-1 either way: count 4, frame -1 gives 3, frame 6 gives 2; a
            // count of 0 leaves frame as given.
            frame = (frame % count + count) % count;
        }
        saveClip();
        gfx.clipRect(x, y, w, getSpriteHeight(spriteId));
        // The clip leaves one frame-wide window, and the strip is shifted left by frame * w: w 16,
        // frame 3 draws the image at x - 48.
        gfx.drawImage(img, x - frame * w, y, Graphics.TOP | Graphics.LEFT);
        restoreClip();
    }

    public static final int getSpriteWidth(int id) {
        return ResourceManager.getValueAt(SPRITE_TABLE, id, 1);
    }

    public static final int getSpriteHeight(int id) {
        return ResourceManager.getValueAt(SPRITE_TABLE, id, 2);
    }

    public static final int getSpriteFrameCount(int id) {
        return ResourceManager.getValueAt(SPRITE_TABLE, id, 3);
    }

    public static final void saveClip() {
        // Beyond eight levels nothing is stored; the matching restoreClip then leaves the clip as
        // it is.
        if (clipDepth < 8 && gfx != null) {
            int i = clipDepth << 2;
            clipStack[i] = gfx.getClipX();
            clipStack[i + 1] = gfx.getClipY();
            clipStack[i + 2] = gfx.getClipWidth();
            clipStack[i + 3] = gfx.getClipHeight();
        }
        ++clipDepth;
    }

    public static final void restoreClip() {
        // At depth 0 nothing happens, so an extra restore cannot push the depth below zero.
        if (clipDepth > 0 && --clipDepth < 8 && gfx != null) {
            int i = clipDepth << 2;
            gfx.setClip(clipStack[i], clipStack[i + 1], clipStack[i + 2], clipStack[i + 3]);
        }
    }

    public static final void setClipBounds(int x, int y, int w, int h) {
        if (gfx != null) {
            gfx.setClip(x, y, w, h);
        }
    }

    /** The menu panel; the clip is left on its interior (the caller restores it). */
    public static final void drawMenuBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x012d77);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0xa5e1ff);
        // w - 1 and h - 1 keep the outline inside the filled w by h box, and the clip then leaves
        // out that one-pixel border.
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
        g.setClip(x + 1, y + 1, w - 2, h - 2);
    }

    public static final int measureText(String s) {
        // Same font as the soft-key text and getFontHeight, so measured widths and heights agree.
        return smallFont.stringWidth(s);
    }

    public static final int getFontHeight() {
        return smallFont.getHeight();
    }

    // ---- logging ----

    public static final void log(String s) {
        System.out.println(s);
    }

    public static final void logError(String s) {
        System.out.println("ERROR: " + s);
    }

    public static final void logException(Throwable t) {
        t.printStackTrace();
    }

    // ---- debug and options ----

    /** Debug actions 2 (build label), 4, 5, 6 (cheats): never on in a user build. */
    public static final boolean isDebugAction(int n) {
        return debug && (n == 2 || n == 4 || n == 5 || n == 6);
    }

    /** Action 52 of menu 33: column 2 of table 7's row is the action to run. */
    public static final void handleOption(int row) {
        Navigator.runAction(ResourceManager.getValueAt(7, row, 2));
    }
}
