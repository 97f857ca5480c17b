/*
 * Runs the player's horizontal movement, jumps and landings on the lane platforms, all through
 * static fields shared by every method. init must run before resetRound and the per-tick calls,
 * since it reads the tuning values, sprites and poses they use. pressDirection builds charge and
 * moves the player, updateRelease bleeds it off, and beginJump turns charge into an upward
 * velocity. updateJump spends that velocity while a jump state is active, then hands over to state
 * 7, where updatePhysics accelerates the fall and lands the player on the platform of
 * GameState.playerFloor. update advances the current pose and render draws it.
 */
package unnamed;

/**
 * Player state machine, all static. States 4, 5 and 6 are jump animations, 7 is the airborne or
 * ended state handled by updatePhysics, 0 to 3 are grounded poses. Direction 1 faces left and
 * direction 2 faces right.
 */
public final class Game
{
  /**
   * Set by beginJump and cleared by the landing that follows it.
   */
  private static boolean jumpPending;
  private static int landedJumps;
  /**
   * Selects which group of four columns of table 81, row 0, supplies the sprite, glide sprite,
   * inset and width.
   */
  public static int mode;
  private static int direction;
  private static int state;
  private static int playerX;
  private static int insetX;
  public static int playerY;
  private static int playerWidth;
  public static int footHeight;
  /**
   * Charge added per press while grounded; also subtracted first when a wall bounce decays the
   * charge.
   */
  private static int idleCharge;
  private static int boostRate;
  /**
   * Horizontal pixels moved per call, and the source of jump strength in beginJump.
   */
  private static int charge;
  private static int maxX;
  private static int minX;
  private static int chargeMax;
  private static int fastStep;
  private static int decayPercent;
  private static int slowStep;
  private static int stepThreshold;
  /**
   * Upward velocity removed each updateJump tick; liftRate is the downward speed gained each
   * updatePhysics tick.
   */
  private static int dragRate;
  private static int dragFull;
  private static int dragHalf;
  private static int liftRate;
  private static int liftFull;
  private static int liftHalf;
  /**
   * Pixels per tick; moves the player up in states 4 to 6 and down in state 7.
   */
  public static int velocity;
  private static int launchVelocity;
  private static int minJumpVelocity;
  /**
   * Charge is cut to this value when the direction reverses.
   */
  private static int chargeCap;
  private static int glideCharge;
  private static int boostCharge;
  private static int edgeMargin;
  private static Animation idlePose;
  private static Animation leftRunPose;
  private static Animation rightRunPose;
  private static Animation leftEdgePose;
  private static Animation rightEdgePose;
  private static Animation dangerPose;
  private static Animation hopPose;
  private static Animation leftSlidePose;
  private static Animation rightSlidePose;
  private static Animation glidePose;
  private static boolean hopping;
  private static boolean boosting;
  private static int spriteId;
  private static int altSpriteId;
  /**
   * Jump velocity is charge times this value divided by 10.
   */
  private static int chargeScale;
  private static boolean fullJump;

  /**
   * Takes effect on the next jump or fall tick; setFullPhysics restores the full rates.
   */
  public static final void setHalfPhysics()
  {
    dragRate = dragHalf;
    liftRate = liftHalf;
  }

  public static final void setFullPhysics()
  {
    dragRate = dragFull;
    liftRate = liftFull;
  }

  static
  {
    fullJump = false;
  }

