package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LaserSight {
  private static int spriteId;

  private static int tailLength;
  private static int baseX;
  private static int baseY;
  private static int offsetX;
  private static int offsetY;

  private static boolean active;
  private static boolean jittering;
  private static int startX;
  private static int startY;
  private static int endX;
  private static int endY;
  private static int scrollY;
  private static int lowerBound;

  public static final void loadLayout() {
    spriteId = (GameState.gameMode == 0) ? 0x22 : 0x31;

    tailLength = ResourceManager.getValueAt(0x5e, GameState.gameMode, 0);
    baseX = ResourceManager.getValueAt(0x5e, GameState.gameMode, 1);
    baseY = ResourceManager.getValueAt(0x5e, GameState.gameMode, 2);
    offsetX = ResourceManager.getValueAt(0x5e, GameState.gameMode, 3);
    offsetY = ResourceManager.getValueAt(0x5e, GameState.gameMode, 4);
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
    lowerBound = BitmapFont.getLineHeight();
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

  private static void drawBeam(final Graphics graphics, final boolean headTracked) {
    // Jitter is -1, 0 or 1, applied to both axes of sprite and beam alike.
    int jitter = jittering ? Math.abs(GameState.random.nextInt() % 3) - 1 : 0;

    Board.drawSprite(spriteId, offsetX + jitter, offsetY + jitter, 0);

    // While paused or untracked, the endpoints from the last tracked frame are redrawn unchanged.
    if (!GameState.gamePaused && headTracked) {
      int dx, dy;
      int pulseLength = ResourceManager.getArea(0x60);
      int tick = (int)(GameState.pauseDuration / 100L);

      // Index wraps modulo pulseLength, so the table is read cyclically as pauseDuration grows,
      // advancing one entry per 100 ms.
      dx = ResourceManager.getIntArray(0x60)[tick % pulseLength];
      // Reading a quarter period ahead gives dy as the partner of dx, so the pair traces a
      // rotating direction when the table holds one wave period.
      dy = ResourceManager.getIntArray(0x60)[(tick + pulseLength / 4) % pulseLength];

      // table values are fixed-point with 10 fractional bits
      int repH = tailLength * dx;
      // Negated because screen y grows downward, so a positive table value points the beam up.
      int repV = -tailLength * dy;
      startX = baseX + offsetX + jitter;
      startY = baseY + offsetY + jitter;
      // The shift drops the 10 fractional bits; e.g. tailLength 40 times 512 gives 20480, shifted
      // to 20 pixels.
      endX = baseX + offsetX + jitter + (repH >> 10);
      endY = baseY + offsetY + jitter + (repV >> 10);
    }

    graphics.setColor(0xFF0000);
    graphics.drawLine(startX, startY, endX, endY);
    // Three offset lines draw the beam about two pixels thick.
    graphics.drawLine(1 + startX, startY, 1 + endX, endY);
    graphics.drawLine(startX, 1 + startY, endX, 1 + endY);

    // Once the banner has scrolled a full line above the top, the effect switches itself off.
    if (active && scrollY < -lowerBound) {
      active = false;
      jittering = false;
    }
  }

  public static final void render(final Graphics graphics) {
	  
    // If the game is in "GameOver" state...
    
    if ( GameState.gameOverStarted ) {
      drawBeam( graphics, true );
      return;
    }

    if ( Game.getPlayerY() > GameState.screenHeight - Game.footHeight ) {
      drawBeam( graphics, false );
      return;
    }

    Board.drawSprite(spriteId, offsetX, offsetY, 0);
    graphics.setColor(0xFF0000);
    // Idle beam points straight up, tailLength pixels from the base.
    graphics.drawLine(baseX + offsetX, baseY + offsetY, baseX + offsetX, baseY + offsetY - tailLength);
    graphics.drawLine(baseX + 1 + offsetX, baseY + offsetY, baseX + 1 + offsetX, baseY + offsetY - tailLength);
  }
}
