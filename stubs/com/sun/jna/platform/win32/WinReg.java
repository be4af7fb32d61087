// Stand-in for the Windows host (jna-platform's WinReg), for tests and the example on machines
// without Windows. Only the members that this project calls.
package com.sun.jna.platform.win32;

public interface WinReg
{
	public static class HKEY
	{
	}
	
	public static final HKEY HKEY_CURRENT_USER = new HKEY();
}
