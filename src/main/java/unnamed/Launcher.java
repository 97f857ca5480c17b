package unnamed;

import javax.microedition.midlet.MIDlet;

/** Opens the game's link (menu action 2) through the host. */
public final class Launcher {
  /**
   * Asks the host to open the JAD's MIDlet-Info-URL. storeId is the store's id for the game
   * (Licensing.getStoreId()); the stand-in has none, so the JAD's link is used. Throws if there is
   * no link or the host refuses, so that the caller returns to the game's screen. When the host
   * must end the MIDlet before it can open the link, the MIDlet exits.
   */
  public static final void launch(MIDlet midlet, String storeId) throws Exception {
    String url = midlet.getAppProperty("MIDlet-Info-URL");

    // The value is trimmed first, so a blank one counts as no link.
    if (url == null || (url = url.trim()).length() == 0) {
      throw new Exception("No MIDlet-Info-URL");
    }
    // On false the MIDlet keeps running while the host opens the link.
    if (midlet.platformRequest(url)) {
      midlet.notifyDestroyed();
    }
  }
}
