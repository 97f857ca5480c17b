package unnamed;

/**
 * The combo: a run of landings each 2 or more floors above the one before. Any smaller step ends
 * it; a combo of two jumps or more adds its floors to the score bar (Lanes.addBonus), is shown by
 * Enemies and may become the best combo (GameState.score).
 */
public final class Score {
    public static boolean sparksEnabled;
    public static int sparkCount;
    public static int spawnCount;
    private static int lastFloor;

    public static final void addScore(int floor) {
        int step = floor - lastFloor;
        lastFloor = floor;
        if (step >= 2) {
            ++spawnCount;
            sparkCount += step;
            sparksEnabled = true;
            return;
        }
        if (spawnCount >= 2) {
            Enemies.killed = true;
            Lanes.addBonus(sparkCount);
            if (sparkCount > GameState.score) {
                GameState.score = sparkCount;
            }
            Enemies.show(sparkCount);
        }
        clear();
    }

    public static final void clear() {
        sparksEnabled = false;
        sparkCount = 0;
        spawnCount = 0;
    }

    /** A new game starts on floor 0. */
    static final void restart() {
        clear();
        lastFloor = 0;
    }
}
