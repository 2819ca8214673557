/*
 * Runs Main end to end into a JUnit temporary folder: a render and a heightmap export each write
 * their images under outputDir, and a misspelt field or a boolean that is not true or false throws
 * out of main.
 */
package nitrogen.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest
{
	@TempDir
	File dir;

	@AfterEach
	void reset()
	{
		// useCustomDir is static, so a test that sets it would change the runs of later tests in
		// the same JVM.
		MapSettings.useCustomDir = false;
	}

	@Test
	void renderWritesItsImagesIntoANewOutputDir() throws Exception
	{
		Main.main(new String[] {"render", "size=256", "outputDir=" + dir + "/out/"});
		assertEquals(256, ImageIO.read(new File(dir, "out/" + MapSettings.mainSuffix)).getWidth());
		assertTrue(new File(dir, "out/" + MapSettings.biomeSuffix).exists());
		assertTrue(new File(dir, "out/radiation.png").exists());
	}

	@Test
	void heightmapExportsTheHeightmapInOutputDir() throws Exception
	{
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(dir, MapSettings.heightmapFile));
		// useCustomDir=true makes the export read heightmapFile from outputDir, which is where the
		// line above wrote it.
		Main.main(new String[] {"heightmap", "useCustomDir=true", "size=64", "outputDir=" + dir + "/"});
		assertEquals(64, ImageIO.read(new File(dir, MapSettings.mainSuffix)).getWidth());
		assertTrue(new File(dir, MapSettings.biomeSuffix).exists());
	}

	@Test
	void unknownFieldOrWrongValueEndsTheRun()
	{
		assertThrows(NoSuchFieldException.class, () -> Main.main(new String[] {"render", "sise=256"}));
		assertThrows(IllegalArgumentException.class, () -> Main.main(new String[] {"render", "drawNoise=yes"}));
	}
}
