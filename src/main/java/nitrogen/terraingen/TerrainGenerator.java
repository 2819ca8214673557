/*
 * Turns terrain data into two output images for a map, a heightmap and an ARGB biome color map,
 * each settings.size pixels square. exportHeightmap starts from an existing heightmap file: it
 * rescales and blurs it, raises its low values and derives snow colors from height. renderTerrain
 * builds a new heightmap from resource stamp images placed on a random tile map, and paints biome
 * colors alongside. renderTerrain stores its settings in a field first, because buildTileMap and
 * isOffshore read that field. Both paths save to outputDir with MapSettings.mainSuffix and
 * biomeSuffix, flip the biome image vertically, clear settings.cachedHeightmap and then reset
 * MapSettings.busy.
 */
package nitrogen.terraingen;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Random;
import java.util.Vector;
import nitrogen.gui.GuiLog;
import nitrogen.gui.MapSettings;

/**
 * The only instance state is the settings of the current renderTerrain call; exportHeightmap and
 * drawStamp are static and need no instance.
 */
public final class TerrainGenerator {

	/**
	 * Assigned at the start of renderTerrain. buildTileMap and isOffshore read tile factor, units
	 * per tile and coast mode from here, so they must not run before that assignment.
	 */
	private MapSettings settings;
	
