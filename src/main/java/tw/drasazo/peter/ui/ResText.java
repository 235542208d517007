/*
 * Plain holder for one positioned label: its coordinates, its text and its colour.
 */
package tw.drasazo.peter.ui;

import android.graphics.Color;

/**
 * A text label placed at x, y; a negative coordinate centres it on that axis (see ScroItem).
 */
public class ResText {
    public int x;
    public int y;
    public String s;
    /**
     * Black unless a caller sets another colour.
     */
    public int color = Color.BLACK;
    public ResText(int x, int y, String s) { this.x = x; this.y = y; this.s = s; }
}
