/*
 * A plain holder for a rectangle's position and size plus an offset; each constructor fills only
 * its own fields and leaves the rest at zero.
 */
package tw.drasazo.peter.Var;

public class Coordinate
{
    public int x;
    public int y;
    public int w;
    public int h;
    public int offset = 0;
    public Coordinate(int left,int top)
    {
        x = left;
        y = top;
    }

    public Coordinate(int off,int width,int height)
    {
        offset = off;
        w = width;
        h = height;
    }

    public Coordinate(int left,int top,int width,int height)
    {
        x=left;
        y=top;
        w=width;
        h=height;
    }

}