  /**
   * Mode 0 reads columns 0 to 3 of table 81, mode 1 columns 4 to 7 and any other mode columns 8 to
   * 11; movement tuning comes from table 79 and jump thresholds from table 88, each at the row for
   * GameState.gameMode.
   */
  public static final void init()
  {
    int sprite;
    switch (Game.mode)
    {
      case 0:
        sprite = ResourceManager.getValueAt(81, 0, 0);
        break;

      case 1:
        sprite = ResourceManager.getValueAt(81, 0, 4);
        break;

      default:
        sprite = ResourceManager.getValueAt(81, 0, 8);
        break;
    }
    spriteId = sprite;
    int altSprite;
    switch (Game.mode)
    {
      case 0:
        altSprite = ResourceManager.getValueAt(81, 0, 1);
        break;

      case 1:
        altSprite = ResourceManager.getValueAt(81, 0, 5);
        break;

      default:
        altSprite = ResourceManager.getValueAt(81, 0, 9);
        break;
    }
    altSpriteId = altSprite;
    // Offset from playerX to the collision box; every wall and platform test adds it to playerX.
    insetX = getInsetX();
    chargeMax = ResourceManager.getValueAt(79, GameState.gameMode, 3);
    // The walls sit one edge width in from each side of the game area.
    minX = Lanes.getEdgeWidth();
    maxX = GameState.gameWidth - Lanes.getEdgeWidth();
    playerWidth = getPlayerWidth();
    footHeight = Board.getSpriteHeight(spriteId);
    idleCharge = ResourceManager.getValueAt(79, GameState.gameMode, 0);
    fastStep = ResourceManager.getValueAt(79, GameState.gameMode, 4);
    slowStep = ResourceManager.getValueAt(79, GameState.gameMode, 5);
    stepThreshold = ResourceManager.getValueAt(79, GameState.gameMode, 6);
    dragFull = ResourceManager.getValueAt(79, GameState.gameMode, 7);
    liftFull = ResourceManager.getValueAt(79, GameState.gameMode, 8);
    // Half of the full drag rate, rounded down: 7 gives 3.
    dragHalf = dragFull >> 1;
    liftHalf = dragFull >> 1;
    setFullPhysics();
    minJumpVelocity = ResourceManager.getValueAt(79, GameState.gameMode, 9);
    chargeCap = ResourceManager.getValueAt(79, GameState.gameMode, 10);
    boostRate = ResourceManager.getValueAt(79, GameState.gameMode, 1);
    glideCharge = ResourceManager.getValueAt(88, GameState.gameMode, 6);
    boostCharge = ResourceManager.getValueAt(88, GameState.gameMode, 5);
    edgeMargin = ResourceManager.getValueAt(88, GameState.gameMode, 7);
    decayPercent = ResourceManager.getValueAt(79, GameState.gameMode, 11);
    chargeScale = ResourceManager.getValueAt(79, GameState.gameMode, 12);
    // Each pose takes a pair of values from table 85 and one from table 84; the left and right run
    // poses share the same table 84 entry. Poses are rebuilt on every init.
    idlePose = new Animation(spriteId, ResourceManager.getValue(85, 0), ResourceManager.getValue(85, 1), ResourceManager.getValue(84, 3));
    rightRunPose = new Animation(spriteId, ResourceManager.getValue(85, 4), ResourceManager.getValue(85, 5), ResourceManager.getValue(84, 1));
    leftRunPose = new Animation(spriteId, ResourceManager.getValue(85, 2), ResourceManager.getValue(85, 3), ResourceManager.getValue(84, 1));
    leftEdgePose = new Animation(spriteId, ResourceManager.getValue(85, 6), ResourceManager.getValue(85, 7), ResourceManager.getValue(84, 0));
    rightEdgePose = new Animation(spriteId, ResourceManager.getValue(85, 8), ResourceManager.getValue(85, 9), ResourceManager.getValue(84, 0));
    dangerPose = new Animation(spriteId, ResourceManager.getValue(85, 10), ResourceManager.getValue(85, 11), ResourceManager.getValue(84, 4));
    hopPose = new Animation(spriteId, ResourceManager.getValue(85, 12), ResourceManager.getValue(85, 13), ResourceManager.getValue(84, 5));
    leftSlidePose = new Animation(spriteId, ResourceManager.getValue(85, 14), ResourceManager.getValue(85, 15), ResourceManager.getValue(84, 6));
    rightSlidePose = new Animation(spriteId, ResourceManager.getValue(85, 16), ResourceManager.getValue(85, 17), ResourceManager.getValue(84, 6));
    glidePose = new Animation(altSpriteId, ResourceManager.getValue(85, 18), ResourceManager.getValue(85, 19), ResourceManager.getValue(84, 7));
  }

  public static final int getPlayerWidth()
  {
    switch (Game.mode)
    {
      case 0:
        return ResourceManager.getValueAt(81, 0, 3);

      case 1:
        return ResourceManager.getValueAt(81, 0, 7);
    }
    return ResourceManager.getValueAt(81, 0, 11);
  }

  public static final int getSpriteHeight()
  {
    return Board.getSpriteHeight(spriteId);
  }

  public static final int getInsetX()
  {
    switch (Game.mode)
    {
      case 0:
        return ResourceManager.getValueAt(81, 0, 2);

      case 1:
        return ResourceManager.getValueAt(81, 0, 6);
    }
    return ResourceManager.getValueAt(81, 0, 10);
  }

