package unnamed;

/**
 * The coin pool of the type-1 item effect, 50 slots sharing one index (GameState spawns, moves
 * and draws them; positions are 22.10).
 */
public final class Coins {
    /**
     * The arrays are parallel: one slot index addresses a coin's values in each.
     */
    public static int[] sPosX;
    public static int[] sPosY;
    public static int[] sStep;
    public static int[] sLife;
    public static boolean[] sEnabled;
    public static long sLastSpawnTime;
    public static int sSpawnDelay;
}
