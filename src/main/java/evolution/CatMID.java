/*
 * MIDlet entry point: builds one GameCanvas, shows it on each start, and keeps a static instance
 * so game code can end the application through shutdown.
 */
package evolution;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    private GameCanvas canvas;
    private static CatMID instance;

    public CatMID() {
        this.canvas = new GameCanvas();
        instance = this;
    }

    public final void destroyApp(boolean unconditional) {

    }

    public final void pauseApp() {

    }

    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Relies on the instance saved by the constructor, which is cleared once notifyDestroyed has
     * been called.
     */
    public static final void shutdown() {
        instance.notifyDestroyed();
        instance = null;
    }
}
