package nitrogen.terraingen;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/**
 * Loads, reads, writes and saves the generator's images.
 */
public final class ToolImageProcessor
{
	/**
	 * Returns the image at path converted to the given BufferedImage type, or null where it
	 * can't be read.
	 */
	public static BufferedImage load(String path, int type)
	{
		BufferedImage read;
		try
		{
			read = ImageIO.read(new File(path));
		}
		catch (IOException e)
		{
			return null;
		}
		if (read == null)
			return null;
		BufferedImage img = new BufferedImage(read.getWidth(), read.getHeight(), type);
		Graphics2D g = img.createGraphics();
		g.drawImage(read, 0, 0, null);
		g.dispose();
		return img;
	}

	/**
	 * The gray height of every pixel, the mean of its red, green and blue, as int[y][x].
	 */
	public static int[][] gridOf(BufferedImage img)
	{
		int[][] grid = new int[img.getHeight()][img.getWidth()];
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
			{
				int rgb = img.getRGB(x, y);
				grid[y][x] = ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
			}
		return grid;
	}

	/**
	 * Writes a grid of gridOf's form back into the image as gray.
	 */
	public static void setGrid(BufferedImage img, int[][] grid)
	{
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, 0xFF000000 | grid[y][x] * 0x010101);
	}

	/**
	 * The TYPE_INT_ARGB image's own pixel array, row by row: writes to it show in the image.
	 */
	public static int[] pixelsOf(BufferedImage img)
	{
		return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
	}

	/**
	 * Saves the image as a PNG, making the folders that path names.
	 */
	public static void save(BufferedImage img, String path)
	{
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try
		{
			ImageIO.write(img, "png", file);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
