package nitrogen.gui;

/**
 * The program's log.
 */
public class GuiLog
{
	public static void log(String line)
	{
		System.out.println(line);
	}
}