  public static final void resetRound()
  {
    fullJump = false;
    charge = 0;
    velocity = 0;
    state = 0;
    boosting = false;
    hopping = false;
    // The shift binds after the subtraction, so this centres the player: width 240 and player 24
    // give x 108.
    playerX = GameState.gameWidth - playerWidth >> 1;
    // Puts the feet on top of a sprite, chosen from table 83 for the game mode, that sits at the
    // bottom of the screen.
    playerY = GameState.screenHeight - footHeight - Board.getSpriteHeight(ResourceManager.getValueAt(83, GameState.gameMode, 0));
  }

  /**
   * reason does not affect the result; updatePhysics takes over from state 7.
   */
  public static final void forceEnd(int reason)
  {
    state = 7;
  }

  /**
   * Only an idle player is tested, against the platform found below playerY. The right test runs
   * first and returns, so it wins if both sides match. Example: a platform at x 50, width 40,
   * margin 4 triggers the right slip once playerX + insetX exceeds 86.
   */
  private static final void checkEdge()
  {
    if (state == 0)
    {
      // The platform under the player's feet decides whether they have slid past its edge.
      Obstacle obs = Lanes.getPlatform(Lanes.findFloorBelow(playerY));
      // edgeMargin lets the player overhang a platform edge by that many pixels before it counts as
      // falling off on the right side.
      if (playerX + insetX > (obs.getX() + obs.getWidth()) - edgeMargin)
      {
        direction = 2;
        state = 2;
        return;
      }
      // True when the right edge of the box, x + playerWidth, is left of the platform start plus
      // the margin.
      if (playerX + insetX < (obs.getX() - playerWidth) + edgeMargin)
      {
        direction = 1;
        state = 2;
      }
    }
  }

  public static final int getPlayerY()
  {
    return playerY;
  }

  public static final int getPlayerX()
  {
    return playerX;
  }

  /**
   * Also lowers the charge field itself before the caller assigns the result. Example: charge 20,
   * idleCharge 4, decay 50 percent: charge becomes 16 and 8 is returned. When the scaled value
   * rounds to 0 or below, charge minus 1 is returned instead, and a negative charge gives 0.
   */
  private static final int decayCharge()
  {
    int next;
    if ((charge -= idleCharge) * decayPercent / 100 > 0)
      next = charge * decayPercent / 100;
    else
      next = charge - 1;
    if (charge < 0)
      next = 0;
    return next;
  }

  /**
   * Moves the player by charge toward the given side. Hitting a wall reflects the overshoot back
   * inward, decays the charge and flips the direction, so the player bounces.
   */
  private static final int nextX(int side)
  {
    if (side == 1)
    {
      if (playerX - charge + insetX <= minX)
      {
        // Example: minX 10, insetX 2, playerX 12, charge 6 puts the box at 8, 2 past the wall; the
        // result 10 places it at 12, 2 inside.
        int overflow = minX - (playerX - charge + insetX);
        charge = decayCharge();
        direction = 2;
        return (minX + overflow) - insetX;
      } else
      {
        return playerX - charge;
      }
    }
    if (side == 2)
    {
      // On the right the wall limit for playerX is maxX minus playerWidth minus insetX, and the
      // overshoot is reflected the same way.
      if (playerX + charge >= (maxX - playerWidth) - insetX)
      {
        int overflow = playerX + charge - (maxX - playerWidth - insetX);
        charge = decayCharge();
        direction = 1;
        return (maxX - playerWidth - insetX) - overflow;
      } else
      {
        return playerX + charge;
      }
    } else
    {
      return playerX;
    }
  }

  private static final boolean overlapsPlatform(int platform)
  {
    // While the level ends no platform holds the player, so the grounded code switches to state 7.
    if (GameState.levelEnding)
      return false;
    Obstacle obs = Lanes.getPlatform(platform);
    // The right edge test uses >=, so a box touching the platform start still counts as over it.
    if (playerX + insetX + playerWidth >= obs.getX() && playerX + insetX < obs.getX() + obs.getWidth())
      return true;
    return false;
  }

  private static final int getStep()
  {
    if (charge > stepThreshold)
      return fastStep;
    else
      return slowStep;
  }

