/*
 * Manages a vertically scrolling stack of rows held in a fixed ring of reusable Obstacle items,
 * plus the edge bands and background drawn around them. setup loads per-mode values and sizes the
 * ring, and reset then fills it. Each frame, advance moves originY down by the current speed and,
 * whenever another laneHeight of scroll has built up, respawns the lowest row as a new one above
 * the top row. For drawing and culling, a row's screen y is originY minus its index times
 * laneHeight, so changing originY moves every row at once. The class also times out items that
 * were stood on, applies pickups the player touches, and keeps a score built from level and bonus
 * points.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Lanes {
    /**
     * Value nextPos takes on each reset; spawn passes it to each new item, capped at the floor
     * sprite's frame count minus one.
     */
    public static int startPos;
    public static int[] unlockedStart = new int[2];
    private static int floorHeight;
    private static int laneHeight;
    private static int originY;
    private static int gap;
    private static int bandScroll;
    private static int backgroundScroll;
    /**
     * Scroll distance since the last recycle, kept below laneHeight.
     */
    private static int stepAccum;
    public static int itemIconOffset;
    /**
     * Ring of rows: reset fills slots from the last one downward, so the row index grows as the
     * slot number falls, with wrap-around.
     */
    private static Obstacle[] items;
    /**
     * Slot holding the lowest-index row, which is the next one advance recycles. It drops by one
     * per recycle and wraps from -1 to items.length - 1.
     */
    private static int cursor;
    private static Image leftBand;
    private static Image rightBand;
    private static Image backgroundTile;
    private static int bandWidth;
    private static int nextPos;
    /**
     * Row index given to the next spawned item; it counts from 0 after each reset and only grows.
     */
    private static int spawnCount;
    private static int spawnModulo;
    private static int typeModulo;
    /**
     * Forward-only row cursors into tables 91 and 92, used by spawn.
     */
    private static int limitRow;
    private static int linkRow;
    /**
     * Counts of type 0 and type 1 items spawned within the current table 91 row.
     */
    private static byte[] sequenceCounts = new byte[2];
    /**
     * Last linkable item spawned; the next linkable item is linked to it.
     */
    private static Obstacle lastItem = null;
    public static int frameSpeed;
    private static int score;
    /**
     * Runs from 0 to 7 and indexes speed table 86 and threshold table 87.
     */
    private static int speedLevel;
    private static int bonus;
    /**
     * score is levelBonus plus bonus.
     */
    private static int levelBonus;
    private static boolean speedCapped;
    public static int[] coords = new int[2]; 

    /**
     * Loads per-mode sizes, images and tables. Must run before reset(), which relies on items and
     * floorHeight set here.
     */
    public static final void setup() {
        // floorHeight is the height of the floor sprite named in table 83 for this mode; spawn
        // later reads that same sprite's frame count to cap item positions.
        floorHeight = Board.getSpriteHeight(ResourceManager.getValueAt(83, GameState.gameMode, 0));
        gap = ResourceManager.getValueAt(88, GameState.gameMode, 0);
        itemIconOffset = ResourceManager.getValueAt(88, GameState.gameMode, 9);
        // The first row (index 0) starts with its top at screenHeight - floorHeight, so it sits
        // flush with the bottom edge.
        originY = GameState.screenHeight - floorHeight;
        // spawnModulo sets how many spawns share one nextPos value, and typeModulo sets how often
        // a type 3 item is forced.
        spawnModulo = ResourceManager.getValueAt(88, GameState.gameMode, 3);
        typeModulo = ResourceManager.getValueAt(88, GameState.gameMode, 4);
        // rows are a fixed 62 pixels apart
        laneHeight = 62;

        if (GameState.gameMode == 0) {
            leftBand = ResourceManager.getImage(45);
            bandWidth = leftBand.getWidth();
            rightBand = ResourceManager.getImage(46);
            backgroundTile = ResourceManager.getImage(47);
            backgroundTile.getWidth();
        } else {
            leftBand = ResourceManager.getImage(53);
            bandWidth = leftBand.getWidth();
            rightBand = ResourceManager.getImage(54);
            backgroundTile = ResourceManager.getImage(55);
            backgroundTile.getWidth();
        }

        // Multiplying and then dividing by laneHeight cancels out, giving screenHeight / 62 + 2
        // slots. For a 320-pixel screen that is 5 + 2 = 7, two more rows than fit whole on screen.
        items = new Obstacle[(laneHeight * (GameState.screenHeight / laneHeight + 2)) / laneHeight];
    }

    public static final void reset() {
        // Recomputed because advance moves originY down every frame.
        originY = GameState.screenHeight - floorHeight;
        speedCapped = false;
        nextPos = startPos;
        levelBonus = 0;
        speedLevel = 0;
        bonus = 0;
        spawnCount = 0;
        score = 0;
        sequenceCounts[0] = 0;
        sequenceCounts[1] = 0;
        limitRow = 0;
        lastItem = null;
        linkRow = 0;
        cursor = items.length - 1;
        stepAccum = 0;
        bandScroll = 0;
        backgroundScroll = 0;

        // Slot items.length - 1 gets index 0, the slot below it index 1, and slot 0 the highest
        // index. After items.length decrements the cursor has wrapped back to the last slot, which
        // holds the lowest row.
        for (int i = items.length - 1; i >= 0; --i) {
            items[cursor] = spawn(cursor, items[cursor]);
            if (--cursor < 0) {
                cursor += items.length;
            }
        }
    }

    public static final int getEdgeWidth() {
        return bandWidth;
    }

    public static final int getFloorHeight() {
        return floorHeight;
    }

    public static final int getOriginY() {
        return originY;
    }

    public static final int getGap() {
        return gap;
    }

    /**
     * Raises speedLevel when runTime passes the current level's threshold (table seconds
     * times 1000 gives milliseconds). Once level 7 is reached and its threshold is passed,
     * speedCapped stops further checks. LaserSight is activated on every raise except the first.
     */
    public static final int computeSpeed(boolean followPlayer) {
        if (!speedCapped && GameState.runTime > ResourceManager.getValueAt(87, GameState.tempo, speedLevel) * 1000) {
            if (speedLevel < 7) {
                if (speedLevel > 0) {
                    LaserSight.activate();
                }
                ++speedLevel;
            } else {
                speedCapped = true;
            }
        }
        // With followPlayer, the player's height on screen overrides the table speed. Above the
        // top edge the speed is at least 7 (6 if velocity is not positive), within 20 pixels of
        // the top it is at most 5, and within the top quarter at most 4. Example: on a 320-pixel
        // screen with playerY 50 and velocity 9, the result is min(9, 4) = 4.
        if (followPlayer) {
            if (Game.getPlayerY() < 0) {
                if (Game.velocity > 0) {
                    return Math.max(Game.velocity, 7);
                }
                return 6;
            }
            if (Game.getPlayerY() < 20) {
                if (Game.velocity > 0) {
                    return Math.min(Game.velocity, 5);
                }
                return 5;
            }
            if (Game.getPlayerY() < GameState.screenHeight / 4) {
                if (Game.velocity > 0) {
                    return Math.min(Game.velocity, 4);
                }

                return 4;
            }
        }

        // Example: a table speed of 3 with speedAdjust -5 gives -2, which is returned as 0.
        int speed;
        // The table speed plus speedAdjust, never below zero.
        return (speed = ResourceManager.getValue(86, speedLevel) + GameState.speedAdjust) > 0 ? speed : 0;
    }

    public static final void advance(long time, boolean followPlayer) {
        // frameSpeed stays public as this frame's scroll amount. Adding it to originY moves every
        // row down by that many pixels.
        frameSpeed = computeSpeed(followPlayer);
        originY += frameSpeed;
        int bandStep; int backgroundStep;
        // With playerInTopQuarter the scroll layers use the live frame speed; otherwise they use
        // the table speed. The bands move 1 faster, the background 1 slower.
        if (GameState.playerInTopQuarter) {
            backgroundStep = frameSpeed - 1;
            bandStep = frameSpeed + 1;
        } else {
            backgroundStep = ResourceManager.getValue(86, speedLevel) - 1;
            bandStep = ResourceManager.getValue(86, speedLevel) + 1;
        }
        // A background step below 1 alternates 1 and 0 by frame parity, so the background still
        // creeps half a pixel per frame.
        if (backgroundStep < 1) {
            if (GameState.frameTicks % 2 == 0) {
                backgroundStep = 1;
            } else {
                backgroundStep = 0;
            }
        }
        // Each scroll offset is kept below its image height, which paintScene relies on when it
        // starts drawing one tile above the top.
        if ((bandScroll += bandStep) >= leftBand.getHeight()) {
            bandScroll %= leftBand.getHeight();
        }
        if ((backgroundScroll += backgroundStep) >= backgroundTile.getHeight()) {
            backgroundScroll %= backgroundTile.getHeight();
        }
        for (int i = 0; i < items.length; ++i) {
            Obstacle obstacle;
            int offsetY;
            if (!(obstacle = items[i]).isRemoved() && !obstacle.isLocked() && obstacle.isActive() && (offsetY = obstacle.getOffsetY()) > 0) {
                obstacle.setOffsetY(offsetY + frameSpeed);
            }
        }
        if (stepAccum < laneHeight && stepAccum + frameSpeed >= laneHeight) { // a lane boundary was crossed: recycle the oldest item
            // stepAccum stays between 0 and 61. Example: at 60 with frameSpeed 5 it reaches 65,
            // crosses a boundary and wraps to 3. The slot at cursor is then respawned with the
            // next index, which puts it one lane above the current top row.
            stepAccum += frameSpeed;
            stepAccum %= laneHeight;
            items[cursor] = spawn(cursor, items[cursor]);
            if (--cursor < 0) {
                cursor += items.length;
                return;
			}

		}else{
			stepAccum += frameSpeed;
		}

    }
    public static final void updateObjects() {
        for (int i = 0; i < items.length; ++i) {
            Obstacle obstacle;
            int rowY;
            // Only rows whose band from rowY to rowY + floorHeight overlaps the screen are moved
            // and checked; paintScene uses the same test.
            if (!(obstacle = items[i]).isRemoved() && !obstacle.isCollected() && (rowY = originY - obstacle.getIndex() * laneHeight) + floorHeight >= 0 && rowY <= GameState.screenHeight) {
                // The new position is computed every frame but is stored only while platforms are
                // not frozen.
                int position = obstacle.clampPosition(obstacle.getPosition() + obstacle.getRate() * GameState.movingPlatformSpeed);
                if (!GameState.platformsFrozen) {
                    obstacle.setPosition(position);
                }

                // Release happens only for rows in view; off-screen items keep their state here.
                if (obstacle.isExpired() || obstacle.isMissed()) {
                    obstacle.release();
                }
            }
        }
    }

    /**
     * Moves stand times forward by delta, which delays the 2500 ms timeout by the same amount.
     * Only live items are shifted.
     */
    public static final void shiftTimes(long delta) {
        // The filter is the same one processTimeouts uses, so exactly the items that can still
        // time out are shifted.
        for (int i = 0; i < items.length; ++i) {
            Obstacle obstacle;
            if (!(obstacle = items[i]).isDestroyed() && !obstacle.isCollected() && !obstacle.isRemoved() && !obstacle.isLocked() && obstacle.isActive()) {
                obstacle.setStandTime(obstacle.getStandTime() + delta);
            }
        }
    }

    /**
     * Live items expire 2500 ms after being stood on and emit a burst. Between 1250 and 2188 ms
     * they do not flash; from 2188 ms they flash.
     */
    public static final void processTimeouts() {
        for (int i = 0; i < items.length; ++i) {
            Obstacle obstacle = items[i];
            long now = System.currentTimeMillis();
            if (!obstacle.isDestroyed() && !obstacle.isCollected() && !obstacle.isRemoved() && !obstacle.isLocked() && obstacle.isActive() && obstacle.getStandTime() + 2500L < now) {
                obstacle.setExpired(true);
                int y = obstacle.getOffsetY();
                int x = obstacle.getX();
                int height = obstacle.getHeight();
                Splash.emitBurst(x, y, obstacle.getWidth(), height);
            }

            // Both checks run in this order so that past 2188 ms, where both conditions hold,
            // flashing ends up true. Before 1250 ms the flag is left untouched.
            if (!obstacle.isDestroyed() && !obstacle.isCollected() && !obstacle.isRemoved() && !obstacle.isLocked() && obstacle.isActive()) {
                if (obstacle.getStandTime() + 1250L < now) {
                    obstacle.setFlashing(false);
                }
                // flashing during the last 312 ms before expiry
                if (obstacle.getStandTime() + 2500L - 312L < now) {
                    obstacle.setFlashing(true);
                }

            }
        }
    }

    public static final void handleCollision() {
        Obstacle obstacle;
        // The lookup matches item index, not type, against GameState.playerFloor.
        if ((obstacle = getPlatform(GameState.playerFloor)) == null) {
            return;
        }
        if (!obstacle.isCollidable()) {
            return;
        }
        int objIndex = 0;
        if (obstacle != null) {
            objIndex = obstacle.getIndex();
        }
        // This row spacing uses floorHeight + gap, unlike the laneHeight spacing used for drawing.
        int y = originY - objIndex * (floorHeight + gap);
        // The pickup box has sprite 23's size, centred across the item and standing on the row
        // line. Example: an item at x 40 that is 60 wide, with a 20-wide sprite, gives left = 40 +
        // (40 >> 1) = 60 and right 80. Vertically the box spans y - height to y.
        int width = Board.getSpriteWidth(23);
        int height = Board.getSpriteHeight(23);
        int left = obstacle.getX() + (obstacle.getWidth() - width >> 1);
        int right = left + width;
        // The player box starts insetX to the right of the player's x and is getPlayerWidth wide.
        // It runs from playerY down by getSpriteHeight.
        int playerLeft = Game.getPlayerX() + Game.getInsetX();
        int playerRight = playerLeft + Game.getPlayerWidth();
        int bottom = y;
        int top = y - height;
        int playerY = Game.getPlayerY();
        int playerBottom = playerY + Game.getSpriteHeight();
        objIndex = obstacle.getIndex();
        // The comparisons are strict, so boxes that only touch at an edge do not count as a hit.
        if (playerLeft < right && playerRight > left && playerY < bottom && playerBottom > top) {
            obstacle.setAvailable(false);
            int type = obstacle.getType();
            // For type 1, the hit splash is skipped on the first pickup, which instead raises dust
            // over each removed row.
            if (type != 1 || GameState.coinItemTaken) {
                Splash.emitHit(left, top, width, type);
            }
            switch (type) {
                case 0:
                    // lastTickMark is only set when the freeze starts, so repeated hits do not
                    // restart it.
                    if (!GameState.platformsFrozen) {
                        GameState.lastTickMark = System.currentTimeMillis();
                        GameState.platformsFrozen = true;
                    }
                    GameState.shakeStart = 0L;
                    GameState.shakeActive = false;
                    // Unlike lastTickMark, freezeStart restarts on every hit.
                    GameState.freezeStart = System.currentTimeMillis();
                    return;
                case 1:
                    // Rows are only removed on the first hit, while coinItemTaken is still false.
                    if (!GameState.coinItemTaken) {
                        // remove every item from this row upwards
                        for (int i = 0; i < items.length; ++i) {
                            Obstacle other;
                            if ((other = items[i]).getIndex() >= objIndex) {
                                other.remove();
                                int rowY = originY - other.getIndex() * laneHeight;
                                Splash.emitDust(other.getX(), rowY, other.getWidth());
                            }
                        }
                    }
                    GameState.coinItemTaken = true;
                    GameState.coinItemTime = System.currentTimeMillis();
                    return;
                case 2:
                    // The first hit makes the overlay blink in; later hits while the effect is on
                    // show it at once.
                    if (!GameState.lowGravity) {
                        Input.startBlink();
                    } else {
                        Input.stopBlink();
                    }
                    GameState.lowGravity = true;
                    Game.setHalfPhysics();
                    // lowGravityStart is overwritten on every hit, including repeats while low
                    // gravity is already on.
                    GameState.lowGravityStart = System.currentTimeMillis();
                    return;
            }
        }
    }
    /**
     * Gives a slot's item the next row index and chooses its type, its position value and an
     * optional link to the previous linked item, then advances spawnCount and, every spawnModulo
     * spawns, nextPos. A null item is replaced by a new Obstacle; otherwise the given item is
     * reset in place and returned, so the ring allocates only on its first fill.
     */
    private static final Obstacle spawn(int slot, Obstacle item) {
        int index = spawnCount;
        int lanePos = nextPos;
        int linkable = 1;

        int type;
        boolean soft;
        // Example with typeModulo 5: indices 0, 5, 10 and so on become soft type 3 items that take
        // no part in linking.
        if (index % typeModulo == 0 || index == 0) {
            // every typeModulo-th item is of type 3
            type = 3;
            soft = true;
            linkable = 0;
        } else { 
			// Any other index takes the next random value modulo column 8 of table 88.
			type = SaveSlot.nextRandom() % ResourceManager.getValueAt(88, GameState.gameMode, 8);
            // Table 91 rows hold per-type run limits in columns 0 and 1 and an index bound in
            // column 2. limitRow only moves forward, and a new row clears both counts.
            if (type <= 1 && GameState.tempo != GameState.exemptTempo) {
                int rows = ResourceManager.getHeight(91);
                boolean found = false;
                // The search starts at limitRow and picks the first row whose column 2 bound is at
                // least index. If no row qualifies, no limit applies.
                for (int row = limitRow; row < rows; ++row) {
                    if (index <= ResourceManager.getValueAt(91, row, 2)) {
                        found = true;
                        if (limitRow != row) {
                            limitRow = row;
                            sequenceCounts[0] = 0;
                            sequenceCounts[1] = 0;
                        }
                        break;
                    }
                }

                int limit;
                if (found && (limit = ResourceManager.getValueAt(91, limitRow, type)) != -1) {
                    // A limit of -1 means no cap. Counts build up across the whole row range.
                    // Example: with limits 2 and 3, the third type 0 becomes type 1 while the type
                    // 1 count is under 3, and type 2 otherwise; a type 1 over its own cap becomes
                    // type 2.
                    if (sequenceCounts[type] + 1 <= limit) {
                        ++sequenceCounts[type];
                    } else if (type != 0 || sequenceCounts[type + 1] + 1 > ResourceManager.getValueAt(91, limitRow, type + 1)) {
                        type = 2;
                    } else {
                        ++sequenceCounts[type + 1];
                        ++type;
                    }
                }
            }
            soft = false;
        }

        // The position value is nextPos capped at the floor sprite's frame count minus 1. Example:
        // startPos 0, spawnModulo 10 and 3 frames give 0 for indices 0 to 9, 1 for 10 to 19, and 2
        // from 20 on.
        int count = Board.getSpriteFrameCount(ResourceManager.getValueAt(83, GameState.gameMode, 0));
        Obstacle result;
        if (lanePos < count) {
            if (item == null) {
                result = new Obstacle(type, lanePos, index, soft);
            } else {
                item.reset(type, lanePos, index, soft);
                result = item;
            }
        } else if (item == null) {
            result = new Obstacle(type, count - 1, index, soft);
        } else {
            item.reset(type, count - 1, index, soft);
            result = item;
        }
        // Table 92 is searched the same way, forward from linkRow to the first row whose column 1
        // bound is at least index. Each linkable item is linked to the previous one using that
        // row's column 0 value. Type 3 items are passed over, so the chain joins the items on
        // either side of them. Because reset clears lastItem, the first linkable item after a
        // reset is not linked.
        if (linkable != 0 && GameState.tempo != GameState.exemptTempo) {
            int rows = ResourceManager.getHeight(92);
            boolean found = false;
            int row = linkRow;
            while (row < rows) {
                if (index <= ResourceManager.getValueAt(92, row, 1)) {
                    found = true;
                    if (linkRow != row) {
                        linkRow = row;
                    }
                    break;
                }
                ++row;
            }
            if (found) {
                if (lastItem != null) {
                    int linkValue = ResourceManager.getValueAt(92, linkRow, 0);
                    result.linkTo(lastItem, linkValue);
                }
                lastItem = result;
            }
        }
        ++spawnCount;
        if (spawnCount % spawnModulo == 0) {
            ++nextPos;
        }
        return result;
    }

    /**
     * Counts only when Enemies.comboEnded is set, and clears that flag, so one flag yields one
     * bonus.
     */
    public static final void addBonus(int amount) {
        if (Enemies.comboEnded) {
            bonus += amount;
            Enemies.comboEnded = false;
        }
    }

    public static final void setLevel(int level) {
        // The level part stops changing once the game has ended or while it animates, but score is
        // always rebuilt from the two parts. Example: level 4 with bonus 15 gives 40 + 15 = 55.
        if (!Game.isEnded() && !Game.isAnimating()) {
            levelBonus = level * 10;
            GameState.floorReached = level;
        }
        score = levelBonus + bonus;
    }

    public static final int getScore() {
        return score;
    }

    /**
     * Returns null when that row has already been recycled or has not yet spawned. Indices in the
     * ring are distinct, since spawnCount only grows between resets.
     */
    public static final Obstacle getPlatform(int index) {
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i].getIndex() == index) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * Walks rows upward from the lowest index, starting at cursor and stepping back through the
     * ring with wrap-around. Returns the highest index whose row y is still at or below limitY +
     * footHeight, or -1 if even the lowest row is above that line. Example: with originY 400,
     * limitY 250 and footHeight 10, rows at 400, 338 and 276 qualify and the row at 214 stops the
     * walk, so the result is the index of the row at 276.
     */
    public static final int findFloorBelow(int limitY) {
        int result = -1;
        int slot = cursor;
        for (int i = items.length - 1; i >= 0; i--) {
            int wrapped = slot;
            if (slot < 0) {
                wrapped = slot + items.length;
            }
            int index = items[wrapped].getIndex();
            int rowY = originY - index * laneHeight;
            if (rowY < limitY + Game.footHeight) {
                break;
            }
            result = index;
            --slot;
        }
        return result;
    }

    public static final void paintHud(Graphics gfx) {
        // Draws an opaque black bar one font height plus 2 pixels tall across the game width, then
        // label text 76 and the score in white at the top left.
        gfx.setColor(-16777216);
        Font font = GameState.loadFont(1);
        gfx.fillRect(0, 0, GameState.gameWidth, font.getHeight() + 2);
        gfx.setColor(-1);
        gfx.setFont(font);
        StringBuffer text = new StringBuffer();
        text.append(ResourceManager.getText(76)).append(" ").append(score);
        gfx.drawString(text.toString(), 1, 0, 0);
    }

    /**
     * Drawn back to front: background, items, then the left and right bands over them.
     */
    public static final void paintScene(Graphics gfx) {
        int screen = GameState.screenHeight;
        int tileHeight = backgroundTile.getHeight();
        // Drawing begins one tile above the scroll offset with screen / tile + 2 tiles, so no
        // offset below the tile height leaves a gap. Example: screen 320, tile 100, scroll 30
        // gives tiles at -70, 30, 130 and 230, and the fifth at 330 is skipped.
        int tiles = screen / tileHeight + 2;
        int tileY = backgroundScroll;
        tileY -= tileHeight;

		int i;
        for (i = 0; i < tiles; ++i) {
            if (tileY + tileHeight >= 0 && tileY <= screen) {
                // The background starts at x = bandWidth, just right of the left band.
                gfx.drawImage(backgroundTile, bandWidth, tileY, 0);
            }
            tileY += tileHeight;
        }

        for (i = 0; i < items.length; ++i) {
            Obstacle obstacle;
            int rowY;
            if ((rowY = originY - (obstacle = items[i]).getIndex() * laneHeight) + floorHeight >= 0 && rowY <= GameState.screenHeight) {
                obstacle.draw(gfx, rowY);
            }
        }

        screen = GameState.screenHeight;
        tileHeight = leftBand.getHeight();
        tiles = screen / tileHeight + 2;
        tileY = bandScroll;
        tileY -= tileHeight;
        for (i = 0; i < tiles; ++i) {
            if (tileY + tileHeight >= 0 && tileY <= screen) {
                gfx.drawImage(leftBand, 0, tileY, 0);
                // The right band is placed bandWidth in from the right edge, using the left band's
                // width.
                gfx.drawImage(rightBand, GameState.gameWidth - bandWidth, tileY, 0);
            }
            tileY += tileHeight;
        }
    }
}
