package unnamed;

/**
 * The combo: a run of landings each 2 or more floors above the one before. Any smaller step ends
 * it; a combo of two jumps or more adds its floors to the score bar (Lanes.addBonus), is shown by
 * Enemies and may become the best combo (GameState.bestCombo).
 */
public final class Score {
    public static boolean comboActive;
    public static int comboFloors;
    public static int comboJumps;
    private static int lastFloor;

    public static final void land(int floor) {
        // Measured from the last landing, so a fall gives a negative step and ends the combo.
        int step = floor - lastFloor;
        lastFloor = floor;
        // lastFloor is already moved on, so the next landing measures from this floor.
        if (step >= 2) {
            ++comboJumps;
            comboFloors += step;
            comboActive = true;
            return;
        }
        // A single jump of 2 or more followed by a small step scores no bonus and is just cleared.
        if (comboJumps >= 2) {
            Enemies.comboEnded = true;
            Lanes.addBonus(comboFloors);
            if (comboFloors > GameState.bestCombo) {
                GameState.bestCombo = comboFloors;
            }
            Enemies.show(comboFloors);
        }
        // Also reached with no combo running: clearing is harmless then.
        clear();
    }

    public static final void clear() {
        comboActive = false;
        comboFloors = 0;
        comboJumps = 0;
    }

    /** A new game starts on floor 0. */
    static final void restart() {
        clear();
        lastFloor = 0;
    }
}
