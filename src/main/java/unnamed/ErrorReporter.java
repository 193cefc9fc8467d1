/*
 * Builds a message from a numeric code with a subsystem prefix, prints it to standard error and
 * returns it.
 */
package unnamed;

/**
 * Error reporting for various sub systems.
 */
public final class ErrorReporter
{
	public static String mreError(int i)
	{
		String errString = "MRE ERROR " + i;
		System.err.println(errString);
		
		return errString;
	}

	public static String milError(int i)
	{
		String errString = "MIL ERROR " + i;
		System.err.println(errString);
		
		return errString;
	}
}
