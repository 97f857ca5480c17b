package unnamed;

/**
 * Game key bindings, one bit per key (UP 1, RIGHT 2, DOWN 4, LEFT 8, FIRE 16, KEY_NUMn 32 << n,
 * '*' 32768, '#' 65536): 0 run left, 1 run right, 2 jump left, 3 jump right, 4 jump.
 */
public final class Keys {
    /**
     * Run left is LEFT or 4, run right RIGHT or 6, jump left 1, jump right 3, and jump UP, FIRE, 5
     * or 2.
     */
    public static int[] key = { Board.LEFT | (32 << 4), Board.RIGHT | (32 << 6), 32 << 1, 32 << 3, Board.UP | Board.FIRE | (32 << 5) | (32 << 2) };
    /** Jump mode (settings[16]): 1 keeps jumping and running while the keys are held. */
    public static int jumpMode;
}