  /**
   * Slows by one step per call, clamped at 0, while still moving in the current direction. Both
   * getStep calls see the same charge, so they agree.
   */
  public static final void updateRelease()
  {
    if (charge - getStep() > 0)
      charge -= getStep();
    else
      charge = 0;
    playerX = nextX(direction);
    if (!isAnimating() && !isEnded())
    {
      // A grounded player who has moved off the floor platform starts falling; one who has stopped
      // on it returns to idle and is tested for an edge slip.
      if (!overlapsPlatform(GameState.playerFloor))
        state = 7;
      else if (charge == 0)
      {
        state = 0;
        checkEdge();
      }
    }
  }

  public static final void pressDirection(int newDirection)
  {
    // Reversing at high speed first cuts the charge to chargeCap, so a turn cannot keep full
    // speed.
    if (direction != newDirection && charge > chargeCap)
      charge = chargeCap;
    direction = newDirection;
    if (!isAnimating() && !isEnded())
    {
      state = 1;
      fullJump = false;
    }
    int rate;
    // Grounded presses add idleCharge; presses during a jump or fall add boostRate.
    if (!isAnimating() && !isEnded())
      rate = idleCharge;
    else
      rate = boostRate;
    // Charge saturates at chargeMax. While a combo runs it goes one higher, a value the charge +
    // rate path never reaches exactly.
    charge = charge + rate >= chargeMax ? (Score.comboActive ? chargeMax + 1 : chargeMax) : charge + rate;
    // Example: chargeMax 30, charge 28 and rate 4 give 32, which saturates to 30, or 31 during a
    // combo.
    playerX = nextX(direction);
    if (!isAnimating() && !isEnded() && !overlapsPlatform(GameState.playerFloor))
      state = 7;
  }

  public static final void advanceDistance(long elapsed, boolean moving)
  {
    // playerY grows by the scroll speed each call; once the feet plus the current velocity reach
    // the screen bottom the combo jump count resets, the level ends and the player enters state 7.
    if ((playerY += Lanes.computeSpeed(moving)) + footHeight + velocity >= GameState.screenHeight)
    {
      Score.comboJumps = 0;
      GameState.levelEnding = true;
      state = 7;
      return;
    }
    // Standing in the lower quarter of the screen switches to the danger pose.
    if (state == 0 && playerY > (3 * GameState.screenHeight) / 4)
      state = 3;
  }

  public static final void rideMovingPlatform()
  {
    // Only grounded players on a platform that is neither removed nor collected are carried.
    if (GameState.platformsFrozen)
      return;
    if (!isAnimating() && !isEnded())
    {
      Obstacle obs;
      if ((obs = Lanes.getPlatform(GameState.playerFloor)).isRemoved() || obs.isCollected())
        return;
      // platform speed carries 10 fractional bits
      int speedStep = obs.getRate() * GameState.movingPlatformSpeed;
      // An arithmetic shift rounds down, so rate 3 at speed 512 moves 1 pixel right but rate -3
      // moves 2 pixels left; the box is then clamped between the walls.
      if ((playerX += speedStep >> 10) + insetX <= minX)
        playerX = minX - insetX;
      if (playerX + insetX >= maxX - playerWidth)
        playerX = (maxX - insetX) - playerWidth;
    }
  }

  public static final void standOnFloor()
  {
    if (!isAnimating() && !isEnded())
    {
      Obstacle obs;
      if ((obs = Lanes.getPlatform(GameState.playerFloor)).isRemoved() || obs.isCollected())
        return;
      // The first grounded call on a platform starts its stand timer and records where the feet
      // rest; once the platform reports expiry the player falls.
      if (!obs.isActive())
      {
        obs.setActive(true);
        obs.setStandTime(System.currentTimeMillis());
        obs.setOffsetY(playerY + Board.getSpriteHeight(spriteId));
      }
      if (obs.isActive() && obs.isExpired())
      {
        state = 7;
      }
    }
  }

  public static final boolean isAnimating()
  {
    if (state != 6 && state != 4 && state != 5)
      return false;
    else
      return true;
  }

  public static final boolean isEnded()
  {
    if (state == 7)
      return true;
    else
      return false;
  }

