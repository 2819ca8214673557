package nitrogen.terraingen;

import java.awt.image.BufferedImage;

/**
 * An image to be drawn at a point.
 */
public class ImageStamp
{
	public BufferedImage image;
	public ImagePoint point;
	public boolean centered = true;
	public boolean blended = false;
	public float alpha = 1;

	public ImageStamp(BufferedImage image, ImagePoint point)
	{
		this.image = image;
		this.point = point;
	}

	/**
	 * Drawn blended with alpha. The scale multiplies the point's own, the one that drawStamp uses.
	 */
	public ImageStamp(BufferedImage image, ImagePoint point, double scale, float alpha)
	{
		this(image, point);
		point.scale *= scale;
		this.blended = true;
		this.alpha = alpha;
	}
}
