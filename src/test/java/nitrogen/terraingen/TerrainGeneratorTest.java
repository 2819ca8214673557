/*
 * Checks TerrainGenerator's render and heightmap export through the PNGs they save in a temporary
 * folder. The tests cover the radiation, heightmap and biome images, coast and border colours,
 * flat height, logged warnings, and the errors raised when images are missing. Each test builds
 * fresh settings with settings(size). useCustomDir is reset after each test, and System.out and
 * user.dir are restored in finally blocks.
 */
package nitrogen.terraingen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import javax.imageio.ImageIO;
import nitrogen.gui.MapSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainGeneratorTest
{
	private static final int GREEN = 0xFF004000;
	private static final int SAND = 0xFFFFE477;

	@TempDir
	File dir;

	@AfterEach
	void reset()
	{
		MapSettings.useCustomDir = false;
	}

	/**
	 * outputDir ends with a separator because file names are joined to it directly.
	 */
	private MapSettings settings(int size)
	{
		MapSettings settings = new MapSettings();
		settings.size = size;
		settings.outputDir = dir + "/";
		return settings;
	}

	private BufferedImage saved(String name) throws IOException
	{
		return ImageIO.read(new File(dir, name));
	}

	@Test
	void renderTerrainWritesRadiationHeightmapAndBiome() throws IOException
	{
		// busy is set beforehand, so the check below shows that the render clears it when it
		// finishes.
		MapSettings.busy = true;
		new TerrainGenerator().renderTerrain(settings(256));
		assertFalse(MapSettings.busy);

		BufferedImage radiation = saved("radiation.png");
		assertEquals(16, radiation.getWidth());
		// Row 8 is red at columns 2 and 13 and black at columns 3 and 12, which tests both sides
		// of the change on the left and on the right.
		assertEquals(0xFFFF0000, radiation.getRGB(2, 8));
		assertEquals(0xFF000000, radiation.getRGB(3, 8));
		assertEquals(0xFF000000, radiation.getRGB(12, 8));
		assertEquals(0xFFFF0000, radiation.getRGB(13, 8));
		BufferedImage heightmap = saved(MapSettings.mainSuffix);
		assertEquals(256, heightmap.getWidth());
		// The centre of a default map is expected at exactly grayLevel, stored as equal red, green
		// and blue.
		assertEquals(0xFF000000 | MapSettings.grayLevel * 0x010101, heightmap.getRGB(128, 128));
		assertEquals(GREEN, saved(MapSettings.biomeSuffix).getRGB(128, 128));
	}

	@Test
	void coastBandsAreFlippedAndSpareTheOrangeFlatBiome() throws IOException
	{
		MapSettings settings = settings(256);
		settings.coastMode = 1;
		new TerrainGenerator().renderTerrain(settings);
		BufferedImage biome = saved(MapSettings.biomeSuffix);
		// With coastMode 1 the top row is white and the bottom row is sand, with green between
		// them.
		assertEquals(0xFFFFFFFF, biome.getRGB(100, 0));
		assertEquals(GREEN, biome.getRGB(100, 128));
		assertEquals(SAND, biome.getRGB(100, 255));

		// The same settings object is reused, so coastMode stays 1 for this second render and only
		// the biome mode changes.
		settings.biomeMode = 7;
		new TerrainGenerator().renderTerrain(settings);
		biome = saved(MapSettings.biomeSuffix);
		assertEquals(0xFFFFA800, biome.getRGB(100, 0));
		assertEquals(0xFFFFA800, biome.getRGB(100, 255));
	}

	@Test
	void colouredBorderIsSolidOutsideItsDitheredBandAndFlatHeightLevelsTheMap() throws IOException
	{
		MapSettings settings = settings(256);
		settings.borderMode = 3;
		settings.flatHeight = true;
		new TerrainGenerator().renderTerrain(settings);
		BufferedImage biome = saved(MapSettings.biomeSuffix);
		// borderMode 3 gives a sand border that is solid at columns 0, 20 and 235, while column 32
		// is ordinary green.
		assertEquals(SAND, biome.getRGB(0, 128));
		assertEquals(SAND, biome.getRGB(20, 128));
		assertEquals(SAND, biome.getRGB(235, 128));
		assertEquals(GREEN, biome.getRGB(32, 128));
		// flatHeight puts the centre at grayLevel + 4 instead of the plain grayLevel seen in the
		// first test.
		assertEquals(0xFF000000 | (MapSettings.grayLevel + 4) * 0x010101, saved(MapSettings.mainSuffix).getRGB(128, 128));
	}

	@Test
	void renderTerrainLogsDroppedRestrictionsAndReplacesColoursOutsideTheSix() throws IOException
	{
		MapSettings settings = settings(256);
		// restrictZeros of 20 is expected to be dropped with a log line, and borderMode 7 is
		// expected to yield biome colours that are logged and replaced, leaving column 0 green.
		settings.restrictZeros = 20;
		settings.borderMode = 7;
		// The log lines go to System.out, so it is swapped for a buffer and restored in finally
		// even if the render throws.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		try
		{
			new TerrainGenerator().renderTerrain(settings);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(log.toString().contains("too many restrictions for tilemap !"));
		assertTrue(log.toString().contains("wrong biome color pixels"));
		assertEquals(GREEN, saved(MapSettings.biomeSuffix).getRGB(0, 128));
	}

	@Test
	void renderTerrainFailsWithoutTheResourceImages()
	{
		String userDir = System.getProperty("user.dir");
		// user.dir points at the empty temporary folder while the render runs and is put back
		// afterwards; the render is expected to fail loading its resource images.
		System.setProperty("user.dir", dir.getPath());
		try
		{
			RuntimeException e = assertThrows(RuntimeException.class, () -> new TerrainGenerator().renderTerrain(settings(256)));
			assertTrue(e.getMessage().startsWith("could not load resource image"));
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	void exportHeightmapScalesClampsToSeaLevelAndFlipsTheSnowMap() throws IOException
	{
		// Half as wide as the map, so it is scaled up and blurred: the top half lies above the snow
		// level, the bottom half below the sea level.
		BufferedImage in = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		// Rows 0 to 15 get gray 250, and rows 16 to 31 stay black.
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 32; x++)
				in.setRGB(x, y, 250 * 0x010101);
		ImageIO.write(in, "png", new File(dir, MapSettings.heightmapFile));
		MapSettings.useCustomDir = true;
		TerrainGenerator.exportHeightmap(settings(64));

		BufferedImage heightmap = saved(MapSettings.mainSuffix);
		assertEquals(64, heightmap.getWidth());
		// The top edge keeps 250 and the black bottom is raised to 4; row 32, on the seam, is
		// blurred to a value strictly between them.
		assertEquals(0xFFFAFAFA, heightmap.getRGB(10, 0));
		assertEquals(0xFF040404, heightmap.getRGB(10, 63));
		int blurred = heightmap.getRGB(10, 32) & 0xFF;
		assertTrue(blurred > 4 && blurred < 250);
		BufferedImage snow = saved(MapSettings.biomeSuffix);
		// The snow map is flipped: green at the high top and white at the low bottom.
		assertEquals(GREEN, snow.getRGB(10, 0));
		assertEquals(0xFFFFFFFF, snow.getRGB(10, 63));
	}

	@Test
	void exportHeightmapNamesTheMissingFile()
	{
		// Without useCustomDir the file is looked up under /resources/, and with it under
		// outputDir; in each case the message ends with the path that was tried.
		RuntimeException e = assertThrows(RuntimeException.class, () -> TerrainGenerator.exportHeightmap(settings(64)));
		assertTrue(e.getMessage().endsWith("/resources/" + MapSettings.heightmapFile));
		MapSettings.useCustomDir = true;
		e = assertThrows(RuntimeException.class, () -> TerrainGenerator.exportHeightmap(settings(64)));
		assertTrue(e.getMessage().endsWith(dir + "/" + MapSettings.heightmapFile));
	}
}
