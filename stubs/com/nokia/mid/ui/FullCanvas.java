/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: only what the game
 * calls. A Canvas that puts itself in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
