package nitrogen.terraingen;

import java.util.Vector;

/**
 * A named layer of stamps, drawn together.
 */
public class PlateLayer
{
	public String name;
	public Vector<ImageStamp> stamps = new Vector<ImageStamp>();

	public PlateLayer(String name)
	{
		this.name = name;
	}
}
