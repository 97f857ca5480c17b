package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One floor row: row number, left edge and width, sideways rate, and the item standing on it
 * (types 0 to 2; 3 or more is none). A floor the player stands on starts its timer
 * (Game.standOnFloor): Lanes.processTimeouts lets it flash and expire 2500 ms later,
 * Lanes.updateObjects then releases it and the player falls through. Soft floors are locked and
 * never crumble.
 */
public final class Obstacle {
    /**
     * position is x in 22.10 fixed point; setPosition keeps x equal to position >> 10.
     */
    private int type;
    private int lanePos;
    private int index;
    private boolean soft;
    private int x;
    private int width;
    private int position;
    private int rate;
    private boolean active;
    private boolean expired;
    private boolean destroyed;
    private boolean removed;
    private boolean collected;
    private boolean flashing;
    private long standTime;
    private int offsetY;

    public Obstacle(int type, int lanePos, int index, boolean soft) {
        reset(type, lanePos, index, soft);
    }

    /**
     * The floor sprite for the game mode: column 0 of table 83's row.
     */
    private static final int floorSprite() {
        return ResourceManager.getValueAt(83, GameState.gameMode, 0);
    }

    /**
     * Soft floors span the whole area between the bands. Others take 60% of it on the first lane
     * position down to 30% on the last, less up to a fifth, at a place drawn from the seeded
     * generator.
     */
    public final void reset(int type, int lanePos, int index, boolean soft) {
        this.type = type;
        this.lanePos = lanePos;
        this.index = index;
        this.soft = soft;
        // band is taken off each side, so inner is the area between the two bands.
        int band = Lanes.getEdgeWidth();
        int inner = GameState.gameWidth - (band << 1);
        if (soft) {
            width = inner;
            x = band;
        } else {
            int last = Board.getSpriteFrameCount(floorSprite()) - 1;
            // Inner 200 with a 4-frame sprite (last 3): lane 0 gives 60% = 120, lane 1 gives 50% =
            // 100, lane 3 gives 30% = 60. A one-frame sprite divides by 1.
            width = inner * (60 - 30 * lanePos / (last > 0 ? last : 1)) / 100;
            // Then 0 to 20% comes off: a draw of 20 makes 120 into 96.
            width -= width * (SaveSlot.nextRandom() % 21) / 100;
            // x runs from band to band + inner - width, so the floor fits. max(1, ...) keeps the
            // modulus above 0.
            x = band + SaveSlot.nextRandom() % Math.max(1, inner - width + 1);
        }
        // In 22.10, x 40 gives 40960.
        position = x << 10;
        // The rate stays 0 until linkTo sets one.
        rate = 0;
        active = false;
        expired = false;
        destroyed = false;
        removed = false;
        collected = false;
        flashing = false;
        standTime = 0L;
        offsetY = 0;
    }

    /**
     * Table 92's link value is the sideways rate in pixels per frame; consecutive moving floors
     * start in opposite directions.
     */
    public final void linkTo(Obstacle prev, int value) {
        // A previous floor moving right makes this one start at -value. One at rest or moving left
        // gives +value.
        rate = prev.rate > 0 ? -value : value;
    }

    public final int getIndex() {
        return index;
    }

    public final int getType() {
        return type;
    }

    public final int getX() {
        return x;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return Board.getSpriteHeight(floorSprite());
    }

    public final int getRate() {
        return rate;
    }

    /** The horizontal position in 22.10. */
    public final int getPosition() {
        return position;
    }

    public final void setPosition(int position) {
        this.position = position;
        // x follows the whole-pixel part, truncated.
        x = position >> 10;
    }

    /** Keeps the floor between the bands; touching one sends it back the other way. */
    public final int clampPosition(int position) {
        int min = Lanes.getEdgeWidth() << 10;
        int max = (GameState.gameWidth - Lanes.getEdgeWidth() - width) << 10;
        // When the floor is wider than the area, max falls below min and the min branch wins. A
        // rate of 0 stays 0 at either band.
        if (position <= min) {
            rate = Math.abs(rate);
            return min;
        }
        if (position >= max) {
            rate = -Math.abs(rate);
            return max;
        }
        return position;
    }

    /** Stood on: the crumble timer runs from the stand time. */
    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final long getStandTime() {
        return standTime;
    }

    public final void setStandTime(long time) {
        standTime = time;
    }

    /** Screen y of the floor top, kept scrolling by Lanes.advance once the floor is stood on. */
    public final int getOffsetY() {
        return offsetY;
    }

    public final void setOffsetY(int y) {
        offsetY = y;
    }

    public final boolean isLocked() {
        return soft;
    }

    /** Expired, released or removed: nothing to stand on any more. */
    public final boolean isExpired() {
        return expired || removed;
    }

    public final void setExpired(boolean expired) {
        this.expired = expired;
    }

    /** A crumbling floor the player has dropped below breaks at once. */
    public final boolean isMissed() {
        // Counts only a stood-on, crumbling floor whose item is still there, once the player's
        // floor index is below this one's.
        return active && !soft && !expired && !collected && GameState.playerFloor < index;
    }

    public final void release() {
        // Dust comes only from the first release; a floor already expired goes quietly.
        if (!expired) {
            Splash.emitDust(x, offsetY, width);
        }
        expired = true;
        destroyed = true;
    }

    public final boolean isDestroyed() {
        return destroyed;
    }

    public final boolean isRemoved() {
        return removed;
    }

    public final void remove() {
        removed = true;
    }

    /** Taking the item steadies the floor: it stops moving and no longer crumbles. */
    public final boolean isCollected() {
        return collected;
    }

    /** false takes the item (Lanes.handleCollision), true puts it back. */
    public final void setAvailable(boolean available) {
        // Taking the item sets the rate to 0; putting the item back does not restore it.
        collected = !available;
        if (collected) {
            rate = 0;
        }
    }

    public final boolean isCollidable() {
        // Types 3 and above never collide.
        return type < 3 && !collected && !removed && !destroyed;
    }

    public final void setFlashing(boolean flashing) {
        this.flashing = flashing;
    }

    /** The player shakes on a floor about to give way. */
    public final int getShakeOffset() {
        // While flashing, -1 on even ticks and +1 on odd ones; 0 once expired.
        return flashing && !expired ? ((Board.getTicks() & 1) << 1) - 1 : 0;
    }

    /**
     * Tiles the floor sprite's frame for this lane position across the width, then the item
     * (sprite 23, frame = type) centred on top. A flashing floor blinks.
     */
    public final void draw(Graphics g, int rowY) {
        if (removed || destroyed) {
            return;
        }
        // Blinks two ticks shown and two hidden; the item below still draws.
        if (!flashing || (Board.getTicks() & 2) == 0) {
            int id = floorSprite();
            // At least 1, so a zero-width sprite cannot stall the tiling loop.
            int step = Math.max(1, Board.getSpriteWidth(id));
            Board.saveClip();
            // The clip cuts the last tile at the floor's width. It intersects the saved clip,
            // which is put back afterwards.
            g.clipRect(x, rowY, width, Board.getSpriteHeight(id));
            for (int tx = x; tx < x + width; tx += step) {
                // The lane position picks the frame; drawSprite wraps it by the frame count.
                Board.drawSprite(id, tx, rowY, lanePos);
            }
            Board.restoreClip();
        }
        if (isCollidable()) {
            // Centred, with its bottom on the floor's top at rowY.
            Board.drawSprite(23, x + (width - Board.getSpriteWidth(23) >> 1), rowY - Board.getSpriteHeight(23), type);
        }
    }
}
