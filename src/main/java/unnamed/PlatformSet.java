package unnamed;

/**
 * Held by GameState; carries nothing.
 */
public final class PlatformSet {
}
