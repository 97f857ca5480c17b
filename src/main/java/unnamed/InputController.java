package unnamed;

public final class InputController {
  private static int state;
  private static int pendingInput = 0;

  private static int posX;
  private static int posY;

  /**
   * This resets the shared static state for every caller, not just this instance.
   */
  public InputController() { state = 0; }

  public static void tick() {
    try {
      int input = pendingInput;
      // Clearing the input here makes each queued command act on one tick only. Anything queued
      // later waits for the next tick.
      pendingInput = 0;

      switch (state) {
        case 0:
          switch (input) {
            case 3:
              state = 2;
              break;
            case 1:
              state = 1;
              break;
          }
          break;
        case 1:
          switch (input) {
            case 2:
              state = 3;
              break;
            case 3:
              state = 2;
              break;
          }
          break;
        case 2:
          if (input == 2) {
            state = 3;
          }
          break;
        case 3:
          // State 3 always lasts exactly one tick, whatever the input.
          state = 0;
          break;
      }

      Board.update();
    } catch (Exception e) {
      // Errors during a tick are ignored.
    }
  }

  public static void queueDrag(int x, int y) {
    setPendingInput(3);
    storePosition(x, y);
  }

  public static void queuePress(int x, int y) {
    setPendingInput(1);
    storePosition(x, y);
  }

  public static void queueRelease(int x, int y) {
    setPendingInput(2);
    storePosition(x, y);
  }

  /** A release (2) has priority over a press (1) or a drag (3). */
  private static void setPendingInput(int input) {
    // Once a release is pending, a press or drag before the next tick cannot overwrite it.
    // Otherwise the last call wins.
    if (pendingInput != 2) {
      pendingInput = input;
    }
  }

  private static void storePosition(int x, int y) {
    posX = x;
    posY = y;

    // Swap the coordinates when the orientation is rotated
    if (Board.getOrientation() == 1) {
      // For example, with a screen width of 480, the point (100, 30) is stored as (450, 100).
      posX = Board.width - y;
      posY = x;
    }
  }

  public static int getPosX() {
    return posX;
  }

  public static int getPosY() {
    return posY;
  }

  public static boolean isActive() {
    if (state != 1 && state != 2) {
      return false;
    }
    return true;
  }
}
