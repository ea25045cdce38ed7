package nxm.sys.libg;

import java.awt.Rectangle;

/** A box on the screen in pixels: upper left corner x,y with width w and height h.
    The width and height may be negative while a box is being dragged; reform() turns
    such a box into the same area with a positive width and height.
**/

public class MBox
{
	/** Upper left corner */
	public int x, y;
	/** Width and height */
	public int w, h;

	/** Creates an empty box at 0,0. **/
	public MBox() { }

	public MBox(int x, int y, int w, int h)
	{
		this.x = x; this.y = y; this.w = w; this.h = h;
	}

	/** Copy of another box. **/
	public MBox(MBox b)
	{
		this(b.x, b.y, b.w, b.h);
	}

	/** Moves the corner to the upper left so that w and h are not negative. **/
	public void reform()
	{
		// For example, x 50 with w -10 becomes x 40 with w 10, which covers the same pixels.
		if (w < 0) { x += w; w = -w; }
		if (h < 0) { y += h; h = -h; }
	}

	/** Sets all four values. **/
	public void setBounds(int x, int y, int w, int h)
	{
		this.x = x; this.y = y; this.w = w; this.h = h;
	}

	/** @return true if the point lies inside the box */
	public boolean contains(int px, int py)
	{
		// The right and bottom edges are outside the box, so a box with a width or height of 0 or
		// less contains no point.
		return px >= x && px < x+w && py >= y && py < y+h;
	}

	/** @return a java.awt.Rectangle of the same area */
	public Rectangle toRectangle()
	{
		return new Rectangle(x, y, w, h);
	}

	@Override
	public String toString()
	{
		return "MBox[x=" + x + ",y=" + y + ",w=" + w + ",h=" + h + "]";
	}
}
