package unnamed;

/**
 * The game panel frame GameState draws: image and origin, and the inner area filled black.
 */
public final class Layout {
    public static int imageId;
    public static int originX;
    public static int originY;
    public static int insetX;
    public static int insetY;
    public static int width;
    public static int innerHeight;
    public static int outerHeight;
}
