package nitrogen.gui;

import java.awt.image.BufferedImage;

/**
 * The settings of a map. The static fields are shared by every map, the instance fields belong to
 * one render or export. A tile is 1024 pixels and the map is 4·tileFactor tiles a side, and the
 * tile map's (4·tileFactor)² cells are 16·unitsPerTile units, so size, tileFactor and unitsPerTile
 * go together.
 */
public class MapSettings
{
	public static boolean useCustomDir = false;
	public static String heightmapFile = "custom_heightmap.png";
	public static String mainSuffix = "heightmap.png";
	public static String biomeSuffix = "biome.png";
	public static boolean busy = false;
	public static int snowLevel = 200;
	public static int snowDitherLevel = 180;
	public static int grayLevel = 32;
	public static boolean craterEnabled = false;
	public static boolean extraCraters = false;
	public static boolean forceFlat = false;
	public static int desertMinorMax = 3;
	public static int desertMajorMax = 5;
	public static int craterBase = 6;
	public static int craterBaseAlt = 10;
	public static int crackBase = 4;
	public static float riverScale = 2f;
	public static int borderWidth = 30;
	public static double snowRatio = 0.1;
	public static double sandRatio = 0.1;

	/** Joined to file names without a separator, so it ends with one. */
	public String outputDir = "output/";
	public int size = 4096;
	public int tileFactor = 1;
	public int unitsPerTile = 1;
	public BufferedImage cachedHeightmap;
	public int restrictZeros = 0;
	public int restrictOnes = 0;
	public int restrictTwos = 0;
	public int restrictThrees = 0;
	public int flatMode = 0;
	public int rockCount = 10;
	public int biomeMode = 1;
	public boolean drawNoise = true;
	public boolean drawCracks = true;
	public int riverDensity = 1;
	public int borderMode = 1;
	public boolean flatHeight = false;
	public int coastMode = 0;
}
