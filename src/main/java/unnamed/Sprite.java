package unnamed;

/**
 * One trail element of Effects: top-left position, current frame and ticks since its last step.
 */
public final class Sprite {
    public int x;
    public int y;
    public int frame;
    public int age;

    public Sprite(int x, int y, int frame) {
        this.x = x;
        this.y = y;
        // age starts at 0, the default for an int field.
        this.frame = frame;
    }
}
