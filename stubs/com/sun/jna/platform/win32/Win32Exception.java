// Stand-in for the Windows host (jna-platform's Win32Exception), for tests and the example on
// machines without Windows.
package com.sun.jna.platform.win32;

public class Win32Exception extends RuntimeException
{
	public Win32Exception(int code)
	{
		super("Win32 error " + code);
	}
}
