package au.net.fenvivik.projo.prefs.windows;

import au.net.fenvivik.projo.prefs.PreferencesException;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for key paths in the Windows registry, which uses backslash-separated segments.
 */
public final class RegistryUtils
{
	public static final String NODE_SEPARATOR = "\\";

	private RegistryUtils() {
	}
	
	/**
	 * Creates every missing key along the given path under the root key.
	 *
	 * @param root the root registry key.
	 * @param path the key path, segments separated by backslashes.
	 * @throws PreferencesException if a key could not be created.
	 */
	public static void createKeyPath(WinReg.HKEY root, String path) throws PreferencesException {
		if (root == null)
			throw new NullPointerException("root == null");
		if (path == null)
			throw new NullPointerException("path == null");
		
		// The separator is quoted because a lone backslash is an escape character in a regex.
		String[] segments = path.split(Pattern.quote(NODE_SEPARATOR));
		String parentPath = "";
		String curPath = "";

		// Walks the path one level at a time, e.g. "A\\B\\C" checks "A", then "A\\B", then
		// "A\\B\\C", creating each missing level under its parent.
		for (String segment : segments) {
			// On the first segment parentPath stays empty, so that key is created directly under
			// root.
			if (!curPath.isEmpty()) {
				parentPath = curPath;
				curPath = curPath + NODE_SEPARATOR;
			}

			curPath = curPath + segment;

			if (!Advapi32Util.registryKeyExists(root, curPath)) {
				boolean created = Advapi32Util.registryCreateKey(root, parentPath, segment);
				if (!created) {
					throw new PreferencesException("Failed to create registry key " + root + "\\" + parentPath + "\\" + segment);
				}
			}
		}
	}
	
	public static void deleteKeyWithChildren(WinReg.HKEY root, String path)
	{
		if (root == null)
			throw new NullPointerException("root == null");
		if (path == null)
			throw new NullPointerException("path == null");
		
		// A missing key is a no-op, so deleting an absent child never fails.
		if (!Advapi32Util.registryKeyExists(root, path))
			return;
		
		// Subkeys are removed depth-first because a registry key that still has subkeys cannot be
		// deleted.
		String[] children = Advapi32Util.registryGetKeys(root, path);
		for (String child : children)
		{
			deleteKeyWithChildren(root, path + NODE_SEPARATOR + child);
		}
		
		//All our children are deleted, now just delete ourself
		String parentPath = StringUtils.substringBeforeLast(path, NODE_SEPARATOR);
		String mySegment = StringUtils.substringAfterLast(path, NODE_SEPARATOR);
		Advapi32Util.registryDeleteKey(root, parentPath, mySegment);
	}
}
