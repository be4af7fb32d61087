/*
 * Stores preference values as the values of one Windows registry key under a root hive, and child
 * nodes as its subkeys. Reads go through registryGetValue, which turns raw data of any registry
 * type into an Integer, Long, byte[], String or String[]; the valueToX converters then coerce that
 * object to whatever type the metadata asks for. Writes create the key path the first time a value
 * is put, choose the registry value type from the metadata's data type, and treat a null value as
 * a removal. Win32Exception raised inside the try blocks is rethrown as PreferencesException, and
 * since every write goes straight to the registry, flush has nothing to do.
 */
package au.net.fenvivik.projo.prefs.windows;

import au.net.fenvivik.projo.prefs.AbstractPreferenceNode;
import au.net.fenvivik.projo.prefs.PreferenceKeyMetadata;
import au.net.fenvivik.projo.prefs.PreferenceNode;
import au.net.fenvivik.projo.prefs.PreferencesException;
import au.net.fenvivik.projo.prefs.UnsupportedDataTypeException;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WindowsRegistryNode extends AbstractPreferenceNode
{
	/**
	 * The anonymous subclass captures the full generic type List<String>, so it can be compared
	 * for equality with the metadata's data type; TypeToken.of(List.class) would not match it.
	 */
	private static final TypeToken<List<String>> LIST_OF_STRING_TYPE = new TypeToken<List<String>>() {};
	
	/**
	 * The same five types are handled by the dispatch chains in getValueImpl and putValueImpl, so
	 * a type added here also needs a branch in both.
	 */
	private static final Set<TypeToken<?>> SUPPORTED_DATA_TYPES = ImmutableSet.of(
		TypeToken.of(String.class),
		TypeToken.of(Integer.class),
		TypeToken.of(Long.class),
		TypeToken.of(byte[].class),
		LIST_OF_STRING_TYPE
	);
	
	/**
	 * ISO-8859-1 maps each byte 0 to 255 to exactly one char and back, so byte[] to String
	 * conversions here keep every byte; characters above U+00FF cannot go the other way intact.
	 */
	private static final Charset CONVERTER_CHARSET = StandardCharsets.ISO_8859_1;
	
	/**
	 * The key path is relative to root and may not exist yet; it is only created by putValueImpl.
	 */
	private WinReg.HKEY root;
	private String winRegKey;
	
	public static WindowsRegistryNode javaPreferencesRootNode() throws PreferencesException
	{
		return new WindowsRegistryNode(WinReg.HKEY_CURRENT_USER, "Software\\JavaSoft\\projo");
	}
	
	public WindowsRegistryNode(WinReg.HKEY root, String winRegKey)
	{
		super(Collections.emptySet());
		
		if (root == null)
			throw new NullPointerException("root == null");
		if (winRegKey == null)
			throw new NullPointerException("winRegKey == null");
		
		this.root = root;
		this.winRegKey = winRegKey;
	}
	
	@Override
	protected boolean isDataTypeSupportedImpl(PreferenceKeyMetadata<?> keyType)
			throws PreferencesException
	{
		return SUPPORTED_DATA_TYPES.contains(keyType.getDataType());
	}

	@Override
	protected <T> T getValueImpl(String key, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException
	{
		TypeToken<?> dataType = metadata.getDataType();
		
		try
		{
			Object regValue = registryGetValue(root, winRegKey, key);
			
			// The branch follows the requested type, not the stored registry type, so a REG_DWORD
			// holding 42 read as String yields "42".
			if (TypeToken.of(String.class).equals(dataType))
				return (T)valueToString(regValue);
			else if (TypeToken.of(Integer.class).equals(dataType))
				return (T)valueToInteger(regValue);
			else if (TypeToken.of(Long.class).equals(dataType))
				return (T)valueToLong(regValue);
			else if (TypeToken.of(byte[].class).equals(dataType))
				return (T)valueToBytes(regValue);
			else if (LIST_OF_STRING_TYPE.equals(dataType))
				return (T)valueToStringList(regValue);
			else
				throw new UnsupportedDataTypeException(metadata.getDataType());
		}
		catch (Win32Exception e)
		{
			throw new PreferencesException(e.getMessage(), e);
		}
	}
	
	private String valueToString(Object regValue)
	{
		if (regValue == null)
			return null;
		
		// A multi-string value is joined with the system line separator, so ["a", "b"] becomes
		// "a", separator, "b".
		if (regValue instanceof String[])
			return StringUtils.join((String[])regValue, System.lineSeparator());
		
		if (regValue instanceof byte[])
			return new String((byte[])regValue, CONVERTER_CHARSET);
		
		return regValue.toString();
	}
	
	/**
	 * @param regValue
	 * @return the value as an integer, or null if the value could not be interpreted as a valid integer
	 */
	private Integer valueToInteger(Object regValue)
	{
		if (regValue == null)
			return null;
		
		// intValue keeps only the low 32 bits, so a REG_QWORD of 4294967301 (2^32 + 5) reads as 5.
		if (regValue instanceof Number)
			return ((Number)regValue).intValue();
		
		if (regValue instanceof String[])
		{
			String[] list = (String[])regValue;
			// Only a one-element list is parsed as a number; an empty or longer list yields null.
			if (list.length == 1)
				return valueToInteger(list[0]);
			else
				return null;
		}
		
		if (regValue instanceof String)
		{
			try
			{
				// Unparsable text such as "12x" yields null instead of an exception.
				return Integer.parseInt((String)regValue);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		
		if (regValue instanceof byte[])
		{
			byte[] bValue = (byte[])regValue;
			// Four bytes are read little-endian, so {1, 0, 0, 0} gives 1; eight bytes are read as
			// a long and truncated to its low 32 bits.
			if (bValue.length == 4)
			{
				return ByteBuffer.wrap(bValue).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
			else if (bValue.length == 8)
			{
				return (int)(ByteBuffer.wrap(bValue).order(ByteOrder.LITTLE_ENDIAN).getLong());
			}
			else
				return null;
		}
		
		return null;
	}
	
	/**
	 * @param regValue
	 * @return the value as a long, or null if the value could not be interpreted as a valid long
	 */
	private Long valueToLong(Object regValue)
	{
		if (regValue == null)
			return null;
		
		if (regValue instanceof Number)
			return ((Number)regValue).longValue();
		
		if (regValue instanceof String[])
		{
			String[] list = (String[])regValue;
			if (list.length == 1)
				return valueToLong(list[0]);
			else
				return null;
		}
		
		if (regValue instanceof String)
		{
			try
			{
				return Long.parseLong((String)regValue);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		
		if (regValue instanceof byte[])
		{
			byte[] bValue = (byte[])regValue;
			if (bValue.length == 4)
			{
				// The int is sign-extended, so {0xFF, 0xFF, 0xFF, 0xFF} gives -1L, not
				// 4294967295L.
				return (long)ByteBuffer.wrap(bValue).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
			else if (bValue.length == 8)
			{
				return ByteBuffer.wrap(bValue).order(ByteOrder.LITTLE_ENDIAN).getLong();
			}
			else
				return null;
		}
		
		return null;
	}
	
	private byte[] valueToBytes(Object regValue)
	{
		if (regValue == null)
			return null;
		
		if (regValue instanceof byte[])
			return (byte[])regValue;
		
		// The strings are first joined by valueToString, then encoded byte-per-char with
		// CONVERTER_CHARSET.
		if (regValue instanceof String[])
			return valueToBytes(valueToString(regValue));
		
		if (regValue instanceof String)
			return ((String)regValue).getBytes(CONVERTER_CHARSET);
		
		// Integer and Long are encoded little-endian, the same layout valueToInteger and
		// valueToLong decode, so 1 becomes {1, 0, 0, 0}.
		if (regValue instanceof Integer)
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer)regValue).array();
		
		if (regValue instanceof Long)
			return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((Long)regValue).array();
		
		return null;
	}

	private List<String> valueToStringList(Object regValue)
	{
		if (regValue == null)
			return null;
		
		// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to or
		// remove from it.
		if (regValue instanceof String[])
			return Arrays.asList((String[])regValue);
		
		String s = valueToString(regValue);
		if (s == null)
			return null;
		
		// Any other type becomes a one-element list holding its string form.
		return Collections.singletonList(s);
	}

	@Override
	protected <T> void putValueImpl(String key, T value, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException
	{
		TypeToken<T> dataType = metadata.getDataType();
		
		// A null value deletes the entry and never creates the key path.
		if (value == null)
		{
			removeValue(key, metadata);
			return;
		}
		
		// createKeyPath creates each missing segment of the path in turn, so the first put on a
		// new child node builds all its parent keys too.
		if (!existsInRegistry())
		{
			RegistryUtils.createKeyPath(root, winRegKey);
		}
		
		try
		{
			if (TypeToken.of(String.class).equals(dataType))
				Advapi32Util.registrySetStringValue(root, winRegKey, key, (String)value);
			else if (TypeToken.of(Integer.class).equals(dataType))
				Advapi32Util.registrySetIntValue(root, winRegKey, key, (Integer)value);
			else if (TypeToken.of(Long.class).equals(dataType))
				Advapi32Util.registrySetLongValue(root, winRegKey, key, (Long)value);
			else if (LIST_OF_STRING_TYPE.equals(dataType))
			{
				// REG_MULTI_SZ is written from an array, so the list is copied into one of exactly
				// its size.
				List<String> list = (List<String>)value;
				String[] arrayValue = list.toArray(new String[list.size()]);
				Advapi32Util.registrySetStringArray(root, winRegKey, key, arrayValue);
			}
			else if (TypeToken.of(byte[].class).equals(dataType))
				Advapi32Util.registrySetBinaryValue(root, winRegKey, key, (byte[])value);
			else
				throw new UnsupportedDataTypeException(metadata.getDataType());
		}
		catch (Win32Exception e)
		{
			throw new PreferencesException(e.getMessage(), e);
		}
	}

	@Override
	protected <T> void removeValueImpl(String key, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException
	{
		// With no key there is no value to delete; checking that the value exists keeps a missing
		// entry from reaching registryDeleteValue.
		if (!existsInRegistry())
			return;
		
		try
		{
			if (Advapi32Util.registryValueExists(root, winRegKey, key))
				Advapi32Util.registryDeleteValue(root, winRegKey, key);
		}
		catch (Win32Exception e)
		{
			throw new PreferencesException(e.getMessage(), e);
		}
	}
	
	@Override
	public void removeAllValues() throws PreferencesException
	{
		if (!existsInRegistry())
			return;
		
		// Only the values of this key are deleted, one by one; subkeys, which are child nodes,
		// stay in place.
		for (String keyName : getKeyNames())
		{
			try
			{
				Advapi32Util.registryDeleteValue(root, winRegKey, keyName);
			}
			catch (Win32Exception e)
			{
				throw new PreferencesException(e.getMessage(), e);
			}
		}
	}

	public PreferenceNode getChildNode(String name) throws PreferencesException
	{
		// Only the path is built here; the registry is not touched until the child is read or
		// written.
		String childRegKey = winRegKey + RegistryUtils.NODE_SEPARATOR + name;
		
		return new WindowsRegistryNode(root, childRegKey);
	}
	
	@Override
	public void removeChildNode(String name) throws PreferencesException
	{
		try
		{
			// deleteKeyWithChildren removes subkeys depth-first before the key itself and returns
			// quietly when the key is absent.
			RegistryUtils.deleteKeyWithChildren(root, winRegKey + RegistryUtils.NODE_SEPARATOR + name);
		}
		catch (Win32Exception e)
		{
			throw new PreferencesException(e.getMessage(), e);
		}
	}
	
	public Set<String> getKeyNames() throws PreferencesException
	{
		if (!existsInRegistry())
			return Collections.emptySet();
		
		try
		{
			// All values are read, but only their names are kept.
			return Advapi32Util.registryGetValues(root, winRegKey).keySet();
		}
		catch (Win32Exception e)
		{
			throw new PreferencesException(e.getMessage(), e);
		}
	}
	
	private boolean existsInRegistry() throws PreferencesException
	{
		try
		{
			return Advapi32Util.registryKeyExists(root, winRegKey);
		}
		catch (Win32Exception e)
		{
			throw new PreferencesException(e.getMessage(), e);
		}
	}
	
	@Override
	public Set<String> getNodeNames() throws PreferencesException
	{
		if (!existsInRegistry())
			return Collections.emptySet();
		
		try
		{
			return ImmutableSet.<String>builder().addAll(Arrays.asList(Advapi32Util.registryGetKeys(root, winRegKey))).build();
		}
		catch (Win32Exception e)
		{
			throw new PreferencesException(e.getMessage(), e);
		}
	}

	//Reads a registry value of any type and converts it to the matching Java object.
	private static Object registryGetValue
	(final WinReg.HKEY hkKey, final String subKey, final String lpValueName)
	{
		Object result = null;
		// lpType starts at 0 and lpcbData holds the capacity of lpData on entry; on return it
		// holds the number of bytes written.
		final IntByReference lpType = new IntByReference();
		final byte[] lpData = new byte[16383];
		final IntByReference lpcbData = new IntByReference(16383);

		// RRF_RT_ANY accepts a value of any type, and the actual type is reported through lpType.
		int rc = Advapi32.INSTANCE.RegGetValue(hkKey, subKey, lpValueName, Advapi32.RRF_RT_ANY, lpType, lpData, lpcbData);


		// Because lpType starts at 0, which equals REG_NONE, a call that does not set the type
		// also returns null here, before rc is checked.
		if (lpType.getValue() == WinNT.REG_NONE) return null;    //Null value.

		// Other error codes propagate as Win32Exception, which the public methods wrap.
		if (rc != WinError.ERROR_SUCCESS && rc != WinError.ERROR_INSUFFICIENT_BUFFER) throw new Win32Exception(rc);


		// Only the lpcbData bytes actually returned are copied, into a zeroed buffer of at least one
		// wide char, as Memory cannot be empty: an empty value then reads as empty.
		final Memory byteData = new Memory(Math.max(Native.WCHAR_SIZE, lpcbData.getValue()));
		byteData.clear();

		byteData.write(0, lpData, 0, lpcbData.getValue());


		if (lpType.getValue() == WinNT.REG_DWORD) {

			// Memory.getInt reads in native byte order.
			result = new Integer(byteData.getInt(0));

		} else if (lpType.getValue() == WinNT.REG_QWORD) {

			result = new Long(byteData.getLong(0));

		} else if (lpType.getValue() == WinNT.REG_BINARY) {

			result = byteData.getByteArray(0, lpcbData.getValue());

		} else if (lpType.getValue() == WinNT.REG_SZ || lpType.getValue() == WinNT.REG_EXPAND_SZ) {

			// getWideString reads UTF-16 chars up to the first null char; the zeroed buffer
			// supplies one if the data lacks it.
			result = byteData.getWideString(0);

		} else if (lpType.getValue() == WinNT.REG_MULTI_SZ)
		{
			//List of strings
			ArrayList<String> resultList = new ArrayList<String>();
			// Each string moves the offset by its length plus one terminator. With 2-byte chars,
			// "ab\0c\0\0" is 12 bytes: "ab" moves it to 6, "c" to 10, and the empty string to 12,
			// which equals the size and is dropped, giving ["ab", "c"].
			int offset = 0;
			while (offset < byteData.size())
			{
				String s = byteData.getWideString(offset);
				offset += s.length() * Native.WCHAR_SIZE;
				offset += Native.WCHAR_SIZE;		//Trailing null

				if (s.length() == 0 && (offset == byteData.size()))
				{
					//Last "string" is a zero-length string whose trailing null puts us exactly at end of the buffer.
					// We shouldn't add this one
				}
				else
					resultList.add(s);
			}
			result = resultList.toArray(new String[resultList.size()]);
		}

		return result;
	}
	
	/**
	 * Every put and remove goes straight to the registry, so there is nothing pending to write.
	 */
	public void flush() throws PreferencesException
	{
		//No-op
	}
	
	public void close() throws PreferencesException
	{
		// Closing only calls flush; no handle is held open, so the node stays usable after close.
		flush();
	}
}
