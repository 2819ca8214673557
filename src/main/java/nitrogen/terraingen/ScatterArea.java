package nitrogen.terraingen;

import java.util.Vector;

/**
 * A square around (x, y), radius to each side, and the points scattered in it.
 */
public class ScatterArea
{
	public int x;
	public int y;
	public int radius;
	public Vector<ImagePoint> points = new Vector<ImagePoint>();

	public ScatterArea(int x, int y, int radius)
	{
		this.x = x;
		this.y = y;
		this.radius = radius;
	}
}
