package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The close of the type-1 item effect. For 7500 ms after GameState.coinItemTime coins pour from the
 * player under a jiggling sprite 53; after that the shaker is active: no new coins, and the
 * ones in the air are shaken down.
 */
public final class Shaker {
    private static int ticks;

    public static final void init() {
        ticks = 0;
    }

    public static final void run() {
        ++ticks;
    }

    public static final boolean isActive() {
        // Before 7500 ms have passed, draw shows sprite 53; afterwards it draws nothing.
        return System.currentTimeMillis() - GameState.coinItemTime > 7500L;
    }

    public static final void draw(Graphics g) {
        if (isActive()) {
            return;
        }
        // The shift binds after the subtraction, so the whole width difference is halved to centre
        // sprite 53 over the player.
        int x = Game.getPlayerX() + Game.getInsetX() + (Game.getPlayerWidth() - Board.getSpriteWidth(53) >> 1);
        // x alternates between -1 and +1 each tick; the frame advances every second tick.
        Board.drawSprite(53, x + ((ticks & 1) << 1) - 1, Game.getPlayerY() - Board.getSpriteHeight(53), ticks >> 1);
    }
}
