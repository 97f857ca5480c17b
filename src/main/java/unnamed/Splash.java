package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A small particle pool in game-area coordinates (22.10): trail sparkles (sprite 3), a picked
 * item floating away (sprite 23), dust (51) and floor debris (52). Menus run and draw it too;
 * there it is empty. The oldest particle gives way when the pool is full.
 */
public final class Splash {
    private static final int MAX = 48;
    private static final int[] sprite = new int[MAX];
    private static final int[] frame = new int[MAX];
    private static final int[] posX = new int[MAX];
    private static final int[] posY = new int[MAX];
    private static final int[] velX = new int[MAX];
    private static final int[] velY = new int[MAX];
    private static final int[] life = new int[MAX];
    private static final int[] age = new int[MAX];
    private static final boolean[] falling = new boolean[MAX];
    private static int next;

    public static final void init() {
        reset();
    }

    public static final void reset() {
        for (int i = 0; i < MAX; ++i) {
            life[i] = 0;
        }
        next = 0;
    }

    /**
     * A fixed frame of -1 plays the sprite's frames once, two ticks each.
     */
    private static final void add(int id, int x, int y, int vx, int vy, int fixedFrame, boolean gravity) {
        int i = next;
        // The ring index wraps at 48, so a full pool overwrites the oldest particle.
        next = (next + 1) % MAX;
        int count = Board.getSpriteFrameCount(id);
        sprite[i] = id;
        frame[i] = fixedFrame;
        // 22.10 fixed point: x = 5 is stored as 5120.
        posX[i] = x << 10;
        posY[i] = y << 10;
        velX[i] = vx;
        velY[i] = vy;
        falling[i] = gravity;
        age[i] = 0;
        // An animated sprite of 4 frames lives 8 ticks, two per frame; a fixed frame or
        // single-frame sprite lives 12.
        life[i] = fixedFrame < 0 && count > 1 ? count << 1 : 12;
    }

    /** One sparkle within w of the centre x. */
    public static final void spawn(int x, int y, int w) {
        // -512 is half a pixel per tick upward.
        add(3, x + Board.rand(-(w >> 1), w >> 1), y, 0, -512, -1, false);
    }

    /** The item (frame = type) floats up out of its box x, y, w, with a few sparkles. */
    public static final void emitHit(int x, int y, int w, int type) {
        // -3 << 10 is 3 pixels per tick upward; the frame shows the item type.
        add(23, x + (w >> 1), y + (Board.getSpriteHeight(23) >> 1), 0, -3 << 10, type, false);
        for (int i = 0; i < 4; ++i) {
            add(3, x + Board.rand(0, w), y, Board.rand(-2048, 2048), Board.rand(-4096, -1024), -1, true);
        }
    }

    /** Puffs every 16 pixels along a vanished floor's top edge. */
    public static final void emitDust(int x, int y, int w) {
        // The first puff sits 8 px in, or at half width on a narrow floor; w = 40 gives puffs at 8
        // and 24.
        for (int dx = Math.min(8, w >> 1); dx < w; dx += 16) {
            add(51, x + dx, y, Board.rand(-512, 512), -512, -1, false);
        }
    }

    /** Debris every 12 pixels over a crumbling floor; none for a floor already below the screen. */
    public static final void emitBurst(int x, int y, int w, int h) {
        // y grows downward, so a y past screenHeight is below the screen.
        if (y > GameState.screenHeight) {
            return;
        }
        for (int dx = Math.min(6, w >> 1); dx < w; dx += 12) {
            add(52, x + dx, y + Board.rand(0, h), Board.rand(-3072, 3072), Board.rand(-5120, -1024), -1, true);
        }
    }

    public static final void run() {
        for (int i = 0; i < MAX; ++i) {
            if (life[i] > 0) {
                --life[i];
                ++age[i];
                posX[i] += velX[i];
                posY[i] += velY[i];
                if (falling[i]) {
                    // Gravity adds 0.75 px per tick to the downward speed.
                    velY[i] += 768;
                }
            }
        }
    }

    public static final void draw(Graphics g) {
        for (int i = 0; i < MAX; ++i) {
            if (life[i] > 0) {
                int id = sprite[i];
                // Drawn centred on its position; age >> 1 pairs with the life of count << 1.
                Board.drawSprite(id, (posX[i] >> 10) - (Board.getSpriteWidth(id) >> 1), (posY[i] >> 10) - (Board.getSpriteHeight(id) >> 1), frame[i] >= 0 ? frame[i] : age[i] >> 1);
            }
        }
    }
}