	/**
	 * Exports a heightmap. This method does the following:
	 * <li>Load the image</li>
	 * <li>Scale it to the terrain size; if the image is smaller than the terrain size, blur it</li>
	 * <li>Pixels under the "sealevel" are all set to the "sealevel" value (4)</li>
	 * <li>Create the snow image: Pixels above the "snow level" are set to white, pixels above the "snow dither level" 
	 * randomly, all other to green</li>
	 * <li>Save both the heightmap and the vertically mirrored snow image</li>
	 */	
	public static void exportHeightmap(MapSettings settings)
	{
		// The source is read from the resources folder under the working directory unless the
		// custom-directory flag is set, while the results are always written to
		// settings.outputDir.
		String hmp = System.getProperty("user.dir") + "/resources/";
		if (MapSettings.useCustomDir)
			hmp = settings.outputDir;
		
		final String hm = hmp + MapSettings.heightmapFile;
		
		GuiLog.log("importing Hightmap: "+hm);		
		BufferedImage img = ToolImageProcessor.load(hm, BufferedImage.TYPE_3BYTE_BGR);
		// A failed load arrives here as null and becomes a RuntimeException, so no image is
		// written and busy is not touched.
		if ( img == null)
		{
			throw new RuntimeException("Could not import hightmap from "+hm);
		}
		
		// Scale the image up and blur it so it fits the terrain size
		boolean scaled = false;
		// The pass count grows as the source gets smaller relative to settings.size. For example,
		// size 2048 and a 500-pixel-wide source pass the 1024 and 512 checks but not 256, giving 4
		// passes. Only the width is compared.
		int blurPasses = 1;
		if (img.getWidth() < settings.size)
		{
			scaled = true;
			if (img.getWidth() <= settings.size/2)
				blurPasses = 2;
			if (img.getWidth() <= settings.size/4)
				blurPasses = 4;
			if (img.getWidth() <= settings.size/8)
				blurPasses = 8;
			if (img.getWidth() <= settings.size/16)
				blurPasses = 16;
		}
		BufferedImage scaledImg = new BufferedImage(settings.size, settings.size, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D scaleGp = (Graphics2D) scaledImg.getGraphics();
		// Drawing with a target width and height stretches the whole source to size x size, up or
		// down; a source at least as wide as size is resized but never blurred.
		scaleGp.drawImage(img, 0, 0, settings.size, settings.size, null);
		
		BufferedImage blurImg;
		// Only apply blur filter if the image was scaled up.
		if (scaled)
		{
			blurImg = new BufferedImage(settings.size, settings.size, BufferedImage.TYPE_3BYTE_BGR);

			// The weights sum to 1 (4 x 1/16 + 4 x 1/8 + 1/4), so blurring smooths the steps left
			// by upscaling without changing overall brightness.
			float[] matrix = {
					1/16f, 1/8f, 	1/16f,
					1/8f,  1/4f,  	1/8f,
					1/16f, 1/8f,  	1/16f,
			};
			
			Kernel k = new Kernel(3, 3, matrix);
			// EDGE_NO_OP copies the border pixels unchanged instead of darkening them with zero
			// padding.
			ConvolveOp convolve_op = new ConvolveOp(k, ConvolveOp.EDGE_NO_OP, null);
			// ConvolveOp cannot filter an image onto itself, so the work alternates between two
			// buffers. With 4 passes the image is convolved 1 + 2 x 4 = 9 times, and the result
			// always ends in blurImg.
			convolve_op.filter(scaledImg, blurImg);
			
			for (int i = 0; i < blurPasses; i++)
			{
				convolve_op.filter(blurImg, scaledImg);
				convolve_op.filter(scaledImg, blurImg);
			}
		}
		else
		{
			blurImg = scaledImg;
		}
		
		BufferedImage snowImg = new BufferedImage(settings.size, settings.size, BufferedImage.TYPE_INT_ARGB);
		
		// Make sure no value is below "sealevel"
		final int[][] out = ToolImageProcessor.gridOf(blurImg);
		for (int y = 0; y < settings.size; y++)
			for (int x = 0; x < settings.size; x++)
				if (out[y][x] <= 4)
					out[y][x] = 4;
		
		// snowData is laid out row by row, index y * size + x, and is read back only by the mirror
		// loop below.
		final int[] snowData = ToolImageProcessor.pixelsOf(snowImg);
		for (int y = 0; y < settings.size; y++)
		{
			for (int x = 0; x < settings.size; x++)
			{
				// Each pixel starts green. Above snowLevel it is always white, and above
				// snowDitherLevel it turns white on one of three random draws. When the dither
				// level is below the snow level, this gives a speckled fringe under the solid
				// snow.
				snowData[y*settings.size+x] = 0xFF004000; 
				if (out[y][x] > MapSettings.snowLevel)
					snowData[y*settings.size+x] = 0xFFFFFFFF;
				if (out[y][x] > MapSettings.snowDitherLevel)
				{
					if (random.nextInt(3) == 0)
						snowData[y*settings.size+x] = 0xFFFFFFFF;
				}
			}
		}
		
		// Written back before saving so that the clamped heights, not the blurred originals, reach
		// the heightmap file.
		ToolImageProcessor.setGrid(blurImg, out);
		ToolImageProcessor.save(blurImg, settings.outputDir + MapSettings.mainSuffix);
		
		// A second buffer is needed because flipping in place would overwrite rows before they are
		// copied. Row y lands in row size - 1 - y; for example, with size 1024, row 0 goes to
		// 1023.
		BufferedImage snowImg2 = new BufferedImage(settings.size, settings.size, BufferedImage.TYPE_INT_ARGB);
		final int[] snowData2 = ToolImageProcessor.pixelsOf(snowImg2);
		
		// Mirror the biome colors vertically to fit the map bounds
		for (int y = 0; y < settings.size; y++)
			for (int x = 0; x < settings.size; x++)
				snowData2[(settings.size - 1 - y)*settings.size+x] = snowData[y*settings.size+x];
		
		ToolImageProcessor.save(snowImg2, settings.outputDir + MapSettings.biomeSuffix);

		settings.cachedHeightmap = null;
		
		// Cleared only after both images have been saved.
		MapSettings.busy = false;
	}
	
	/**
	 * Shared by the static and instance code. It is unseeded, so no two runs give the same map.
	 */
	static Random random = new Random();
	
	/**
	 * Renders a terrain by applying many different algorithms and multiple layers to a main and a biome image. 
	 * Both images are saved into the output directory. 
	 * @param settings settings to be applied
	 */
	public final void renderTerrain(MapSettings settings)
	{
		this.settings = settings;
		
		
		
		
		// The side of the image is size/16; for example, size 4096 gives a 256 x 256 image.
		BufferedImage radiation;
		{
			int size = settings.size/16;
		
			radiation = new BufferedImage(size, size,
					BufferedImage.TYPE_INT_ARGB);
		
			int[] radiationPixels = ToolImageProcessor.pixelsOf(radiation);

			for (int x = 0; x < size; x++)
				for (int y = 0; y < size; y++)
				{
					// Every pixel starts opaque black, and the three outermost rows and columns on
					// each side (indices 0 to 2 and size - 3 to size - 1) turn red. The x*size+y
					// indexing swaps the axes, which changes nothing here because the frame is
					// symmetric.
					radiationPixels[x*size+y] = 0xFF000000;
					if (y <= 2 || y >= size - 2 - 1 || x <= 2 || x >= size - 2 - 1)
						radiationPixels[x*size+y] = 0xFFFF0000;
				}
	
			// Saved straight away and not used again by this method.
			ToolImageProcessor.save(radiation, settings.outputDir + "radiation.png");
		}
		
		BufferedImage img = new BufferedImage(settings.size, settings.size,
				BufferedImage.TYPE_3BYTE_BGR);
		
		BufferedImage biome = new BufferedImage(settings.size, settings.size,
				BufferedImage.TYPE_INT_ARGB);

		// clear Terrain
		Graphics2D targetGp = (Graphics2D) img.getGraphics();
		// The heightmap starts as flat gray at grayLevel, which every later stamp adds to or
		// covers.
		targetGp.setColor(new Color(
				MapSettings.grayLevel,
				MapSettings.grayLevel,
				MapSettings.grayLevel));
		targetGp.fillRect(0, 0, img.getWidth(), img.getHeight());
		
		// clear biome image
		Graphics2D biomesGp = (Graphics2D) biome.getGraphics();
		// The biome image starts as the green 0xFF004000, which later code also treats as the
		// default color.
		biomesGp.setColor(new Color(0xFF004000));
		biomesGp.fillRect(0, 0, biome.getWidth(), biome.getHeight());
		
		// Load all needed resource images
		String EPATH = System.getProperty("user.dir") + "/resources/";
		String lake = EPATH + "TEST_512_ABS_Lake_25.png";
		String lakeB = EPATH + "TEST_512_ABS_Lake_B.png";
		String lakeC = EPATH + "TEST_512_ABS_Lake_C.png";
		String lakeD = EPATH + "TEST_512_ABS_Lake_D.png";
		
		String base = EPATH + "TEST_256_ABS_DESERTPlateau_55base.png";
		String top = EPATH + "TEST_256_ABS_DESERTPlateau_top.png";
		String pillar = EPATH + "TEST_256_ABS_DESERTPlateau_pillar.png";
		String biBase = EPATH + "TEST_256_ABS_DESERTPlateau_Biome.png";

		String desert2 = EPATH + "TEST_256_ABS_DESERT_2.png";
		String desert2Biome = EPATH + "TEST_256_ABS_DESERT_2_Biome.png";
		
		String baseAlpine = EPATH + "TEST_512_ABS_Alpine_base.png";
		String topAlpine = EPATH + "TEST_512_ABS_Alpine_top.png";
		String baseMount = EPATH + "TEST_512_ABS_Mountain_base.png";
		String topMount = EPATH + "TEST_512_ABS_Mountain_top.png";
		String biAlpine = EPATH + "TEST_512_ABS_Alpine_biome.png";
		
		String roughA = EPATH + "TEST_400_REL_roughTerrain.png";
		String roughB = EPATH + "TEST_400_REL_NEG_roughTerrain2.png";
		String roughC = EPATH + "TEST_400_REL_NEG_roughTerrain.png";
		String noise = EPATH + "TEST_512_REL_TILED_NoiseTurbulence2.png";
		
		String crack = EPATH + "TEST_218_ABS_DeepCrack.png";
		String craterITEST = EPATH + "TEST_256_ABS_Crater.png";
		String craterBiTEST = EPATH + "TEST_256_ABS_CraterBiome.png";
		String burnedBiome = EPATH + "TEST_128_BurnedForesBiome.png";
		
		String river1 = EPATH + "800_ABS_River1.png";
		String river2 = EPATH + "800_ABS_River2.png";
		String desBiBlob = EPATH + "biomeDesertBlob.png";
		String snowBiBlob = EPATH + "biomeSnowBlob.png";
		String waterBorder = EPATH + "512_WaterBorder.png";
		
		BufferedImage lakeImg1 = ToolImageProcessor.load(lake, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage lakeImg2 = ToolImageProcessor.load(lakeB, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage lakeImg3 = ToolImageProcessor.load(lakeC, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage lakeImg4 = ToolImageProcessor.load(lakeD, BufferedImage.TYPE_4BYTE_ABGR);
		
		BufferedImage sandbase = ToolImageProcessor.load(base, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage sandtop = ToolImageProcessor.load(top, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage sandpillar = ToolImageProcessor.load(pillar, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage sandBiome = ToolImageProcessor.load(biBase, BufferedImage.TYPE_4BYTE_ABGR);

		BufferedImage des2 = ToolImageProcessor.load(desert2, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage des2Biome = ToolImageProcessor.load(desert2Biome, BufferedImage.TYPE_4BYTE_ABGR);
		
		BufferedImage alpbase = ToolImageProcessor.load(baseAlpine, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage alptop = ToolImageProcessor.load(topAlpine, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage mountbase = ToolImageProcessor.load(baseMount, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage mounttop = ToolImageProcessor.load(topMount, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage alpbiome = ToolImageProcessor.load(biAlpine, BufferedImage.TYPE_4BYTE_ABGR);

		BufferedImage rough1 = ToolImageProcessor.load(roughA, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage rough2 = ToolImageProcessor.load(roughB, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage rough3 = ToolImageProcessor.load(roughC, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage roughNoise = ToolImageProcessor.load(noise, BufferedImage.TYPE_4BYTE_ABGR);

		BufferedImage crack2 = ToolImageProcessor.load(crack, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage craterITEST2 = ToolImageProcessor.load(craterITEST, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage craterBiTEST2 = ToolImageProcessor.load(craterBiTEST, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage burnedBiome2 = ToolImageProcessor.load(burnedBiome, BufferedImage.TYPE_4BYTE_ABGR);

		BufferedImage river1B = ToolImageProcessor.load(river1, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage river2B = ToolImageProcessor.load(river2, BufferedImage.TYPE_4BYTE_ABGR);
		
		BufferedImage desBiBlob2 = ToolImageProcessor.load(desBiBlob, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage snowBiBlob2 = ToolImageProcessor.load(snowBiBlob, BufferedImage.TYPE_4BYTE_ABGR);
		
		BufferedImage waterB = ToolImageProcessor.load(waterBorder, BufferedImage.TYPE_4BYTE_ABGR);
		
		if (alpbase == null || alptop == null) throw new RuntimeException("could not load resource image, plase check correct working directory, currently "+System.getProperty("user.dir"));
		
		
		// rockScale multiplies the lake stamp scale; at 1 it leaves that scale as given.
		double rockScale = 1;
		
		String BASE_TERRAIN = EPATH + "1024_BASE_TERRAIN.png";
		String BASE_TERRAIN_FLAT = EPATH + "1024_BASE_TERRAIN_FLAT.png";
		// In flatMode these two images are tiled over the whole heightmap, and the mode decides
		// which one each tile gets.
		BufferedImage baseT = ToolImageProcessor.load(BASE_TERRAIN, BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage baseTF = ToolImageProcessor.load(BASE_TERRAIN_FLAT, BufferedImage.TYPE_4BYTE_ABGR);

		BufferedImage wastelandImg = null;
		BufferedImage radiationZoneImg = null;
		BufferedImage craterTilesImg = null;
		
		if (MapSettings.craterEnabled)
		{
			String wasteland = EPATH + "DF_512_Crater_Biome_wasteland.png";
			String radiationZone = EPATH + "DF_512_Crater_Biome_radiation_zone.png";
			String craterTiles = EPATH + "DF_512_Crater_terrain.png";
			wastelandImg = ToolImageProcessor.load(wasteland, BufferedImage.TYPE_4BYTE_ABGR);
			radiationZoneImg = ToolImageProcessor.load(radiationZone, BufferedImage.TYPE_4BYTE_ABGR);
			craterTilesImg = ToolImageProcessor.load(craterTiles, BufferedImage.TYPE_4BYTE_ABGR);
		}
		
		// initialize tilemap 
		TileMap t = buildTileMap(settings.restrictZeros, settings.restrictOnes, settings.restrictThrees, settings.restrictTwos);
		
		// render baseTerrain images
		if (settings.flatMode > 0)
		{
			// Tiles step by the stamp's own width and height, so the last row and column can run
			// past the image edge, where they are clipped.
			for (int x = 0; x < img.getWidth(); x += baseT.getWidth())
			{
				for (int y = 0; y < img.getHeight(); y += baseT.getHeight())
				{
					boolean fullFlat = false;
					// The chance that a tile uses baseT is one in four in mode 1, one in two in
					// mode 2, two in three in mode 3 and certain in mode 4; the other tiles use
					// baseTF. Note that fullFlat true selects baseT, not the FLAT file.
					if (settings.flatMode == 1 && random.nextInt(4) == 0) fullFlat = true;
					if (settings.flatMode == 2 && random.nextInt(2) == 0) fullFlat = true;
					if (settings.flatMode == 3 && random.nextInt(3) != 0) fullFlat = true;
					if (settings.flatMode == 4) fullFlat = true;
					
					if (fullFlat)targetGp.drawImage(baseT, x, y,  null);
					else targetGp.drawImage(baseTF, x, y,  null);
				}
			}
		}
		
		
		
		// render some lakes
		if (settings.rockCount > 0)
		{
			// The lake count lies in [rockCount, rockCount + rockCount/2); for example, rockCount
			// 10 gives 10 to 14. Lakes draw straight onto the heightmap before any plate, so
			// plates cover them.
			int clu = random.nextInt(settings.rockCount/2)+settings.rockCount;
			for (int i = 0; i < clu; i++)
			{
				BufferedImage l = lakeImg1;
				
				// Each of the four lake images is equally likely.
				int rnd = random.nextInt(4);
				if (rnd == 1) l = lakeImg2;
				if (rnd == 2) l = lakeImg3;
				if (rnd == 3) l = lakeImg4;
				
				drawStamp(new ImageStamp(l, new ImagePoint(random.nextInt(settings.size), random.nextInt(settings.size), true), 1.0d * rockScale, 1.0F),
				targetGp);
			}
		}
		
		// create new plates
		PlateLayer basePlate = new PlateLayer("Base Plates");
		// Plates collect stamps during the tile loop and are drawn later in a fixed order: base,
		// then top, then noise. Tops therefore always sit over bases, whichever tile queued them.
		PlateLayer topPlate = new PlateLayer("Top Plates");
		PlateLayer noisePlate = new PlateLayer("Noise Plates");

		// render the main image
		GuiLog.log("exporting (1/3)");
		// Tile cell (x, y) covers a 1024-pixel square starting at (x << 10, y << 10), and its type
		// from the tile map decides what is stamped there.
		for (int x = 0; x <  4 * settings.tileFactor ; x++)
		{
			for (int y = 0; y < 4 * settings.tileFactor ; y++)
			{


				ScatterArea area;
				ImagePoint p;
				int max;
				switch (t.cells[x][y])
				{
		
				// Type 0 adds only burned biome blotches, and only in biomeMode 1 or 2. It draws 1
				// to desertMinorMax stamps, or 5 to desertMajorMax + 4 in mode 2, inside the
				// central 512-pixel square of the cell and at double scale.
				case 0 :
				{
					if (settings.biomeMode == 1|| settings.biomeMode == 2)
					{
						int desBiLevel = random.nextInt(MapSettings.desertMinorMax)+1;
						if (settings.biomeMode == 2) desBiLevel = random.nextInt(MapSettings.desertMajorMax)+5;

						for (int i = 0; i < desBiLevel; i++)
						{
							p = new ImagePoint((x << 10) + 256 + random.nextInt(512),
											   (y << 10) + 256 + random.nextInt(512),
							                   true);
							
							p.scale *= 2;
							drawStamp(new ImageStamp(burnedBiome2, p),
									biomesGp);
						}
						
					}
					
				}
				break;
		
				case 1 :
				{
					// Three times in four (15 of 20 draws) the cell gets three rough2 stamps
					// within 512 pixels of its center. Otherwise it gets two rough1 stamps within
					// 256 pixels, at a larger scale but a lower alpha.
					boolean large = random.nextInt(20) < 15;
					if (large)
					{
						area = new ScatterArea((x << 10) + 512, (y << 10) + 512, 512);
						max = 3;
						for (int i = 0; i < max; i++)
						{
							// Offsets lie in [-radius, radius), so points stay in a square around
							// the cell center and can cross into neighboring cells.
							int nx = area.x + random.nextInt(area.radius *2) - area.radius;
							int ny = area.y + random.nextInt(area.radius *2) - area.radius;
							p = new ImagePoint(nx, ny, true);
							area.points.addElement(p);
						}
						for (ImagePoint ip : area.points)
						{
							basePlate.stamps.add(new ImageStamp(rough2, ip, 1.8d * rockScale, 0.6F));
						}
					}
					else
					{
					
					area = new ScatterArea((x << 10) + 512, (y << 10) + 512, 256);
					max = 2;
					for (int i = 0; i < max; i++)
					{
						int nx = area.x + random.nextInt(area.radius *2) - area.radius;
						int ny = area.y + random.nextInt(area.radius *2) - area.radius;
						p = new ImagePoint(nx, ny, true);
						area.points.addElement(p);
					}
					for (ImagePoint ip : area.points)
					{
						basePlate.stamps.add(new ImageStamp(rough1, ip, 3.5d * rockScale, 0.25F));
					}
					
					}
				}
				break;
		
				// Type 2 is desert. Half the time it places 35 plateau stamps, most with a top and
				// a few with a pillar; otherwise it places 40 stamps of the second desert image.
				// Desert biome color is drawn only where isOffshore allows.
				case 2 :
				{
					int randX = random.nextInt(2);
					if (randX == 0)
					{
						area = new ScatterArea((x << 10) + 512, (y << 10) + 512, 450);
						max = 35;
						for (int i = 0; i < max; i++)
						{
							int nx = area.x + random.nextInt(area.radius *2) - area.radius;
							int ny = area.y + random.nextInt(area.radius *2) - area.radius;
							p = new ImagePoint(nx, ny, true);
							area.points.addElement(p);
						}
						for (ImagePoint ip : area.points)
						{
							basePlate.stamps.add(new ImageStamp(sandbase, ip));
							if (isOffshore(ip)) drawStamp(new ImageStamp(sandBiome, ip),
									biomesGp);
						}
						for (ImagePoint ip : area.points)
						{
							// Four points in five get a top, and one in six of those also gets a
							// pillar, about 13% of all points.
							boolean c = random.nextInt(5) != 0;
							if (c)
							{
								topPlate.stamps.add(new ImageStamp(sandtop, ip));
								boolean c2 = random.nextInt(6) == 0;
								if (c2) topPlate.stamps.add(new ImageStamp(sandpillar, ip));
								
								
							}
						}
					}
					else
					{
						area = new ScatterArea((x << 10) + 512, (y << 10) + 512, 500);
						max = 40;
						for (int i = 0; i < max; i++)
						{
							int nx = area.x + random.nextInt(area.radius *2) - area.radius;
							int ny = area.y + random.nextInt(area.radius *2) - area.radius;
							p = new ImagePoint(nx, ny, true);
							area.points.addElement(p);
						}
						for (ImagePoint ip : area.points)
						{
							basePlate.stamps.add(new ImageStamp(des2, ip));
							if (isOffshore(ip)) drawStamp(new ImageStamp(des2Biome, ip),
									biomesGp);
						}
					}
				}
				break;
		
				// Type 3 places 20 stamps within 400 pixels of the cell center. Either they are
				// alpine stamps with a top on two thirds of the points, or mountain stamps
				// enlarged by 1.5.
				case 3 :
				{
					int randX = random.nextInt(2);
					if (randX == 0)
					{
						area = new ScatterArea((x << 10) + 512, (y << 10) + 512, 400);
						max = 20;
						for (int i = 0; i < max; i++)
						{
							int nx = area.x + random.nextInt(area.radius *2) - area.radius;
							int ny = area.y + random.nextInt(area.radius *2) - area.radius;
							p = new ImagePoint(nx, ny, true);
							area.points.addElement(p);
						}
						for (ImagePoint ip : area.points)
						{
							basePlate.stamps.add(new ImageStamp(alpbase, ip));
							
							boolean alpineBiome = false;
							
							// With coast modes 1 and 3, which draw a sand strip, alpine biome
							// color is kept off the sand side: only points more than 512 pixels
							// past the sand line get it.
							boolean alpineBiomeUse = settings.coastMode == 1 || settings.coastMode == 3;
							if (alpineBiomeUse)
							{
								int sandLine = (int) (settings.size * MapSettings.sandRatio);
								if (ip.y > sandLine + 512) alpineBiome = true;
							}
							else
							{
								alpineBiome = true;
							}
							
							if (alpineBiome)
							{
							drawStamp(new ImageStamp(alpbiome, ip),
									biomesGp);
							}
						}
						for (ImagePoint ip : area.points)
						{
							boolean c = random.nextInt(3) != 0;
							if (c) topPlate.stamps.add(new ImageStamp(alptop, ip));
						}	
					}
					else
					{
						area = new ScatterArea((x << 10) + 512, (y << 10) + 512, 400);
						max = 20;
						for (int i = 0; i < max; i++)
						{
							int nx = area.x + random.nextInt(area.radius *2) - area.radius;
							int ny = area.y + random.nextInt(area.radius *2) - area.radius;
							p = new ImagePoint(nx, ny, true);
							p.scale *= 1.5d;
							area.points.addElement(p);
						}
						for (ImagePoint ip : area.points)
						{
							basePlate.stamps.add(new ImageStamp(mountbase, ip));
						}
						for (ImagePoint ip : area.points)
						{
							boolean c = random.nextInt(3) != 0;
							if (c) topPlate.stamps.add(new ImageStamp(mounttop, ip));
						}		
					}
				}
				break;
		
				// Any other cell value adds nothing.
				default :
				break;
				}
			}
		}
		
		// Later loops write this array and then keep drawing through biomesGp, and the export
		// reads the array back, so the code uses it as a live view of biome's pixels.
		int[] biomapx = ToolImageProcessor.pixelsOf(biome);
		
		// render flat biomes
		if (settings.biomeMode > 1)
		{
			// Modes 3 to 7 overwrite every biome pixel with one flat color, erasing all tile biome
			// stamps drawn so far; modes 1 and 2 keep them.
			for (int x = 0; x < settings.size; x++)
			{
				for (int y = 0; y < settings.size; y++)
				{
					if (settings.biomeMode == 3) biomapx[x*settings.size+y] = 0xFF004000;
					else if (settings.biomeMode == 4) biomapx[x*settings.size+y] = 0xFFFFFFFF;
					else if (settings.biomeMode == 5) biomapx[x*settings.size+y] = 0xFFFFE477;
					else if (settings.biomeMode == 6) biomapx[x*settings.size+y] = 0xFFBA00FF;
					else if (settings.biomeMode == 7) biomapx[x*settings.size+y] = 0xFFFFA800;	
				}
			}

		}
		
		// In these loops x indexes rows of the pixel array, so sandLine and snowLine are row
		// positions. For example, with size 4096 and sandRatio 0.1, rows 0 to 408 turn
		// sand-colored.
		if (settings.coastMode > 0)
		{
			int sandLine = (int) (settings.size * MapSettings.sandRatio);
			int snowLine = settings.size - (int) (settings.size * MapSettings.snowRatio);
			
			boolean sand = settings.coastMode == 1 || settings.coastMode == 3;
			boolean snow = settings.coastMode == 1 || settings.coastMode == 2;
			
			// apply to biome data
			for (int x = 0; x < settings.size; x++)
			{
				for (int y = 0; y < settings.size; y++)
				{
					// Pixels already holding 0xFFFFA800 keep that color under both strips.
					if(biomapx[x*settings.size+y] == 0xFFFFA800) continue;
					
					if (snow) if (x > snowLine) biomapx[x*settings.size+y] = 0xFFFFFFFF;
					if (sand) if (x < sandLine) biomapx[x*settings.size+y] = 0xFFFFE477;
				}	
			}
			
			if (snow)
			{
				// Blobs every 40 pixels along the line, jittered by up to 50 pixels for snow and
				// 100 for sand, break up the straight edge of each strip.
				for (int y = 0; y < settings.size; y+=40)
				{
					int nx = y + random.nextInt(100) - 50;
					int ny = snowLine + random.nextInt(100) - 50;
					drawStamp(new ImageStamp(snowBiBlob2, new ImagePoint(nx, ny, true), 1.5d, 1F),
							biomesGp);
				}
			}
			if (sand)
			{
				for (int y = 0; y < settings.size; y+=40)
				{
					int nx = y + random.nextInt(200) - 100;
					int ny = sandLine + random.nextInt(200) - 100;
					drawStamp(new ImageStamp(desBiBlob2, new ImagePoint(nx, ny, true), 1.5d, 1F),
							biomesGp);
				}
			}
			
		}
		
		 // render some craters 
		if (settings.biomeMode == 1|| settings.biomeMode == 2)
		{
			// The crater count lies in [unitsPerTile * craterBase, 1.5 times that). For example, 4
			// units and a base of 10 give 40 to 59 craters. Mode 2 uses craterBaseAlt instead.
			int clu = random.nextInt(settings.unitsPerTile * (MapSettings.craterBase / 2)) + (settings.unitsPerTile * MapSettings.craterBase);
			
			if (settings.biomeMode == 2)
			{
			clu = random.nextInt(settings.unitsPerTile * (MapSettings.craterBaseAlt / 2)) + (settings.unitsPerTile * MapSettings.craterBaseAlt);
			}
			
			
			for (int i = 0; i < clu; i++)
			{
				ImagePoint p = new ImagePoint(random.nextInt(settings.size), random.nextInt(settings.size), true);
				
				p.scale *= 2;
				// Crater heights go on the top plate, so they draw over base stamps, while the
				// crater's biome color is painted at once.
				topPlate.stamps.add(new ImageStamp(craterITEST2, p, 1d, 1F));
				drawStamp(new ImageStamp(craterBiTEST2, p),
				biomesGp);
			}
		}
		
		// Points cluster within size/8 of the map center; for example, size 4096 puts them between
		// 1536 and 2559 on each axis.
		if (MapSettings.craterEnabled)
		{
			int factor = 3;
			if (MapSettings.extraCraters) factor = 6;
			int clu = settings.unitsPerTile * factor;
			Vector<ImagePoint> points = new Vector<ImagePoint>();
			
			for (int i = 0; i < clu; i++)
			{
				ImagePoint p = new ImagePoint(settings.size / 2 + random.nextInt(settings.size / 4) - settings.size / 8,
				settings.size / 2 + random.nextInt(settings.size / 4) - settings.size / 8, true);
				
				p.scale *= 2;
				points.add(p);
			}
			
			for (ImagePoint ip : points)
			{
				topPlate.stamps.add(new ImageStamp(craterTilesImg, ip, 1d, 1F));
				drawStamp(new ImageStamp(wastelandImg, ip),
				biomesGp);
			}
			
			// The radiation zone is drawn in a second pass so that it lies over every wasteland
			// stamp, not just the one at the same point.
			for (ImagePoint ip : points)
			{
				drawStamp(new ImageStamp(radiationZoneImg, ip),
				biomesGp);
			}
		}
		
		// render rough terrain
		ScatterArea area = new ScatterArea(settings.size / 2, settings.size / 2, settings.size / 2);
		// The stamp count grows with the square of tileFactor, in step with the number of tiles;
		// for example, tileFactor 2 gives 160 stamps spread over the whole image.
		int max = 40 * settings.tileFactor * settings.tileFactor;
		
		for (int i = 0; i < max; i++)
		{
			// The area is centered on the map with radius size/2, so the points cover [0, size) on
			// both axes.
			int centerX = random.nextInt(area.radius *2) - area.radius;
			int centerY = random.nextInt(area.radius *2) - area.radius ;
			int nx = area.x + centerX;
			int ny = area.y + centerY;
			ImagePoint p = new ImagePoint(nx, ny, true);
			area.points.addElement(p);
		}
		for (ImagePoint ip : area.points)
		{
			noisePlate.stamps.add(new ImageStamp(rough3, ip, 3d, 0.3f));
		}
		for (int x = 0; x < settings.size / 512; x++)
		{
			for (int y = 0; y < settings.size / 512; y++)
			{
				// The noise texture repeats every 512 pixels at alpha 0.04. With centered cleared,
				// each copy's corner sits on the grid point rather than its center. size/512
				// truncates, so any remainder strip is left untiled.
				ImageStamp is = new ImageStamp(roughNoise, new ImagePoint(x << 9, y << 9, false), 1d, 0.04F);
				is.centered = false;
				noisePlate.stamps.add(is);
			}
		}
		
		// draw plates + static images
		drawPlate(basePlate, targetGp);
		// Plates draw after the lakes and base terrain, so they cover them; cracks, rivers and
		// water borders follow and sit on top.
		drawPlate(topPlate, targetGp);
		if (settings.drawNoise ) drawPlate(noisePlate, targetGp);
		
		// render some cracks
		
		if (settings.drawCracks)
		{
			// Uses the same count pattern as the craters: [unitsPerTile * crackBase, 1.5 times
			// that).
			int clu = random.nextInt(settings.unitsPerTile * (MapSettings.crackBase / 2)) + (settings.unitsPerTile * MapSettings.crackBase);
			for (int i = 0; i < clu; i++)
			{
				drawStamp(new ImageStamp(crack2, new ImagePoint(random.nextInt(settings.size), random.nextInt(settings.size), true), 1d, 1F),
				targetGp);
			}
		}
		
		
		
		// render rivers
		if (settings.riverDensity > 0)
		{
			// Both counts are truncated to int. For example, riverScale 2 and density 1 give
			// baseRC 2 and addRC 1 (1.6 truncated), so 4 units yield 8 to 11 rivers.
			int baseRC = (int) (MapSettings.riverScale * settings.riverDensity);
			int addRC = (int) ( (MapSettings.riverScale * 0.8f ) * settings.riverDensity);
			int rivCount = (settings.unitsPerTile * (baseRC)) + random.nextInt(settings.unitsPerTile * addRC);
			for (int i = 0; i < rivCount; i++)
			{
				ImagePoint p = new ImagePoint(random.nextInt(settings.size), random.nextInt(settings.size), true);
				BufferedImage riv = river1B;
				if (random.nextInt(2) == 0) riv = river2B;
				drawStamp(new ImageStamp(riv, p, 1.2d, 1F),
				targetGp);
			}
		}
		
		// render some water borders
		if (settings.borderMode == 1)
		{
			// Every 128 pixels, up to size + 255, one stamp is placed on each of the four edges,
			// so the run extends past the far corner.
			for (int x = 0; x < settings.size + 256; x+=128)
			{
				for (int i = 0; i < 4; i++)
				{
					ImagePoint p = null;
					if (i == 0) p = new ImagePoint(x, 0, true);
					if (i == 1) p = new ImagePoint(x, settings.size, true);
					if (i == 2) p = new ImagePoint(0, x, true);
					if (i == 3) p = new ImagePoint(settings.size, x, true);
						
					ImageStamp st = new ImageStamp(waterB, p, 1F, 1F);
					// The random scale, from 1.4 to just under 1.9, is set on the point after the
					// stamp is built, replacing whatever scale the point held.
					st.point.scale = 1.4f + (random.nextDouble() * 0.5d);
					drawStamp(st,
					targetGp);
				}
			}
		}
		
	
		// Heights are read only after every stamp is drawn, so the flattening below discards all
		// of them.
		int[][] out = ToolImageProcessor.gridOf(img);
		
		if (settings.flatHeight || MapSettings.forceFlat )
		{
			// Flat mode sets every height to grayLevel + 4.
			for (int y = 0; y < settings.size; y++)
				for (int x = 0; x < settings.size; x++)
					out[y][x] = MapSettings.grayLevel + 4;
		}

		
		// render colored border
		if (settings.borderMode > 1)
		{
			// Modes 2 to 6 each pick a color. Any other mode above 1 leaves 0, which the export
			// check below replaces with green.
			int borderColor = 0;
			if (settings.borderMode == 2) borderColor = 0xFF004000;
			if (settings.borderMode == 3) borderColor = 0xFFFFE477;
			if (settings.borderMode == 4) borderColor = 0xFFFFFFFF;
			if (settings.borderMode == 5) borderColor = 0xFFBA00FF;
			if (settings.borderMode == 6) borderColor = 0xFFFFA800;

			int borderWidth = MapSettings.borderWidth;
			// Pixels within borderWidth of an edge belong to the border. The outer part up to
			// solidWidth is always painted, and the inner 10 pixels are painted on a coin flip.
			// For example, borderWidth 40 gives solid columns 0 to 30 and dithered columns 31 to
			// 40 on the left.
			int solidWidth = borderWidth - 10;
			
			for (int y = 0; y < settings.size; y++)
			for (int x = 0; x < settings.size; x++)
			{
				if (x <= borderWidth || x >= settings.size - borderWidth - 1 || y <= borderWidth || y >= settings.size - borderWidth - 1)
				{
					// the inner band of the border is dithered, the outer part is solid
					if (x > solidWidth && x < settings.size - solidWidth - 1 && y > solidWidth && y < settings.size - solidWidth - 1)
					{
						if (random.nextBoolean()) biomapx[y*settings.size+x] = borderColor;
					}
					else
					{
						biomapx[y*settings.size+x] = borderColor;
					}
				}		
			}
		}
		
	    
		// save and export heightmap image
		GuiLog.log("exporting (2/3)");
		// out is written back only here, which is how the flat-height override reaches the file.
		ToolImageProcessor.setGrid(img, out);
		ToolImageProcessor.save(img, settings.outputDir + MapSettings.mainSuffix);
		

		// save and export biome image
		BufferedImage biomeOut = new BufferedImage(settings.size, settings.size, BufferedImage.TYPE_INT_ARGB);
		
		// Mirror the biome colors vertically to fit the map bounds
		int[] biomapxOut = ToolImageProcessor.pixelsOf(biomeOut);
		// Counts output pixels that are not one of the six accepted biome colors. Each such pixel
		// is replaced with green, and the last one seen is kept for the log.
		int wrongColors = 0;
		int lastCol = 0;
		for (int x = 0; x < settings.size; x++)
			for (int y = 0; y < settings.size; y++)
			{
				int biCol = biomapx[x*settings.size+y];
				// Row x of the biome becomes row size - 1 - x, the same vertical flip as in
				// exportHeightmap.
				biomapxOut[(settings.size - 1 - x)*settings.size + y] = biCol;

				if (biCol != 0xFF004000 && biCol != 0xFFFFE477 && biCol != 0xFFFFFFFF && biCol != 0xFFBA00FF && biCol != 0xFFFFA800 && biCol != 0xFF4C1800)
				{
					wrongColors++;
					lastCol = biCol;
					biomapxOut[(settings.size - 1 - x)*settings.size + y] = 0xFF004000;
				}
			}
		
		// Logs the last bad color as its alpha, red, green and blue components.
		if (wrongColors > 0)
		 GuiLog.log(wrongColors + " wrong biome color pixels , recent col: > " + (lastCol >>> 24) + " " + (lastCol >> 16 & 0xFF) + " " + (lastCol >> 8 & 0xFF) + " " + (lastCol & 0xFF));
		
		GuiLog.log("exporting (3/3)");
		ToolImageProcessor.save(biomeOut, settings.outputDir + MapSettings.biomeSuffix);
		
		settings.cachedHeightmap = null;
		
		MapSettings.busy = false;
	}
	
	/**
	 * The desert tiles call this to decide whether to paint their biome color. With coast modes 1
	 * or 2, which add the snow strip, only points more than 512 pixels before the snow line
	 * qualify; in every other mode every point does.
	 */
	private boolean isOffshore(ImagePoint point)
	{
		boolean offshoreActive = settings.coastMode == 1 || settings.coastMode == 2;
		if (offshoreActive)
		{
			int snowLine = settings.size - (int) (settings.size * MapSettings.snowRatio);
			return point.y < snowLine - 512;
		}
		else
		{
			return true;
		}
	
			
	}
	
	/**
	 * Draws the stamps in insertion order, so later stamps in the same plate overlap earlier ones.
	 */
	private void drawPlate(PlateLayer p, Graphics2D g)
	{
		for (ImageStamp st : p.stamps)
		{
			drawStamp(st, g);
		}
	}

	
	
	/**
	 * Saves and restores the transform and composite around each draw, so one stamp's placement or
	 * alpha never carries into the next.
	 */
	private static void drawStamp(ImageStamp is, Graphics2D g)
	{
		AffineTransform oldAT = g.getTransform();
		Composite cp = g.getComposite();
		
		// Centered stamps are shifted back by half the width (integer division, then widened) on
		// both axes. For example, a 256-wide image at (1000, 1000) gets its corner at (872, 872).
		double off = is.image.getWidth() / 2;
		if (!is.centered) off = 0;
		
		g.translate(is.point.x - off, is.point.y - off);
		// Rotation turns about (off, off), the unscaled center. Scaling comes after it, about the
		// shifted corner, so a scale of 2 grows the image toward the lower right from that corner.
		g.rotate(is.point.angle, off, off);	
		g.scale(is.point.scale, is.point.scale);
		
		// Only blended stamps get the SRC_OVER alpha; the others draw with the composite the
		// graphics already has.
		if (is.blended) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, is.alpha));	
		
		g.drawImage(is.image, 0, 0, null);
		
		g.setComposite(cp);
		g.setTransform(oldAT);
	}
	
	/**
	 * Fills a square grid of 4 * tileFactor cells per side with types 0 to 3. Restrictions set
	 * fixed quotas, the remaining cells are split at random, types 2 and 3 are placed first, then
	 * zeros and ones. The used array marks filled cells, because a cell value of 0 cannot tell a
	 * type-0 cell from an empty one.
	 */
	private TileMap buildTileMap(int zeros, int ones, int threes, int twos)
	{
		int size = 4 * settings.tileFactor;
		TileMap t = new TileMap();
		// New int arrays start at 0, so any cell left unfilled ends up as a type 0 tile.
		t.cells = new int[size][size];
		int[][] used = new int[size][size];
		
			int cTotal = size * size;
			
			int zU = zeros * settings.unitsPerTile;
			int oU = ones * settings.unitsPerTile;
			int threeU = threes * settings.unitsPerTile;
			int twoU = twos * settings.unitsPerTile;

			// Restrictions count in tile units. If their total exceeds 16 units, all of them are
			// dropped and the whole grid is random; for example, with tileFactor 1 and
			// unitsPerTile 1 the grid has 16 cells, and restrictions summing to 17 are ignored.
			if (zU + oU + threeU + twoU > 16 * settings.unitsPerTile)
			{
				GuiLog.log("too many restrictions for tilemap !");
				zU = 0;
				oU = 0;
				threeU = 0;
				twoU = 0;
			}
			int remUnits = cTotal -  zU - oU - threeU - twoU;
			
			// Each leftover cell goes to one of the four types with equal chance.
			while (remUnits > 0)
			{
			int rInt = random.nextInt(4);

			if (rInt == 0)
			{
				zU++;
				remUnits--;
			}
			if (rInt == 1)
			{
				oU++;
				remUnits--;
			}
			if (rInt == 2)
			{
				twoU++;
				remUnits--;
			}
			if (rInt == 3)
			{
				threeU++;
				remUnits--;
			}
			}

			int tryCount = 0;
			int threeUsed = 0;
			int twoUsed = 0;
			
			// tiles of type 2 and 3 are never placed next to each other
			do
			{	
				// Even-numbered tries place a 3 while its quota lasts, and all other tries place a
				// 2; a pick next to the other type in any of the eight neighbors is rejected. In a
				// do-while, continue jumps to the condition, so rejected and occupied picks still
				// count toward the 5000-try limit.
				tryCount++;
				int rTX = random.nextInt(size);
				int rTY = random.nextInt(size);

				if (used[rTX][rTY] != 0) continue;

				if (tryCount % 2 == 0 && threeUsed < threeU)
				{
					if (rTX > 0 && rTY > 0 && t.cells[rTX - 1][rTY - 1] == 2) continue;
					if (rTY > 0 && t.cells[rTX][rTY - 1] == 2) continue;
					if (rTX < size - 1 && rTY > 0 && t.cells[rTX + 1][rTY - 1] == 2) continue;
					if (rTX < size - 1 && t.cells[rTX + 1][rTY] == 2) continue;
					if (rTX < size - 1 && rTY < size - 1 && t.cells[rTX + 1][rTY + 1] == 2) continue;
					if (rTY < size - 1 && t.cells[rTX][rTY + 1] == 2) continue;
					if (rTX > 0 && rTY < size - 1 && t.cells[rTX - 1][rTY + 1] == 2) continue;
					if (rTX > 0 && t.cells[rTX - 1][rTY] == 2) continue;
					t.cells[rTX][rTY] = 3;
					used[rTX][rTY] = 1;
					threeUsed++;
				}
				else
				{
					if (twoUsed < twoU)
					{
						if (rTX > 0 && rTY > 0 && t.cells[rTX - 1][rTY - 1] == 3) continue;
						if (rTY > 0 && t.cells[rTX][rTY - 1] == 3) continue;
						if (rTX < size - 1 && rTY > 0 && t.cells[rTX + 1][rTY - 1] == 3) continue;
						if (rTX < size - 1 && t.cells[rTX + 1][rTY] == 3) continue;
						if (rTX < size - 1 && rTY < size - 1 && t.cells[rTX + 1][rTY + 1] == 3) continue;
						if (rTY < size - 1 && t.cells[rTX][rTY + 1] == 3) continue;
						if (rTX > 0 && rTY < size - 1 && t.cells[rTX - 1][rTY + 1] == 3) continue;
						if (rTX > 0 && t.cells[rTX - 1][rTY] == 3) continue;
						t.cells[rTX][rTY] = 2;
						used[rTX][rTY] = 1;
						twoUsed++;
					}

				}
			}
			while ((threeUsed < threeU || twoUsed < twoU) && tryCount < 5000);
			
			// If the 5000 tries run out, the unmet type 2 and 3 quotas are left short.
			int zUsedCount = 0;
			
			while (zUsedCount < zU)
			{
				// Each zero gets up to about 1000 retries to find a free cell. The count advances
				// even when none is found, so the loop always ends.
				tryCount = 0;
				
				while (true)
				{
				int rTX = random.nextInt(size);
				int rTY = random.nextInt(size);
				if (used[rTX][rTY] == 0)
				{
					t.cells[rTX][rTY] = 0;
					used[rTX][rTY] = 1;
					break;
				}
				else
				{
					tryCount ++;
				}
				if (tryCount > 1000) break;
				}
				
				zUsedCount++;
			}
			
			int oUsedCount = 0;
			
			// Ones are placed the same way, into whatever cells are still free.
			while (oUsedCount < oU)
			{
				tryCount = 0;
			
				while (true)
				{
				int rTX = random.nextInt(size);
				int rTY = random.nextInt(size);
				if (used[rTX][rTY] == 0)
				{
					t.cells[rTX][rTY] = 1;
					used[rTX][rTY] = 1;
					break;
				}
				else
				{
					tryCount ++;
				}
				if (tryCount > 1000) break;
				}
				
				oUsedCount++;
			}
		
		
		return t;
	}

}