  public static final void beginJump()
  {
    // Jumps are ignored while a jump state is active or the player is falling.
    if (isAnimating() || isEnded())
      return;
    if (Keys.jumpMode == 0)
      GameState.jumpArmed = false;
    int chargeValue;
    // Example: charge 12 and chargeScale 15 give 18, which is compared with minJumpVelocity.
    if ((chargeValue = (charge * chargeScale) / 10) > minJumpVelocity)
    {
      // The jump tier depends on raw charge, not the scaled value. glideCharge gives a glide and
      // boostCharge also enables the boost trail.
      if (charge >= glideCharge)
      {
        state = 6;
        fullJump = true;
        if (charge >= boostCharge)
          boosting = true;
        velocity = chargeValue;
      } else
      {
        state = 5;
        velocity = chargeValue;
        fullJump = false;
      }
    } else
    {
      // A weak jump consumes the sideJump flag for a slide pose; otherwise it is a hop, which
      // render and getPoseFrame keep showing until the landing clears hopping.
      if (GameState.sideJump)
      {
        state = 5;
        GameState.sideJump = false;
      } else
      {
        state = 4;
        hopping = true;
      }
      // Only at tempo 0 with no charge is the minimum launch passed through percentageFixed with
      // the value 120.
      if (GameState.tempo == 0 && charge == 0)
        velocity = GameState.percentageFixed(minJumpVelocity, 120);
      else
        velocity = minJumpVelocity;
      fullJump = false;
    }
    // launchVelocity keeps the launch speed so that the fall in updatePhysics accelerates back only
    // up to the same speed.
    launchVelocity = velocity;
    jumpPending = true;
  }

  /**
   * Velocity is first snapped down to a multiple of dragRate, then falls by dragRate each tick.
   * Example: dragRate 4 and velocity 18 raise the player by 16, 12, 8, 4 and 0, and the next call,
   * at velocity 0, switches to state 7.
   */
  public static final void updateJump()
  {
    if (isAnimating())
      if (velocity > 0)
      {
        // A boosted jump leaves a trail of effects at the box centre on each tick while a combo
        // with floors is running.
        if (boosting && Score.comboFloors > 0 && Score.comboActive)
        {
          Effects.spawn(playerX + insetX + (playerWidth >> 1), playerY);
          Splash.spawn(playerX + insetX + (playerWidth >> 1), playerY, Board.getSpriteWidth(3));
        }
        if (velocity > dragRate)
        {
          if (velocity % dragRate != 0)
            velocity -= velocity % dragRate;
          else
            velocity -= dragRate;
        } else
        {
          velocity = 0;
        }
        playerY -= velocity;
      } else
      {
        velocity = 0;
        state = 7;
      }
  }

  public static final void updatePhysics()
  {
    // Only state 7 is handled; other states do nothing here.
    if (isEnded())
    {
      if (boosting)
      {
        boosting = true;
        if (Score.comboFloors > 0 && Score.comboActive)
        {
          Effects.spawn(playerX + insetX + (playerWidth >> 1), playerY + footHeight);
          Splash.spawn(playerX + insetX + (playerWidth >> 1), playerY + footHeight, Board.getSpriteWidth(3));
        }
      }
      // A negative floor index is clamped so the platform lookup uses the first floor.
      if (GameState.playerFloor < 0)
        GameState.playerFloor = 0;
      // The fall speeds up by liftRate per tick but never beyond the speed the jump was launched
      // with.
      if (velocity < launchVelocity)
        if (velocity + liftRate <= launchVelocity)
        {
          velocity += liftRate;
        } else
        {
          velocity = launchVelocity;
        }
      Obstacle obs = Lanes.getPlatform(GameState.playerFloor);
      int obsH = 0;
      if (obs != null)
        obsH = obs.getIndex();
      // The landing line is the top of this platform's floor: origin 300, index 2, floor height 20
      // and gap 10 give 240.
      int limit = Lanes.getOriginY() - obsH * (Lanes.getFloorHeight() + Lanes.getGap());
      int landable = 1;
      if (obs != null && obs.isExpired())
        landable = 0;
      // The test looks ahead by twice the current step, so the player snaps onto the platform up
      // to two steps early rather than passing through it.
      if (playerY + (velocity << 1) + footHeight > limit && obs != null)
      {
        // An expired platform, a box fully outside the platform or a level that is ending lets the
        // player keep falling past the line.
        if (landable == 0 || playerX + insetX + playerWidth < obs.getX() || playerX + insetX >= obs.getX() + obs.getWidth() || GameState.levelEnding)
        {
          playerY += velocity;
          return;
        }
        Score.land(obsH);
        // The feet are placed exactly on the landing line and the motion stops; remaining charge
        // resumes the run pose instead of idle.
        playerY = limit - footHeight;
        velocity = 0;
        if (charge == 0)
          state = 0;
        else
          state = 1;
        // In jump mode 0 held directions are cleared on landing, so the keys must be pressed
        // again.
        if (Keys.jumpMode == 0)
        {
          GameState.leftHeld = false;
          GameState.rightHeld = false;
        }
        hopping = false;
        boosting = false;
        // The landing point itself may be near an edge, so the slip test runs again.
        checkEdge();
        // jumpPending is set by each jump, so each landing counts at most once.
        if (jumpPending)
        {
          jumpPending = false;
          landedJumps++;
        }
      } else
      {
        playerY += velocity;
      }
    }
  }

