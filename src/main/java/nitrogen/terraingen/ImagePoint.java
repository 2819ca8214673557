package nitrogen.terraingen;

/**
 * Where a stamp is drawn: its centre, scale and rotation in radians.
 */
public class ImagePoint
{
	public int x;
	public int y;
	public double scale = 1;
	public double angle;

	/**
	 * rotated gives the point a random angle; without it the angle stays 0, so tiled stamps line up.
	 */
	public ImagePoint(int x, int y, boolean rotated)
	{
		this.x = x;
		this.y = y;
		if (rotated)
			angle = TerrainGenerator.random.nextDouble() * 2 * Math.PI;
	}
}
