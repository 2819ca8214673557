/*
 * Fills a MapSettings from name=value arguments by reflection, applying them in order so a
 * repeated name keeps its last value, then runs a render or a heightmap export with it.
 */
package nitrogen.gui;

import java.lang.reflect.Field;
import nitrogen.terraingen.TerrainGenerator;

/**
 * Starts the generator: "render" or "heightmap", then name=value pairs, each setting the
 * MapSettings field of that name.
 */
public class Main
{
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0 || !args[0].equals("render") && !args[0].equals("heightmap"))
		{
			System.out.println("usage: render|heightmap [name=value ...]");
			System.exit(1);
		}
		MapSettings settings = new MapSettings();
		for (int i = 1; i < args.length; i++)
		{
			// Splits at the first = only, so a value may contain more of them; an argument without
			// any = fails when pair[1] is read.
			String[] pair = args[i].split("=", 2);
			Field field = MapSettings.class.getField(pair[0]);
			Class<?> type = field.getType();
			// Static fields are set as well, and the instance is ignored for them; a boolean value
			// other than exactly true or false reaches field.set, which throws.
			if (type == int.class)
				field.setInt(settings, Integer.parseInt(pair[1]));
			else if (type == float.class)
				field.setFloat(settings, Float.parseFloat(pair[1]));
			else if (type == double.class)
				field.setDouble(settings, Double.parseDouble(pair[1]));
			else if (type == boolean.class && (pair[1].equals("true") || pair[1].equals("false")))
				field.setBoolean(settings, Boolean.parseBoolean(pair[1]));
			else
				field.set(settings, pair[1]);
		}
		if (args[0].equals("render"))
			new TerrainGenerator().renderTerrain(settings);
		else
			TerrainGenerator.exportHeightmap(settings);
	}
}
