package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the store, registration and licence SDK the game was written against. That SDK
 * cannot be had, so this class only answers as a copy with nothing behind it would: unregistered,
 * unpaid, offline, no session. {@link #verify()} refuses, and every feature is locked unless a
 * test's own call to {@link #unlockForTest(int)} unlocks it. It holds no key and checks none.
 *
 * It also carries the few platform values the SDK supplied: the language codes of text.lng, the
 * skins (none: the platform forces no language), the user name and the store id (none).
 */
public final class Licensing {
  /** The codes of text.lng's languages, in the file's order. */
  public static final String[] languageCodes = {"en", "de"};

  /** Skins (language sets) a platform may force; this one forces none. */
  public static final String[] skinNames = new String[0];

  /** The registered user's name; empty, as nobody is registered. */
  public static String userName = "";

  /** Features unlocked by tests, one bit per feature. */
  private static int unlocked;

  /** Returns the index in {@link #skinNames} of the skin the platform forces, or -1: none. */
  public static final int findSkin() {
    return -1;
  }

  /** Returns the store's id for the game; there is no store, so none. */
  public static final String getStoreId() {
    return null;
  }

  /** The SDK's debug trace; the stand-in writes nothing. */
  public static final void trace(String s) {
  }

  /** Draws the SDK's notice text in the given colour at the anchor, with the current font. */
  public static final void drawNotice(Graphics g, String text, int x, int y, int anchor, int colour, int n) {
    if (text == null) {
      return;
    }
    g.setColor(colour);
    g.drawString(text, x, y, anchor);
  }

  /** Names the product to the SDK; with no SDK there is nothing to tell. */
  public static final void setProductCode(String code) {
  }

  /** Loads the stored licence; there is none, so the state stays unregistered. */
  public static final void load() {
  }

  /** Checks the licence: always refuses. */
  public static final boolean verify() {
    return false;
  }

  public static final boolean isRegistered() {
    return false;
  }

  public static final boolean isOnline() {
    return false;
  }

  /** The store session; there is none. */
  public static final Object getSession() {
    return null;
  }

  /** True only for a feature a test unlocked with {@link #unlockForTest(int)}. */
  public static final boolean hasFeature(int n) {
    return n >= 0 && n < 32 && (unlocked & (1 << n)) != 0;
  }

  /** Test-only: unlocks feature n for this run. Nothing in the game calls it. */
  static void unlockForTest(int n) {
    unlocked |= 1 << n;
  }
}
