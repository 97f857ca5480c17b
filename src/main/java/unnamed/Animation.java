/*
 * Steps a frame index from first to last, moving on once every delay calls to advance() and
 * wrapping to first; spriteId is not kept.
 */
package unnamed;

/**
 * Loops a sprite's frames first..last, one step every delay calls of advance().
 */
public final class Animation {
    private final int first;
    private final int last;
    private final int delay;
    private int frame;
    private int counter;

    public Animation(int spriteId, int firstFrame, int lastFrame, int delay) {
        first = firstFrame;
        // A last below first is raised to first, so the loop holds one frame.
        last = lastFrame < firstFrame ? firstFrame : lastFrame;
        this.delay = delay;
        frame = firstFrame;
    }

    public final void advance() {
        if (++counter >= delay) {
            counter = 0;
            if (++frame > last) {
                frame = first;
            }
        }
    }

    public final int getFrame() {
        return frame;
    }
}
