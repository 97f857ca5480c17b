/*
 * Holds the game's shared static state and drives each frame of play and the menus around it.
 * startGame resets that state and loads the layout and effect tables for the current mode.
 * updateGame then reads the keys, lets runGame turn latched input into jumps and movement,
 * advances lanes, enemies, effects and coins, and ends the run once the player sinks below the
 * bottom limit. paint draws the game area shifted right by the side margin, then draws the four
 * corner buttons over the full canvas. After a pause, resumeTimers must be called so that the
 * millisecond timers leave out the paused time.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameState {
  public static int exemptTempo = -1;
  public static int tempo;
  public static int sGameState = 1;
  public static int sGameStep = 0;
  public static Random random;
  public static long runTime;
  private static int sRandomSeed = 0;
  public static int gameMode = 0;
  public static boolean jumpArmed = true;
  public static boolean sKeyHeld;
  public static boolean sideJump;
  /**
   * Value of frameTicks when the timed run began; Lanes.advance and Game.advanceDistance measure
   * progress from it.
   */
  private static long sStartFrame;
  public static boolean runStarted;
  public static int frameTicks;
  /**
   * True from startGame until the player presses any of the five game keys; while true, command 17
   * is disabled and Game.update also runs in the intro branch.
   */
  private static boolean sIsIntroPhase;
  public static int playerFloor;
  public static boolean playerInTopQuarter;
  public static boolean levelEnding;
  public static boolean leftHeld;
  public static boolean rightHeld;
  /**
   * One-shot jump latch set by updateGame and consumed by runGame in the same frame.
   */
  private static boolean sJumpPressed;
  public static int bestCombo;
  public static int floorReached;
  public static boolean gamePaused;
  public static long pauseStartTime;
  public static int speedAdjust;
  /**
   * Index into Enemies.recentCombos shown by debug action 5; it starts at the last entry and steps
   * down, wrapping back to the last.
   */
  private static int sInfoIndex;
  /**
   * Wall-clock millisecond anchor of the run; runTime is measured from it, and resumeTimers moves
   * it forward by the paused time.
   */
  private static long sRunStartTime;
  private static boolean sPause;
  public static int sPlatformsShakeOffsetX;
  public static int sPlatformsShakeOffsetY;

  /**
   * Moving platform speed in 22.10 fixed point, recomputed from the game width in initGame and
   * never below 1024 (one pixel).
   */
  public static int movingPlatformSpeed = 1024;
  public static int sPlatformSpawnThreshold;
  public static int sPlatformSpawnTimer;
  public static long freezeStart;
  public static long lastTickMark;
  public static long shakeStart;
  public static boolean platformsFrozen;
  public static boolean shakeActive;
  public static long coinItemTime;
  /**
   * While true, coins are spawned at the player's position, move and are drawn each frame.
   */
  public static boolean coinItemTaken;
  public static long lowGravityStart;
  public static boolean lowGravity;
  public static PlatformSet g_PlatformSet;

  /**
   * Indexes into the corner-button image arrays, in the order top-left, top-right, bottom-left,
   * bottom-right.
   */
  public static int idx_TopLeft = 0;
  public static int idx_TopRight = 1;
  public static int idx_BottomLeft = 2;
  public static int idx_BottomRight = 3;

  /**
   * Image ids of the four corner buttons for mode 0; the Trip arrays below hold the same for the
   * other mode, and the Selected arrays the highlighted forms.
   */
  public static int[] idx_buttons = {64, 66, 65, 67};
  public static int[] idx_buttonsSelected = {68, 70, 69, 71};
  private static int[] idx_buttonsTrip = {56, 58, 57, 59};
  private static int[] idx_buttonsTripSelected = {60, 62, 61, 63};

  public static int screenHeight;
  public static int gameWidth;

  private static boolean sTitleInitialized = false;
  /**
   * Remaining splash time in ms, set to 5000 by enterMenu(7) and counted down by tickMenuTimer.
   */
  private static int sSplashTimer = 0;
  private static int sMenuTimer = 0;
  public static boolean skinSetB = false;

  /**
   * Integer percentage that truncates toward zero after multiplying; for example percentage(250,
   * 12) is 3000 / 100 = 30. Large inputs can exceed int range in the product.
   */
  public static int percentage(int integer, int percentage) {
    int value = integer * percentage;
    value /= 100;
    
    return value;
  }
  
  /**
   * Picks a new spawn threshold between 6 and 25 using Board.rand's range; startGame and initGame
   * both call it.
   */
  public static void pickSpawnThreshold() {
    sPlatformSpawnThreshold = Board.rand(6, 25);
  }
  
  /**
   * The upper bound of the random platform type is 2 in mode 0 and 3 in any other mode, so the
   * other mode can produce one extra kind.
   */
  public static int randomPlatform() {
    return Board.rand(0, 2 + (gameMode == 0 ? 0 : 1));
  }
  
  private GameState() {
  }

  public static final void paint(Graphics graphics) {
    // Shifts drawing right by the width of image 64, the side margin that initGame removes twice
    // from the canvas width to get gameWidth.
    graphics.translate(ResourceManager.getWidth(64), 0);

    graphics.setClip(0, 0, gameWidth, screenHeight);
    Lanes.paintScene(graphics);

    LaserSight.render(graphics);
    Game.render();
    // The layout frame comes first, then its inner rectangle is filled with black using the insets
    // and size that startGame loaded from table 89.
    Board.drawImage(Layout.imageId, Layout.originX, Layout.originY, 0);
    graphics.setColor(0);
    graphics.fillRect(Layout.originX + Layout.insetX, Layout.originY + Layout.insetY, Layout.width, Layout.innerHeight);

    Splash.draw(graphics);

    if (coinItemTaken) {
      Shaker.draw(graphics);
      for (int coin = 0; coin < 50; ++coin) {
        if (Coins.sEnabled[coin]) {
          int coinY = Coins.sPosY[coin] >> 10;
          int bounds = ResourceManager.getArea(95);
          // Each coin's phase in the wobble table depends on its remaining life, so coins sway out
          // of step with each other; the modulo keeps the index inside the table.
          int offset = (Board.getTicks() + Coins.sLife[coin]) % bounds;
          // Addition binds tighter than >>, so the table value is added to the 22.10 X position
          // before both are shifted down to pixels.
          int coinX = (ResourceManager.getIntArray(95)[offset]) + Coins.sPosX[coin] >> 10;
          Board.drawSprite(24, coinX, coinY, 2);
        }
      }
    }

    Enemies.drawBehind(graphics);

    if (Effects.sprites != null)
      for (int effectsLoop = 0; effectsLoop < Effects.sprites.size(); ++effectsLoop) {
        Sprite effectsSprite = Effects.sprites.elementAt(effectsLoop);
        Board.drawSprite(Effects.spriteId, effectsSprite.x, effectsSprite.y, effectsSprite.frame);
      }

    LaserSight.drawBanner(graphics);

    Lanes.paintHud(graphics);

    Enemies.draw(graphics);

    if (Board.isDebugAction(5)) {
      sIsIntroPhase = false;
      String name = Enemies.getName(Enemies.recentCombos[sInfoIndex]);
      String info = Enemies.getInfo(Enemies.recentCombos[sInfoIndex]);
      // Subtraction binds before >>, so this centers the text: with gameWidth 240 and a 100-pixel
      // name, (240 - 100) >> 1 = 70.
      int nameX = gameWidth - BitmapFont.textWidth(name) >> 1;
      int infoX = gameWidth - BitmapFont.textWidth(info) >> 1;
      int y = screenHeight - BitmapFont.getLineHeight() >> 1;
      BitmapFont.drawText(graphics, name, nameX, y - BitmapFont.getLineHeight());
      BitmapFont.drawText(graphics, info, infoX, y);
    }

    graphics.setColor(0xFFFFFF);
    graphics.setFont(Board.hudFont);

    // Soft key labels: a negative icon id means the label is drawn as text
    if (Board.leftSoftkey != -1) {
      byte iconId;
      // Byte 2 of a soft-key row is its icon id; bytes 0–1 hold the big-endian text id used when
      // there is no icon.
      if ((iconId = Board.softkeyData[Board.leftSoftkey][2]) < 0) {
        graphics.drawString(ResourceManager.getText(ResourceManager.readBigEndianShort(Board.softkeyData[Board.leftSoftkey], 0)), 3, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
      } else {
        Board.drawImage(iconId, 3, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    if (Board.rightSoftkey != -1) {
      byte iconId;
      if ((iconId = Board.softkeyData[Board.rightSoftkey][2]) < 0) {
        graphics.drawString(ResourceManager.getText(ResourceManager.readBigEndianShort(Board.softkeyData[Board.rightSoftkey], 0)), gameWidth - 3, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
      } else {
        Board.drawImage(iconId, gameWidth - 3, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }

    // Undoes the margin translation so the corner buttons are placed in full-canvas coordinates,
    // with the clip widened to the whole canvas and restored afterwards.
    graphics.translate(-ResourceManager.getWidth(64), 0);

    Board.saveClip();
    Board.getGraphics().setClip(0, 0, Board.width, Board.height);

    // A corner is highlighted only while its index equals Board.sSelect and Board.sLockButtons is
    // set; otherwise the normal image is drawn.
    int idx_highlighted[] = gameMode == 0 ? idx_buttonsSelected : idx_buttonsTripSelected;
    int idx_normal[] = gameMode == 0 ? idx_buttons : idx_buttonsTrip;

    int idx_topLeftImage = idx_normal[idx_TopLeft];
    if (Board.sSelect == idx_TopLeft && Board.sLockButtons)
      idx_topLeftImage = idx_highlighted[idx_TopLeft];

    Board.drawImage(idx_topLeftImage, 0, 0, 0);

    int idx_bottomLeftImage = idx_normal[idx_BottomLeft];
    if (Board.sSelect == idx_BottomLeft && Board.sLockButtons)
      idx_bottomLeftImage = idx_highlighted[idx_BottomLeft];

    // The bottom buttons sit just below the top buttons, using the height of the highlighted top
    // image so that both image states line up.
    int y = ResourceManager.getHeight(idx_highlighted[idx_TopLeft]);
    Board.drawImage(idx_bottomLeftImage, 0, y, 0);

    int idx_topRightImage = idx_normal[idx_TopRight];
    if (Board.sSelect == idx_TopRight && Board.sLockButtons)
      idx_topRightImage = idx_highlighted[idx_TopRight];

    // Right-hand buttons are right-aligned by subtracting the highlighted image width from the
    // canvas width.
    int x = Board.width - ResourceManager.getWidth(idx_highlighted[idx_TopRight]);
    Board.drawImage(idx_topRightImage, x, 0, 0);

    int idx_bottomRightImage = idx_normal[idx_BottomRight];
    if (Board.sSelect == idx_BottomRight && Board.sLockButtons)
      idx_bottomRightImage = idx_highlighted[idx_BottomRight];

    x = Board.width - ResourceManager.getWidth(idx_highlighted[idx_BottomRight]);
    y = ResourceManager.getHeight(idx_highlighted[idx_TopRight]);
    Board.drawImage(idx_bottomRightImage, x, y, 0);
    Board.restoreClip();

    // Debug action 2 draws a small label in the top-left corner on a black box sized to the text
    // plus 2 pixels.
    if (Board.isDebugAction(2)) {
      graphics.setFont(Board.smallFont);
      graphics.setColor(0);
      graphics.fillRect(0, 0, Board.measureText("Acme-Internal") + 2, Board.getFontHeight());
      graphics.setColor(-1);
      graphics.drawString("Acme-Internal", 1, 0, 0);
    }
  }

  public static void resumeTimers(long currentTime) {
    // Every timer that is compared against System.currentTimeMillis() is pushed forward by the
    // pause length, so the 7500 ms freeze, the 300 ms shake and the low gravity resume with the
    // time they had left. The delta is narrowed to int.
    int delta = (int) (currentTime - pauseStartTime);

    sRunStartTime += delta;

    if (platformsFrozen) {
      freezeStart += delta;
      lastTickMark += delta;
    }

    if (shakeActive)
      shakeStart += delta;

    if (coinItemTaken)
      coinItemTime += delta;

    if (lowGravity)
      lowGravityStart += delta;

    Lanes.shiftTimes(delta);
    if (Enemies.showUntil != 0) 
      Enemies.showUntil += delta;
  }

  /**
   * The style argument is ignored; every caller gets Board.defaultFont.
   */
  public static Font loadFont(int style) {
    return Board.defaultFont;
  }

  public static final void updateGame() {

    if (sIsIntroPhase) {

      Game.update();
      if (Board.isKeyDown(Keys.key[4]) || Board.isKeyDown(Keys.key[0]) || Board.isKeyDown(Keys.key[1]) || Board.isKeyDown(Keys.key[3]) || Board.isKeyDown(Keys.key[2]))
        sIsIntroPhase = false;
    }

    // Key 4 requests a straight jump; keys 2 and 3 below request a side jump, and only the first
    // request in a frame is latched.
    if (Board.isKeyDown(Keys.key[4])) {
      // sJumpPressed latches one press. runGame clears it after handling, so holding a key
      // triggers the action only once.
      if (!sJumpPressed && jumpArmed) {
        sideJump = false;
        sJumpPressed = true;
      }
    }

    // Keys 2 and 0 steer left and keys 3 and 1 steer right. A key counts only while its opposite
    // (2 against 3, 0 against 1) is not also down. The held flag is cleared only when neither key
    // of its side is down.
    if (Board.isKeyDown(Keys.key[2]) && !Board.isKeyDown(Keys.key[3])) {
      if (!leftHeld && jumpArmed) {
        leftHeld = true;
      }
      if (!sJumpPressed && jumpArmed) {
        sideJump = true;
        sJumpPressed = true;
      }
    }
    else if (!Board.isKeyDown(Keys.key[0]))
      leftHeld = false;

    if (Board.isKeyDown(Keys.key[0]) && !Board.isKeyDown(Keys.key[1])) {
      if (!leftHeld) {
        leftHeld = true;
      }
    }
    else if (!Board.isKeyDown(Keys.key[2]))
      leftHeld = false;


    if (Board.isKeyDown(Keys.key[3]) && !Board.isKeyDown(Keys.key[2])) {
      if (!rightHeld && jumpArmed) {
        rightHeld = true;
      }
      if (!sJumpPressed && jumpArmed) {
        sideJump = true;
        sJumpPressed = true;
      }
    }
    else if (!Board.isKeyDown(Keys.key[1]))
      rightHeld = false;

    if (Board.isKeyDown(Keys.key[1]) && !Board.isKeyDown(Keys.key[0])) {
      if (!rightHeld) {
        rightHeld = true;
      }
    }
    else if (!Board.isKeyDown(Keys.key[3]))
      rightHeld = false;


    // A fresh press of a left or right key clears that side's held flag for this frame. The
    // held-key checks above set it again on the next update.
    if (Board.isKeyPressed(Keys.key[0]) || Board.isKeyPressed(Keys.key[2]))
      leftHeld = false;

    if (Board.isKeyPressed(Keys.key[4]) || Board.isKeyPressed(Keys.key[2]) || Board.isKeyPressed(Keys.key[3])) 
      jumpArmed = true;

    if (Board.isKeyPressed(Keys.key[1]) || Board.isKeyPressed(Keys.key[3]))
      rightHeld = false;

    // Debug action 4 lets the star and pound keys lower or raise speedAdjust by one on every frame
    // they are held.
    if (Board.isDebugAction(4)) {
      if (Board.isKeyDown(Board.STAR)) 
        speedAdjust--;

      if (Board.isKeyDown(Board.POUND)) 
        speedAdjust++;
    }

    if (Board.isDebugAction(5) && Board.isKeyDown(Board.POUND)) {
      if (sInfoIndex > 0)
        --sInfoIndex;
      else
        sInfoIndex = Enemies.recentCombos.length - 1;

      // Board.pollKeys is called after all key checks for this frame, so the isKeyPressed tests
      // above still see the presses from this update.
      Board.refreshSelection();
    }

    Board.pollKeys();

    if (!gamePaused) {

      // While skinSetB is set, each unpaused frame switches to menu 24.
      if (skinSetB)
        Navigator.enterMenu(24, false);

      // runGame runs first so that the latched jump and held directions feed the physics before
      // the run timer and lanes advance.
      runGame();

      // The timed run starts the first frame the player rises above the top quarter of the game
      // area. From then on, sStartFrame and sRunStartTime are the run's reference points.
      if (Game.getPlayerY() < screenHeight / 4 && !runStarted) {
        sStartFrame = frameTicks;
        sRunStartTime = System.currentTimeMillis();
        runTime = 0;
        runStarted = true;
      }

      if (runStarted) {
        // For a negative frame delta, runTime grows by a fixed FRAME_MS per frame and
        // sRunStartTime is re-anchored to now minus runTime, keeping the two consistent. Otherwise
        // runTime is simply the wall-clock time since sRunStartTime.
        if (Board.sFrameDiff < 0) {
          if (Board.sFrameDiff > Board.FRAME_MS)
            runTime += Board.sFrameDiff;
          else {
            if (System.currentTimeMillis() - sRunStartTime - runTime >= 0) {
              sRunStartTime = System.currentTimeMillis() - runTime;
              runTime += Board.FRAME_MS;
            } else
              runTime = System.currentTimeMillis() - sRunStartTime;
          }
        } else
          runTime = System.currentTimeMillis() - sRunStartTime;

      }

      if (Game.getPlayerY() < screenHeight / 4)
        playerInTopQuarter = true;
      else
        playerInTopQuarter = false;

      // The floor below the player is taken before Game.update moves the player, and it is later
      // passed to Lanes.setLevel.
      playerFloor = Lanes.findFloorBelow(Game.getPlayerY());

      Game.update();
      // Lanes and the distance only advance once the run has started, so the stage does not scroll
      // before the player first climbs into the top quarter.
      if (runStarted) {
        Lanes.advance(sStartFrame, playerInTopQuarter);
        Game.advanceDistance(sStartFrame, playerInTopQuarter);
      }
      Game.rideMovingPlatform();
      Lanes.updateObjects();
      Game.standOnFloor();

      Lanes.handleCollision();

      // Lane timeouts are processed only while the player is still above the bottom limit that
      // ends the run.
      if (Game.getPlayerY() < screenHeight - Game.footHeight)
        Lanes.processTimeouts();

      // The floor freeze lasts 7500 ms after freezeStart. It is then followed by a 300 ms adjust
      // phase measured from shakeStart.
      if (platformsFrozen) 
        if (System.currentTimeMillis() - 7500 > freezeStart) {
          platformsFrozen = false;
          shakeStart = System.currentTimeMillis();
          shakeActive = true;
        }

      // Once the 300 ms shake ends, shakeStart goes back to 0, which is also its value after
      // startGame.
      if (shakeActive)
        if (System.currentTimeMillis() - 300 > shakeStart) {
          shakeActive = false;
          shakeStart = 0;
        }

      // The type-2 item's low gravity ends after 7500 ms.
      if (lowGravity)
        if (System.currentTimeMillis() - 7500 > lowGravityStart) {
          lowGravity = false;
          Game.setFullPhysics();
        }
      Lanes.setLevel(playerFloor);

      Enemies.update();

      Effects.run();
      Splash.run();

      if (coinItemTaken) {
        Shaker.run();
        for (int coin = 0; coin < 50; ++coin) {
          if (Coins.sEnabled[coin]) {
            // Positions are 22.10 fixed point: each frame a coin rises by its own step and sinks
            // by the lane scroll speed shifted into the same format, and it is disabled after 100
            // frames of life.
            Coins.sPosY[coin] += -Coins.sStep[coin] + (Lanes.frameSpeed << 10);
            Coins.sLife[coin]--;
            if (Coins.sLife[coin] <= 0)
              Coins.sEnabled[coin] = false;
          }
        }

        // While the shaker is active, coins are pushed down by four times their step on top of the
        // normal motion, so their net movement is downward.
        if (Shaker.isActive())
          for (int coin = 0; coin < 50; ++coin) {
            if (Coins.sEnabled[coin]) {
              Coins.sPosY[coin] += (Coins.sStep[coin] << 2);
            }
          }
      }

      LaserSight.scroll();

      // Debug action 6 sets both modes' unlocked start level to the cap of 10.
      if (Board.isDebugAction(6)) {
        Lanes.unlockedStart[0] = 10;
        Lanes.unlockedStart[1] = 10;
      }

      // The run ends when the player falls below screenHeight minus the foot height, unless debug
      // action 4 is on. runStarted is cleared so a new run needs a fresh climb into the top
      // quarter.
      if (!Board.isDebugAction(4) && Game.getPlayerY() > screenHeight - Game.footHeight) {
        levelEnding = true;
        Game.forceEnd(7);
        runStarted = false;

        // Every 100 floors reached unlock one start level for this mode. The value is only
        // raised, never lowered, and is capped at 10.
        if ((floorReached / 100) > Lanes.unlockedStart[gameMode]) {
          Lanes.unlockedStart[gameMode] = (floorReached / 100);
          if (Lanes.unlockedStart[gameMode] > 10)
            Lanes.unlockedStart[gameMode] = 10;
        }

        // Mode 0 reports into highscore tables 0–2 and the other mode into 3–5. The order is
        // the score bar, the floor reached, then the best combo.
        if (gameMode == 0) {
          Navigator.prepareHighscores(0, Lanes.getScore(), null, 1, floorReached, null, 2, bestCombo, null);
        }
        else {
          Navigator.prepareHighscores(3, Lanes.getScore(), null, 4, floorReached, null, 5, bestCombo, null);
        }
      }

      // frameTicks counts only unpaused frames, so the run's frame-based progress ignores pauses.
      frameTicks++;
    }
  }

  public static void runGame() {
    // A latched jump starts a jump when Keys.jumpMode is nonzero or jumpArmed is set; either way
    // the latch is cleared, so each press is handled at most once.
    if (sJumpPressed) {
      if (Keys.jumpMode != 0 || jumpArmed) {
        Game.beginJump();
      }
      sJumpPressed = false;
    }

    Game.updateJump();
    if (leftHeld) {
      Game.pressDirection(1);
    }

    if (rightHeld) 
      Game.pressDirection(2);

    // With neither direction held, updateRelease takes the place of pressDirection before the
    // physics step.
    if (!leftHeld && !rightHeld)
      Game.updateRelease();

    Game.updatePhysics();

    // Spawn a coin at the player's position into the first free slot
    if (coinItemTaken && !Shaker.isActive()) {

      int playerX = Game.getPlayerX();
      int playerY = Game.getPlayerY();

      int freeSlot = -1;
      for (int slot = 0; slot < 50; ++slot) {
        if (!Coins.sEnabled[slot]) {
          freeSlot = slot;
          break;
        }          
      }

      if (freeSlot != -1) {
        if (System.currentTimeMillis() - Coins.sSpawnDelay > Coins.sLastSpawnTime) {
          Coins.sLife[freeSlot] = 100;
          Coins.sPosX[freeSlot] = playerX << 10;
          Coins.sPosY[freeSlot] = playerY << 10;
          // The rising step is random between 4 and 8 pixels per frame in 22.10 fixed point.
          Coins.sStep[freeSlot] = Board.rand(4 << 10, 8 << 10);
          Coins.sEnabled[freeSlot] = true;
          Coins.sLastSpawnTime = System.currentTimeMillis();
          Coins.sSpawnDelay = Board.rand(50, 300);
        }
      }
      return;
    }
  }

  public static final void initGame() {
    
    screenHeight = Board.height;
    // The game area is the canvas minus the image-64 margin on both sides; paint translates by one
    // margin to center it.
    gameWidth = Board.width - (ResourceManager.getWidth(64) << 1);
    
    Board.log("Canvas w = " + Board.width + " | h = " + Board.height);
    Board.log("Game w = " + gameWidth + " | h = " + screenHeight);
    
    g_PlatformSet = new PlatformSet();
    // Rounds gameWidth/240 down to whole pixels in 22.10 format: a width of 480 gives 491520 / 240
    // = 2048, then 2 pixels, then 2048 again. Widths under 240 round to 0 and are raised to 1024
    // on the next line.
    movingPlatformSpeed = ((gameWidth << 10) / 240) >> 10 << 10;
    movingPlatformSpeed = movingPlatformSpeed == 0 ? 1024 : movingPlatformSpeed;
    
    pickSpawnThreshold();
    // Shake offsets scale with the screen against a 240×320 base (480 wide gives 2) and are raised
    // to at least 1 pixel below that.
    sPlatformsShakeOffsetX = gameWidth / 240;
    sPlatformsShakeOffsetY = screenHeight / 320;
    
    sPlatformsShakeOffsetX = sPlatformsShakeOffsetX == 0 ? 1 : sPlatformsShakeOffsetX;
    sPlatformsShakeOffsetY = sPlatformsShakeOffsetY == 0 ? 1 : sPlatformsShakeOffsetY;
    
    Board.log("movingPlatformSpeed = " + movingPlatformSpeed);
    Board.log("sPlatformsShakeOffsetX = " + sPlatformsShakeOffsetX);
    Board.log("sPlatformsShakeOffsetY = " + sPlatformsShakeOffsetY);
    
    Splash.init();
    Shaker.init();
    // The coin pool is allocated once here with 50 slots, matching the fixed loop bounds in paint,
    // updateGame and runGame.
    Coins.sPosX = new int[50];
    Coins.sPosY = new int[50];
    Coins.sStep = new int[50];
    Coins.sLife = new int[50];
    Coins.sEnabled = new boolean[50];
    Coins.sLastSpawnTime = System.currentTimeMillis();
    Coins.sSpawnDelay = Board.rand(50, 300);
    
    Board.finishInit();
  }

  public static void setGameMode(int mode) {
    gameMode = mode;
    // Changing mode resets Lanes.startPos to 0.
    Lanes.startPos = 0;
  }

  public static final void startGame(boolean nextlevel) {

    Navigator.showMessage(131);

    if (random == null)
      random = new Random();

    BitmapFont.loadFontTables();

    Effects.sprites = new Vector<Sprite>(); 
    // Effect animation settings come from table 82, row gameMode: column 0 is the first frame, 1
    // the frame count, 2 the sprite id and 3 the frame delay.
    Effects.firstFrame = ResourceManager.getValueAt(82, gameMode, 0);
    Effects.frameDelay = ResourceManager.getValueAt(82, gameMode, 3);
    Effects.frameCount = ResourceManager.getValueAt(82, gameMode, 1);
    Effects.spriteId = ResourceManager.getValueAt(82, gameMode, 2);

    Splash.reset();

    LaserSight.loadLayout();

    // The seed comes from the clock masked to a non-negative int, and 0 is replaced by 1, so
    // SaveSlot.seed is never 0; initialSeed keeps the starting value.
    sRandomSeed = ((int) (System.currentTimeMillis() & 0x7fffffff));

    SaveSlot.seed = sRandomSeed;
    if (sRandomSeed == 0)
      SaveSlot.seed = 1;
    SaveSlot.initialSeed = SaveSlot.seed;

    if (gameMode == 0)
      Layout.imageId = 42;
    else
      Layout.imageId = 51;
    // Frame geometry comes from table 89, row gameMode, columns 0–5; the same value sets both the
    // inner and outer height.
    Layout.originX = ResourceManager.getValueAt(89, gameMode, 0);
    Layout.originY = ResourceManager.getValueAt(89, gameMode, 1);
    Layout.insetX = ResourceManager.getValueAt(89, gameMode, 2);
    Layout.insetY = ResourceManager.getValueAt(89, gameMode, 3);
    Layout.width = ResourceManager.getValueAt(89, gameMode, 4);
    Layout.innerHeight = Layout.outerHeight = ResourceManager.getValueAt(89, gameMode, 5);

    Lanes.setup();
    Game.init();
    coinItemTaken = false;
    platformsFrozen = false;
    Board.resetInput(-1, 9);
    sPause = false;
    runTime = 0;
    // Debug combo browsing starts at the last recent combo, matching the wrap-around in
    // updateGame.
    sInfoIndex = Enemies.recentCombos.length - 1;
    speedAdjust = 0;
    jumpArmed = true;
    gamePaused = false;
    floorReached = 0;
    bestCombo = 0;
    levelEnding = false;
    sIsIntroPhase = true;
    leftHeld = false;
    rightHeld = false;
    sJumpPressed = false;
    playerInTopQuarter = false;
    runStarted = false;
    lowGravity = false;
    frameTicks = 0;

    pickSpawnThreshold();
    sPlatformSpawnTimer = 0;
    freezeStart = 0;
    lastTickMark = 0;
    platformsFrozen = false;
    shakeStart = 0;
    shakeActive = false;
    // Clearing sSelect to -1 and unlocking the buttons makes paint draw every corner button in its
    // normal state.
    Board.sSelect = -1;
    Board.sLockButtons = false;

    LaserSight.deactivate();

    Lanes.reset();

    Enemies.clear();
    Game.resetRound();

    if (Effects.sprites != null) {
      Effects.sprites.removeAllElements();
    }
    // Effects.run is called once on the emptied list, after the sprite vector has been cleared.
    Effects.run();

    // playerFloor is set from the freshly reset player position before the first frame, then the
    // view is refreshed.
    playerFloor = Lanes.findFloorBelow(Game.getPlayerY());
    Navigator.refreshView();

  }

  public static final void onFocusChanged(boolean hasFocus) {
    // On regaining focus, the held directions are cleared and the jump is re-armed, so keys
    // released while unfocused do not stay active.
    if (hasFocus) {
      leftHeld = false;
      rightHeld = false;
      jumpArmed = true;
      Board.resetInput(-1, 9);
    }
  }
   
  public static final void overrideCommand(int cmd) {
    switch (cmd) {

      // Commands 8 and 9 both release the variable texts and run action 37; command 10 instead
      // enters menu 7.
      case 8:
        releaseVarTexts();
        Navigator.runAction(37);        
        break;

      case 9:
        releaseVarTexts();
        Navigator.runAction(37);
        return;

      case 10:
        releaseVarTexts();
        Navigator.enterMenu(7, false);
        return;

      default:
        break;
    }
  }

  public static final boolean isEnabled(int c) {
    // Commands 6–8 are always disabled, 10 is always enabled, 11–16 follow licensing features 0–5,
    // 17 is enabled only after the intro phase ends, and anything else is enabled.
    switch (c) {
      case 6:
        return false;

      case 7:
        return false;

      case 8:
        return false;

      case 10:
        return true;

      case 11:
        return Licensing.hasFeature(0);

      case 12:
        return Licensing.hasFeature(1);

      case 13:
        return Licensing.hasFeature(2);

      case 14:
        return Licensing.hasFeature(3);

      case 15:
        return Licensing.hasFeature(4);

      case 16:
        return Licensing.hasFeature(5);

      case 17:
        if (!sIsIntroPhase) {
          return true;
        }
        return false;

      default:
        return true;
    }
  }

  private static final void initTitleKeys() {

    int titleText = 143;

    // Without a licensing session the title uses text 144 and the soft keys are left alone; with
    // one it uses text 143 and sets menu 24's soft keys.
    if (Licensing.getSession() == null) {
      titleText = 144;
    } else
      Navigator.setMenuSoftKeys(24, 24, 25);

    ResourceManager.setVarText(21, 
            Navigator.getAppInfo(0), ResourceManager.getText(titleText));

  }

  public static final void enterMenu(int tag) {

    Navigator.setIcon(-1, true);

    // The HUD is drawn on every menu except the splash, tag 7.
    Navigator.setDrawHud(tag != 7);

    switch (tag) {

      case 6:
        ResourceManager.setVarText(2, new String[]{Navigator.getAppInfo(
                    0), Navigator.getAppInfo(1),
                    Navigator.getAppInfo(0),
                    Navigator.getAppInfo(0)
                });
        return;

      case 7:
        Navigator.stopSound();
        // The splash lasts 5000 ms of tickMenuTimer() ticks, which is about 91 calls at 55 ms each.
        sSplashTimer = 5000;
        if (Licensing.isOnline()) {
          // When licensing reports online, byte 3 of menu 7 is set to 0x1f.
          Navigator.setMenuByte(7, 3, (byte) 0x1f);
        }
        Navigator.clearIcon(-1);
        return;

      case 15:
        return;

      // Setting the timer to Integer.MAX_VALUE means this menu never times out in tickMenuTimer(),
      // since each call only subtracts 55. Execution then falls through to the shared title-text
      // setup.
      case 24:
        sMenuTimer = Integer.MAX_VALUE;
        // falls through
      case 25:
        initTitleKeys();
        break;

      default:
        break;
    }

  }

  private static final void releaseVarTexts() {
    ResourceManager.releaseResources(ResourceManager.VAR_TEXTS_B);
    ResourceManager.releaseResources(ResourceManager.VAR_TEXTS_A);
  }

  public static final void initRegistration() {
    Licensing.setProductCode("YOUR_APP_ID");
    Licensing.load();
    // A missing or empty stored user name is replaced by text 135 before it is written into text
    // 19.
    if (Licensing.userName == null || Licensing.userName.length() == 0) {
      Licensing.userName = new String(ResourceManager.getText(135));
    }
    ResourceManager.setText(19, Licensing.userName);
    sTitleInitialized = true;
    String[] texts = new String[3];
    // Registered users get texts 119 and 121 plus the user name (copied into text 12) as variable
    // text 13; others get 120, 121 and an empty third entry.
    if (Licensing.isRegistered()) {
      ResourceManager.setText(12, ResourceManager.getText(19));
      texts[0] = ResourceManager.getText(119);
      texts[1] = ResourceManager.getText(121);
      texts[2] = ResourceManager.getText(12);
      ResourceManager.setVarText(13, texts);
      return;
    }
    texts[0] = ResourceManager.getText(120);
    texts[1] = ResourceManager.getText(121);
    texts[2] = "";
    ResourceManager.setVarText(13, texts);
  }

  public static final void drawTextBox(Graphics graphics, Font font, int width, String text, int x, int y, int anchor) {
    // The anchor argument is not passed on: the text is always drawn with 17, which is
    // Graphics.TOP | Graphics.HCENTER.
    Navigator.drawOutlinedText(graphics, font, width, text, x, y, 17);
  }

  /**
   * Each call counts one 55 ms tick against the current menu's timer. It returns true once that
   * timer goes negative, and for menu 7 it also runs action 37 (quit).
   */
  public static final boolean tickMenuTimer() {

    // Only menus 7 and 24 have timers. For the splash, 5000 - 90 × 55 = 50 is still positive, and
    // the 91st call reaches -5 and quits.
    switch (Navigator.getCurrentMenu()) {
      case 7:
        sSplashTimer -= 55;

        if (sSplashTimer < 0) {
          Navigator.runAction(37);
          return true;
        }
        break;

      case 24:
        sMenuTimer -= 55;

        if (sMenuTimer < 0) {
          return true;
        }
        break;

      default:
        break;
    }
    return false;

  }

  public static final void paintMenu(Graphics g, int tag, int part, int x, int y) {
    switch (tag) {

      // The splash fills the canvas white and centers image 1 using the game-area size, not the
      // full canvas.
      case 7:
        g.setColor(0xffffff);
        g.fillRect(0, 0, Board.width, Board.height);
        Board.drawImage(1, (gameWidth - ResourceManager.getWidth(1)) >> 1, (screenHeight - ResourceManager.getHeight(
                    1)) >> 1, 0);
        return;

      default:
        centerLogo();
        switch (tag) {
          case 34:
          case 31:
            Navigator.iconY = 0 + Navigator.bottomY - Board.lineGap - 4 - ResourceManager.getHeight(32);
            // Addition binds before the shift, so this is (165 + width - iconWidth) / 2; with a
            // 240-wide canvas and a 40-wide icon that is (165 + 200) >> 1 = 182.
            Navigator.iconX = (165 + (Board.width - ResourceManager.getWidth(32)) >> 1);
            Board.drawImage(32, Navigator.iconX, Navigator.iconY, 0);
            return;

          case 0:
            drawHud();
            return;

          default:
            // Every other menu gets the HUD, except tags 16 and 17, which show only the centered
            // logo.
            if (tag != 16 && tag != 17) {
              drawHud();
            }
            return;
        }
    }
  }

  public static final void centerLogo() {
    Board.drawImage(25, Board.width >> 1, Board.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
  }

  private static final void drawHud() {

    // Menu 0 uses image 28 and also draws image 26 at the origin; every other menu uses image 27
    // alone.
    int fillIdx = Navigator.getCurrentMenu() == 0 ? 28 : 27;

    // The HUD bobs vertically: the tick count modulo the length of table 95 picks a 22.10 offset
    // that is added to Navigator.textY before shifting back to pixels.
    int bounds = ResourceManager.getArea(95);
    int offset = Board.getTicks() % bounds;
    int imageY = ResourceManager.getIntArray(95)[offset];

    imageY += (Navigator.textY << 10);

    Board.drawImage(fillIdx, Board.width - ResourceManager.getWidth(27), 0 + (imageY >> 10), Graphics.BOTTOM | Graphics.LEFT);
    if (Navigator.getCurrentMenu() == 0) {
      Board.drawImage(26, 0, 0, 0);
    }
  }

  // Percentage computed in 22.10 fixed point
  public static int percentageFixed(int value, int percent) {
    // The percent is turned into a 22.10 fraction by dividing by 102400, which is 100 in that
    // format; the result is then multiplied by the shifted value and shifted back to an integer.
    return Board.fixedMul(value << 10, Board.fixedDiv(percent << 10, 102400)) >> 10;
  }

  public static final int identity(int value) {    
    // Both branches return the value unchanged, so the result is the same in every menu.
    if (Navigator.getCurrentMenu() == 7) {
      return value;
    }
    return value;
  }

  public static String getStoreName() {    
    return Licensing.getStoreId();    
  }

  public static void runOverride(Graphics graphics) { }
  
  public static final void drawSoftkeyText(Graphics g, int x, int y, String text, int anchor) {    
    if (Navigator.getCurrentMenu() == 7) {
      // -16777216 is 0xFF000000; Graphics.setColor ignores the top byte, so splash soft-key text
      // is black while every other menu uses white.
      g.setColor(-16777216);
      g.drawString(text, x, y, anchor);
      return;
    }
    g.setColor(0xffffff);
    g.drawString(text, x, y, anchor);
  }
}
