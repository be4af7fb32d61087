// Stand-in for the Windows host (jna-platform's Advapi32), for tests and the example on machines
// without Windows: RegGetValue answers from the registry of the Advapi32Util stand-in.
package com.sun.jna.platform.win32;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.ArrayUtils;

public interface Advapi32
{
	public static final Advapi32 INSTANCE = new Advapi32()
	{
		// This stub ignores dwFlags and returns a value of any type. The Windows RegGetValue
		// returns only the types allowed by the RRF_RT_ flags in dwFlags and gives
		// ERROR_UNSUPPORTED_TYPE for others.
		@Override
		public int RegGetValue(WinReg.HKEY hkey, String lpSubKey, String lpValue, int dwFlags,
				IntByReference pdwType, byte[] pvData, IntByReference pcbData)
		{
			Object value = Advapi32Util.registryValueExists(hkey, lpSubKey, lpValue)
					? Advapi32Util.registryGetValues(hkey, lpSubKey).get(lpValue) : null;
			if (value == null)
				return WinError.ERROR_FILE_NOT_FOUND;
			
			int type;
			byte[] data;
			if (value instanceof String)
			{
				type = WinNT.REG_SZ;
				data = wideStrings((String)value);
			}
			else if (value instanceof byte[])
			{
				type = WinNT.REG_BINARY;
				data = (byte[])value;
			}
			else if (value instanceof Integer)
			{
				type = WinNT.REG_DWORD;
				data = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt((Integer)value).array();
			}
			else if (value instanceof String[])
			{
				type = WinNT.REG_MULTI_SZ;	// ended by one more empty string
				data = wideStrings(ArrayUtils.add((String[])value, ""));
			}
			else
			{
				type = WinNT.REG_QWORD;
				data = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong((Long)value).array();
			}
			
			pdwType.setValue(type);
			boolean fits = data.length <= pcbData.getValue();
			pcbData.setValue(data.length);
			if (!fits)
				return WinError.ERROR_MORE_DATA;
			
			System.arraycopy(data, 0, pvData, 0, data.length);
			return WinError.ERROR_SUCCESS;
		}
		
		/**
		 * @return the strings as native wide strings, each with its terminator.
		 */
		private byte[] wideStrings(String... strings)
		{
			int size = 0;
			for (String s : strings)
				size += (s.length() + 1) * Native.WCHAR_SIZE;
			
			Memory memory = new Memory(size);
			int offset = 0;
			for (String s : strings)
			{
				memory.setWideString(offset, s);
				offset += (s.length() + 1) * Native.WCHAR_SIZE;
			}
			return memory.getByteArray(0, size);
		}
	};
	
	public int RegGetValue(WinReg.HKEY hkey, String lpSubKey, String lpValue, int dwFlags,
			IntByReference pdwType, byte[] pvData, IntByReference pcbData);
}
