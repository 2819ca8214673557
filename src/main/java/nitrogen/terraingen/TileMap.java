package nitrogen.terraingen;

/**
 * The tile types 0 to 3 of the map, as cells[x][y].
 */
public class TileMap
{
	public int[][] cells;
}
