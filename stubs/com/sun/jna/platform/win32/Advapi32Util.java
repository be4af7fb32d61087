// Stand-in for the Windows host (jna-platform's Advapi32Util), for tests and the example on
// machines without Windows: a registry kept in memory for as long as the process runs.
package com.sun.jna.platform.win32;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class Advapi32Util
{
	/**
	 * A registry key: its values (String, Integer, Long, byte[] or String[]) and its subkeys, both
	 * named case-insensitively as in Windows.
	 */
	private static class Key
	{
		final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, Key> subKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}
	
	private static final Map<WinReg.HKEY, Key> ROOTS = new HashMap<>();
	
	/**
	 * @return the key at the backslash-separated path, or null if it or a key on its path is missing.
	 */
	private static Key findKey(WinReg.HKEY root, String keyPath)
	{
		Key key = ROOTS.computeIfAbsent(root, r -> new Key());
		for (String name : keyPath.split("\\\\"))
		{
			if (!name.isEmpty() && (key = key.subKeys.get(name)) == null)
				return null;
		}
		return key;
	}
	
	private static Key getKey(WinReg.HKEY root, String keyPath)
	{
		Key key = findKey(root, keyPath);
		if (key == null)
			throw new Win32Exception(WinError.ERROR_FILE_NOT_FOUND);
		return key;
	}
	
	public static boolean registryKeyExists(WinReg.HKEY root, String keyPath)
	{
		return findKey(root, keyPath) != null;
	}
	
	public static boolean registryValueExists(WinReg.HKEY root, String keyPath, String value)
	{
		Key key = findKey(root, keyPath);
		return key != null && key.values.containsKey(value);
	}
	
	/**
	 * @return true if the key was created, false if it was there already.
	 */
	public static boolean registryCreateKey(WinReg.HKEY root, String parentPath, String keyName)
	{
		return getKey(root, parentPath).subKeys.putIfAbsent(keyName, new Key()) == null;
	}
	
	public static void registryDeleteKey(WinReg.HKEY root, String keyPath, String keyName)
	{
		Key parent = getKey(root, keyPath);
		Key key = parent.subKeys.get(keyName);
		if (key == null)
			throw new Win32Exception(WinError.ERROR_FILE_NOT_FOUND);
		if (!key.subKeys.isEmpty())
			throw new Win32Exception(WinError.ERROR_ACCESS_DENIED);
		parent.subKeys.remove(keyName);
	}
	
	public static String[] registryGetKeys(WinReg.HKEY root, String keyPath)
	{
		return getKey(root, keyPath).subKeys.keySet().toArray(new String[0]);
	}
	
	public static TreeMap<String, Object> registryGetValues(WinReg.HKEY root, String keyPath)
	{
		return new TreeMap<>(getKey(root, keyPath).values);
	}
	
	public static void registrySetStringValue(WinReg.HKEY root, String keyPath, String name, String value)
	{
		getKey(root, keyPath).values.put(name, value);
	}
	
	public static void registrySetIntValue(WinReg.HKEY root, String keyPath, String name, int value)
	{
		getKey(root, keyPath).values.put(name, value);
	}
	
	public static void registrySetLongValue(WinReg.HKEY root, String keyPath, String name, long value)
	{
		getKey(root, keyPath).values.put(name, value);
	}
	
	public static void registrySetStringArray(WinReg.HKEY root, String keyPath, String name, String[] arr)
	{
		getKey(root, keyPath).values.put(name, arr.clone());
	}
	
	public static void registrySetBinaryValue(WinReg.HKEY root, String keyPath, String name, byte[] data)
	{
		getKey(root, keyPath).values.put(name, data.clone());
	}
	
	public static void registryDeleteValue(WinReg.HKEY root, String keyPath, String valueName)
	{
		if (getKey(root, keyPath).values.remove(valueName) == null)
			throw new Win32Exception(WinError.ERROR_FILE_NOT_FOUND);
	}
}
