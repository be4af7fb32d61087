package au.net.fenvivik.projo.prefs.transform;

import au.net.fenvivik.projo.prefs.PreferencesException;

import com.google.common.reflect.TypeToken;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stores a path of the default file system as its string.
 * <p>
 * Subclasses handle other file systems by overriding the two hooks.
 */
public class PathToStringTransformer implements PreferenceTransformer<Path, String>
{
	@Override
	public TypeToken<Path> getDataType()
	{
		return TypeToken.of(Path.class);
	}
	
	@Override
	public TypeToken<String> getStoredDataType()
	{
		return TypeToken.of(String.class);
	}
	
	@Override
	public String toStoredValue(Path path) throws PreferencesException
	{
		if (path == null)
			throw new NullPointerException("path == null");
		
		String s = pathToStringForSpecialFileSystem(path);
		if (s != null)
			return s;
		
		// Its string would read back as a path of the default file system.
		if (!FileSystems.getDefault().equals(path.getFileSystem()))
			throw new PreferencesException("Path of an unsupported file system: " + path);
		
		return path.toString();
	}
	
	@Override
	public Path fromStoredValue(String s) throws PreferencesException
	{
		if (s == null)
			throw new NullPointerException("s == null");
		
		Path path = stringToPathForSpecialFileSystem(s);
		if (path != null)
			return path;
		
		return Paths.get(s);
	}
	
	/**
	 * @return the string of a path of a file system that this transformer handles itself, else null.
	 */
	protected String pathToStringForSpecialFileSystem(Path path) throws PreferencesException
	{
		return null;
	}
	
	/**
	 * @return the path for a string of a file system that this transformer handles itself, else null.
	 */
	protected Path stringToPathForSpecialFileSystem(String s) throws PreferencesException
	{
		return null;
	}
}
