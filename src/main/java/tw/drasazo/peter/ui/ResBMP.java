/*
 * Pairs a drawable resource id with an optional name or Key and a slot for its Bitmap.
 */
package tw.drasazo.peter.ui;

import android.graphics.Bitmap;

public class ResBMP {
    public int id;
    public String name;
    public Bitmap bmp;
    public Key key;
    public ResBMP(int id) { this.id = id; }
    public ResBMP(int id, String name) { this.id = id; this.name = name; }
    public ResBMP(int id, Key key) { this.id = id; this.key = key; }
}
