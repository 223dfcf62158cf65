package bririria.log;

/**
 * Writes the gateway's messages to standard output, one line each, when they
 * are at or above the level set by the LOG_LEVEL init parameter: Error,
 * Warning, Info or Debug, in any case. No level given means Error.
 */
public class Logger
{
	private static final String[] LEVELS = { "Error", "Warning", "Info", "Debug" };

	private int level;

	public Logger(String level)
	{
		for (int i = 0; i < LEVELS.length; i++)
		{
			if (LEVELS[i].equalsIgnoreCase(level))
			{
				this.level = i;
			}
		}
	}

	public boolean isDebug()
	{
		return level >= 3;
	}

	public void logDebug(String message)
	{
		log(3, message);
	}

	public void logInfo(String message)
	{
		log(2, message);
	}

	public void logWarning(String message)
	{
		log(1, message);
	}

	public void logError(String message, Throwable t)
	{
		log(0, message);
		if (t != null)
		{
			t.printStackTrace(System.out);
		}
	}

	private void log(int messageLevel, String message)
	{
		if (messageLevel <= level)
		{
			System.out.println(message);
		}
	}
}
