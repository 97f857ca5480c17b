package unnamed;

/**
 * The type-2 item's overlay on the player: the first pickup lets it flicker in for 18 frames
 * (about a second) before it shows steadily; a further pickup while the effect runs shows it
 * steadily at once.
 */
public final class Input {
    private static boolean blinking;
    private static int since;

    public static final void startBlink() {
        blinking = true;
        since = Board.getTicks();
    }

    public static final void stopBlink() {
        blinking = false;
    }

    public static final boolean isBlinkedOff() {
        int age = Board.getTicks() - since;
        // Blinking ends by itself 18 ticks after startBlink, or at once if the tick count has
        // dropped below since.
        if (blinking && (age < 0 || age >= 18)) {
            blinking = false;
        }
        // Hidden for two ticks in every four: ages 2, 3, 6, 7 and so on.
        return blinking && (age & 2) != 0;
    }
}
