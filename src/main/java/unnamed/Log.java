package unnamed;

import java.io.PrintStream;

/**
 * The trace output.
 */
public final class Log
{
	public static PrintStream out = System.out;

	public static void logThrowable(Throwable t)
	{
		out.println(t.toString());
		t.printStackTrace();
	}
}
