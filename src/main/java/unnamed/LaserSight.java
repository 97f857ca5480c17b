package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LaserSight {
  private static int spriteId;

  private static int handLength;
  private static int pivotX;
  private static int pivotY;
  private static int clockX;
  private static int clockY;

  private static boolean active;
  private static boolean jittering;
  private static int startX;
  private static int startY;
  private static int endX;
  private static int endY;
  private static int scrollY;
  private static int lineHeight;

  public static final void loadLayout() {
    spriteId = (GameState.gameMode == 0) ? 0x22 : 0x31;

    handLength = ResourceManager.getValueAt(0x5e, GameState.gameMode, 0);
    pivotX = ResourceManager.getValueAt(0x5e, GameState.gameMode, 1);
    pivotY = ResourceManager.getValueAt(0x5e, GameState.gameMode, 2);
    clockX = ResourceManager.getValueAt(0x5e, GameState.gameMode, 3);
    clockY = ResourceManager.getValueAt(0x5e, GameState.gameMode, 4);
  }

  public static final void deactivate() {
    jittering = false;
    active = false;
  }

  public static final void activate() {
    active = true;
    System.currentTimeMillis();
    jittering = true;
    // Starting one pixel below the screen lets the banner scroll in from off screen.
    scrollY = GameState.screenHeight + 1;
  }

  public static final void drawBanner(Graphics graphics) {
    if (!active) return;
    int width1 = BitmapFont.textWidth(ResourceManager.getText(0x57));
    lineHeight = BitmapFont.getLineHeight();
    int y = scrollY;
    BitmapFont.drawText(
      graphics,
      ResourceManager.getText(0x57),
      (GameState.gameWidth - width1) >> 1,
      y - BitmapFont.getLineHeight()
    );
    int width2 = BitmapFont.textWidth(ResourceManager.getText(0x58));
    BitmapFont.drawText(
      graphics,
      ResourceManager.getText(0x58),
      (GameState.gameWidth - width2) >> 1,
      y
    );
  }

  public static final void scroll() {
    if (active) scrollY -= 6;
  }

  private static void drawClock(final Graphics graphics, final boolean ticking) {
    // Jitter is -1, 0 or 1, applied to both axes of sprite and hand alike.
    int jitter = jittering ? Math.abs(GameState.random.nextInt() % 3) - 1 : 0;

    Board.drawSprite(spriteId, clockX + jitter, clockY + jitter, 0);

    // While paused or not ticking, the endpoints from the last ticking frame are redrawn unchanged.
    if (!GameState.gamePaused && ticking) {
      int dx, dy;
      int tableLength = ResourceManager.getArea(0x60);
      int tick = (int)(GameState.runTime / 100L);

      // Index wraps modulo tableLength, so the table is read cyclically as runTime grows,
      // advancing one entry per 100 ms.
      dx = ResourceManager.getIntArray(0x60)[tick % tableLength];
      // Reading a quarter period ahead gives dy as the partner of dx, so the pair traces a
      // rotating direction when the table holds one wave period.
      dy = ResourceManager.getIntArray(0x60)[(tick + tableLength / 4) % tableLength];

      // table values are fixed-point with 10 fractional bits
      int spanX = handLength * dx;
      // Negated because screen y grows downward, so a positive table value points the hand up.
      int spanY = -handLength * dy;
      startX = pivotX + clockX + jitter;
      startY = pivotY + clockY + jitter;
      // The shift drops the 10 fractional bits; e.g. handLength 40 times 512 gives 20480, shifted
      // to 20 pixels.
      endX = pivotX + clockX + jitter + (spanX >> 10);
      endY = pivotY + clockY + jitter + (spanY >> 10);
    }

    graphics.setColor(0xFF0000);
    graphics.drawLine(startX, startY, endX, endY);
    // Three offset lines draw the hand about two pixels thick.
    graphics.drawLine(1 + startX, startY, 1 + endX, endY);
    graphics.drawLine(startX, 1 + startY, endX, 1 + endY);

    // Once the banner has scrolled a full line above the top, the effect switches itself off.
    if (active && scrollY < -lineHeight) {
      active = false;
      jittering = false;
    }
  }

  public static final void render(final Graphics graphics) {
	  
    // Once the timed run has started, the hand turns with the run time.
    
    if ( GameState.runStarted ) {
      drawClock( graphics, true );
      return;
    }

    if ( Game.getPlayerY() > GameState.screenHeight - Game.footHeight ) {
      drawClock( graphics, false );
      return;
    }

    Board.drawSprite(spriteId, clockX, clockY, 0);
    graphics.setColor(0xFF0000);
    // Idle hand points straight up, handLength pixels from the pivot.
    graphics.drawLine(pivotX + clockX, pivotY + clockY, pivotX + clockX, pivotY + clockY - handLength);
    graphics.drawLine(pivotX + 1 + clockX, pivotY + clockY, pivotX + 1 + clockX, pivotY + clockY - handLength);
  }
}
