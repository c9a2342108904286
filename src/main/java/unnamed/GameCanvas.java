/*
 * Full-screen MIDP canvas that passes painting, key presses and releases, hiding and size changes
 * to static HG methods, so drawing and input state live in HG. Before forwarding, key codes are
 * normalized so that the negative and positive codes of a fixed set of keys arrive as one positive
 * value.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics graphics) {
        HG.paint(graphics);
    }

    // Folds negative key codes of the known keys onto their positive codes; other codes pass unchanged.
    private static int normalizeKey(int key) {
        // For example, -5 and 5 both return 5, while an unlisted code such as -7 returns -7
        // unchanged.
        switch (key) {
            case 1:
            case -1:
                return 1;
            case 2:
            case -2:
                return 2;
            case 5:
            case -5:
                return 5;
            case 6:
            case -6:
                return 6;
            case 10:
            case -10:
                return 10;
            case 20:
            case -20:
                return 20;
            case 21:
            case -21:
                return 21;
            case 22:
            case -22:
                return 22;
            case 23:
            case -23:
                return 23;
            case 999:
            case -999:
                return 999;
            default:
                return key;
        }
    }

    protected final void keyPressed(int key) {
        HG.keyChanged(normalizeKey(key), true);
    }

    protected final void keyReleased(int key) {
        // Release goes through the same normalization as press, so HG gets a matching code for
        // both edges of a key.
        HG.keyChanged(normalizeKey(key), false);
    }

    protected final void hideNotify() {
        // showNotify below is empty, so nothing in this class undoes this pause when the canvas is
        // shown again.
        HG.midlet.pauseApp();
    }

    protected final void showNotify() {
    }

    protected final void sizeChanged(int width, int height) {
        HG.sizeChanged(width, height);
    }
}
