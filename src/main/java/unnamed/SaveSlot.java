package unnamed;

/**
 * The seeded generator of a run's floors (types and layout), so a seed replays the same tower.
 */
public final class SaveSlot {
    public static int seed = 1;
    public static int initialSeed = 1;

    /** A linear congruential step; returns 0..32767. */
    public static final int nextRandom() {
        // Overflow wraps modulo 2^32; bits 16 to 30 of the new seed form the result.
        seed = seed * 1103515245 + 12345;
        return (seed >>> 16) & 0x7fff;
    }
}
