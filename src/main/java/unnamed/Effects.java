package unnamed;

import java.util.Vector;

/**
 * The boost trail behind a charged jump. Each element plays the frames firstFrame ..
 * firstFrame + frameCount - 1 of sprite spriteId, one every frameDelay ticks, then goes.
 */
public final class Effects {
    public static Vector<Sprite> sprites;
    public static int firstFrame;
    public static int spriteId;
    public static int frameDelay;
    public static int frameCount;

    /** x, y is the centre of the new element. */
    public static final void spawn(int x, int y) {
        // At most 32 elements. Further spawns, and any while sprites is null, are dropped.
        if (sprites == null || sprites.size() >= 32) {
            return;
        }
        // Halving the frame size turns the centre into the top-left corner that drawSprite takes.
        sprites.addElement(new Sprite(x - (Board.getSpriteWidth(spriteId) >> 1), y - (Board.getSpriteHeight(spriteId) >> 1), firstFrame));
    }

    public static final void run() {
        if (sprites == null) {
            return;
        }
        // Runs backward so removeElementAt does not skip the element after a removed one.
        for (int i = sprites.size() - 1; i >= 0; --i) {
            Sprite sprite = sprites.elementAt(i);
            if (++sprite.age >= frameDelay) {
                sprite.age = 0;
                // An element lasts frameCount × frameDelay calls: 4 frames at delay 2 last 8.
                if (++sprite.frame >= firstFrame + frameCount) {
                    sprites.removeElementAt(i);
                }
            }
        }
    }
}
