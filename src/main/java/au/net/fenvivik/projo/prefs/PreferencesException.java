/*
 * Checked exception for failed reads or writes; the second constructor keeps the underlying cause.
 */
package au.net.fenvivik.projo.prefs;

/**
 * Reading or writing preferences failed.
 */
public class PreferencesException extends Exception
{
	public PreferencesException(String message)
	{
		super(message);
	}
	
	public PreferencesException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
