package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The combo display: the running combo, then for 2000 ms the one just ended, as "COMBO" in the
 * bitmap font with the floor count below in the HUD font, over sprite 54. recentCombos holds the
 * last combos, newest first (the debug overlay of action 5 pages through them).
 */
public final class Enemies {
    public static int[] recentCombos = new int[4];
    public static boolean comboEnded;
    public static long showUntil;

    public static final String getName(int item) {
        return item > 0 ? "COMBO" : "-";
    }

    public static final String getInfo(int item) {
        return String.valueOf(item);
    }

    static final void show(int floors) {
        // Shifts the history one place; the oldest of the four falls off.
        System.arraycopy(recentCombos, 0, recentCombos, 1, recentCombos.length - 1);
        recentCombos[0] = floors;
        // An ended combo stays on screen for 2000 ms.
        showUntil = System.currentTimeMillis() + 2000L;
    }

    public static final void update() {
        // showUntil 0 means no ended combo is showing.
        if (showUntil != 0 && System.currentTimeMillis() > showUntil) {
            showUntil = 0;
        }
    }

    private static final int shown() {
        if (showUntil != 0) {
            return recentCombos[0];
        }
        // The running combo shows from its second jump on.
        return Score.comboActive && Score.comboJumps >= 2 ? Score.comboFloors : 0;
    }

    public static final void drawBehind(Graphics g) {
        if (shown() > 0) {
            // middle is the centre of the two lines draw puts at a quarter of the screen height:
            // the bitmap line over the HUD line.
            int middle = (GameState.screenHeight >> 2) + (BitmapFont.getLineHeight() + Board.hudFont.getHeight() >> 1);
            // Subtraction binds before >>, so this is (gameWidth - sprite width) / 2. The frame
            // steps every second tick.
            Board.drawSprite(54, GameState.gameWidth - Board.getSpriteWidth(54) >> 1, middle - (Board.getSpriteHeight(54) >> 1), Board.getTicks() >> 1);
        }
    }

    public static final void draw(Graphics g) {
        int floors = shown();
        if (floors > 0) {
            String name = getName(floors);
            int y = GameState.screenHeight >> 2;
            BitmapFont.drawText(g, name, GameState.gameWidth - BitmapFont.textWidth(name) >> 1, y);
            g.setFont(Board.hudFont);
            g.setColor(0xFFFF00);
            g.drawString(getInfo(floors), GameState.gameWidth >> 1, y + BitmapFont.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static final void clear() {
        for (int i = 0; i < recentCombos.length; ++i) {
            recentCombos[i] = 0;
        }
        comboEnded = false;
        showUntil = 0;
        // Clearing also restarts Score.
        Score.restart();
    }
}