  /**
   * Only the animation for the current state and direction advances; the others keep their frame.
   */
  public static final void update()
  {
    switch (state)
    {
      case 0:
        idlePose.advance();
        break;

      case 1:
        if (direction == 1)
          leftRunPose.advance();
        else
          rightRunPose.advance();
        break;

      case 2:
        if (direction == 1)
          leftEdgePose.advance();
        else
          rightEdgePose.advance();
        break;

      case 3:
        dangerPose.advance();
        break;

      case 4:
        hopPose.advance();
        break;

      case 5:
        if (direction == 1)
          leftSlidePose.advance();
        else
          rightSlidePose.advance();
        break;

      case 6:
        glidePose.advance();
        break;

      case 7:
        if (fullJump)
        {
          glidePose.advance();
          break;
        }
        if (direction == 1)
          leftSlidePose.advance();
        else
          rightSlidePose.advance();
        break;
    }
  }

  /**
   * Must select the same animation that update advances for each state, so a frame read here
   * matches the one just stepped.
   */
  private static final int getPoseFrame()
  {
    int frame = 0;
    switch (state)
    {
      case 0:
        frame = idlePose.getFrame();
        break;

      case 1:
        if (direction == 1)
          frame = leftRunPose.getFrame();
        else
          frame = rightRunPose.getFrame();
        break;

      case 2:
        if (direction == 1)
          frame = leftEdgePose.getFrame();
        else
          frame = rightEdgePose.getFrame();
        break;

      case 3:
        frame = dangerPose.getFrame();
        break;

      case 4:
        frame = hopPose.getFrame();
        break;

      case 5:
        if (direction == 1)
          frame = leftSlidePose.getFrame();
        else
          frame = rightSlidePose.getFrame();
        break;

      case 6:
        frame = glidePose.getFrame();
        break;

      // In state 7 the hop pose takes priority over the glide pose, which takes priority over
      // the slide pose. update has no hop branch, so the hop frame is not advanced while
      // falling.
      case 7:
        if (hopping)
        {
          frame = hopPose.getFrame();
          break;
        }
        if (fullJump)
        {
          frame = glidePose.getFrame();
          break;
        }
        if (direction == 1)
          frame = leftSlidePose.getFrame();
        else
          frame = rightSlidePose.getFrame();
        break;
    }
    return frame;
  }

  public static final void render()
  {
    // The glide sprite is used in state 6 and in state 7 after a full jump; the && binds before
    // ||.
    if (state == 6 || state == 7 && fullJump)
    {
      // The glide sprite is drawn 2 pixels left and 2 down and does not follow the platform shake.
      Board.drawSprite(altSpriteId, playerX - 2, playerY + 2, getPoseFrame());
      // The low-gravity icon is drawn only while Input is not in its blinked-off phase, so it
      // flashes.
      if (GameState.lowGravity && !Input.isBlinkedOff())
        Board.drawSprite(75, playerX + (Board.getSpriteWidth(12) >> 1), playerY + (Board.getSpriteHeight(12) >> 1) + Lanes.itemIconOffset, 3);
    } else
    {
      int shakeOffset = 0;
      Obstacle obs;
      // A grounded or falling player shakes with the platform of the current floor, if there is
      // one.
      if ((obs = Lanes.getPlatform(GameState.playerFloor)) != null)
        shakeOffset = obs.getShakeOffset();
      Board.drawSprite(spriteId, playerX + shakeOffset, playerY + 2, getPoseFrame());
      if (GameState.lowGravity && !Input.isBlinkedOff())
        Board.drawSprite(75, playerX + (Board.getSpriteWidth(12) >> 1), playerY + (Board.getSpriteHeight(12) >> 1) + Lanes.itemIconOffset, 3);
    }
  }

  static
  {
    jumpPending = false;
    landedJumps = 0;
  }
}
