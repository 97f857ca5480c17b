package unnamed;

import java.util.Vector;

/**
 * The boost trail behind a charged jump. Each element plays the frames baseImage ..
 * baseImage + frameCount - 1 of sprite frameImage, one every frameDelay ticks, then goes.
 */
public final class Effects {
    public static Vector<Sprite> sprites;
    public static int baseImage;
    public static int frameImage;
    public static int frameDelay;
    public static int frameCount;

    /** x, y is the centre of the new element. */
    public static final void spawn(int x, int y) {
        if (sprites == null || sprites.size() >= 32) {
            return;
        }
        sprites.addElement(new Sprite(x - (Board.getSpriteWidth(frameImage) >> 1), y - (Board.getSpriteHeight(frameImage) >> 1), baseImage));
    }

    public static final void run() {
        if (sprites == null) {
            return;
        }
        for (int i = sprites.size() - 1; i >= 0; --i) {
            Sprite sprite = sprites.elementAt(i);
            if (++sprite.age >= frameDelay) {
                sprite.age = 0;
                if (++sprite.frame >= baseImage + frameCount) {
                    sprites.removeElementAt(i);
                }
            }
        }
    }
}
