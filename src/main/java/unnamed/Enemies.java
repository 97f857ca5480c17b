package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The combo display: the running combo, then for 2000 ms the one just ended, as "COMBO" in the
 * bitmap font with the floor count below in the HUD font, over sprite 54. items holds the last
 * combos, newest first (the debug overlay of action 5 pages through them).
 */
public final class Enemies {
    public static int[] items = new int[4];
    public static boolean killed;
    public static long nextDrawTime;

    public static final String getName(int item) {
        return item > 0 ? "COMBO" : "-";
    }

    public static final String getInfo(int item) {
        return String.valueOf(item);
    }

    static final void show(int floors) {
        System.arraycopy(items, 0, items, 1, items.length - 1);
        items[0] = floors;
        nextDrawTime = System.currentTimeMillis() + 2000L;
    }

    public static final void updateEnemies() {
        if (nextDrawTime != 0 && System.currentTimeMillis() > nextDrawTime) {
            nextDrawTime = 0;
        }
    }

    private static final int shown() {
        if (nextDrawTime != 0) {
            return items[0];
        }
        return Score.sparksEnabled && Score.spawnCount >= 2 ? Score.sparkCount : 0;
    }

    public static final void drawBehind(Graphics g) {
        if (shown() > 0) {
            int middle = (GameState.screenHeight >> 2) + (BitmapFont.getLineHeight() + Board.hudFont.getHeight() >> 1);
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
        for (int i = 0; i < items.length; ++i) {
            items[i] = 0;
        }
        killed = false;
        nextDrawTime = 0;
        Score.restart();
    }
}
