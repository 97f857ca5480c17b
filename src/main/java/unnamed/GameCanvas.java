/*
 * Full-screen MIDP canvas that forwards pointer press, drag and release, key press and release,
 * paint, hide and resize events to static Board methods, and gives Board the screen size at
 * construction and again on each size change.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    public GameCanvas() {
        super.setFullScreenMode(true);
        Board.setViewport(super.getWidth(), super.getHeight());
    }

    protected final void pointerReleased(int x, int y) {
        Board.onPointerRelease(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        Board.onPointerDrag(x, y);
    }

    protected final void pointerPressed(int x, int y) {
        Board.onPointerPress(x, y);
    }

    protected final void keyPressed(int keyCode) {
        Board.onKeyPress(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        Board.onKeyRelease(keyCode);
    }

    protected final void paint(Graphics gfx) {
        Board.paintBoard(gfx);
    }

    /**
     * Showing the canvas again notifies nothing; only hiding is passed on to Board.
     */
    protected final void showNotify() {
    }

    protected final void hideNotify() {
        Board.onHide();
    }

    protected final void sizeChanged(int width, int height) {
        Board.setViewport(width, height);
    }
}
