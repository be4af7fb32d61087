/*
 * The example writes a string, an int, a long, bytes and a string list under the child node
 * "example" of the per-user Java preferences root, reads them back, and reads the int again as a
 * string. It then stores a secret encrypted by WindowsDpApiEncrypter and saves and reads a
 * Settings projo through a ProjoStore that has the TrueVfs module. The child node is closed by the
 * try block before it is removed.
 */
package au.net.fenvivik.projo.prefs.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import au.net.fenvivik.projo.prefs.PreferenceKeyMetadata;
import au.net.fenvivik.projo.prefs.PreferenceNode;
import au.net.fenvivik.projo.prefs.ProjoStore;
import au.net.fenvivik.projo.prefs.ProjoStoreBuilder;
import au.net.fenvivik.projo.prefs.security.windows.WindowsDpApiEncrypter;
import au.net.fenvivik.projo.prefs.truevfs.TrueVfsBuilderModule;
import au.net.fenvivik.projo.prefs.windows.WindowsRegistryNode;

import com.google.common.reflect.TypeToken;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.java.truevfs.access.TPath;

/**
 * Stores values, an encrypted secret and a projo under the per-user registry root.
 */
public class PrefsExample
{
	/**
	 * Holds one field that the node stores directly and one Path field, which goes through a path
	 * transformer.
	 */
	static class Settings
	{
		String user;
		Path report;
	}
	
	/**
	 * Builds metadata for a plain class; a generic type such as List<String> needs an anonymous
	 * TypeToken subclass, as on the next lines, because a Class cannot carry type arguments.
	 */
	private static <T> PreferenceKeyMetadata<T> type(Class<T> type)
	{
		return new PreferenceKeyMetadata<>(TypeToken.of(type));
	}
	
	public static void main(String[] args) throws Exception
	{
		PreferenceNode root = WindowsRegistryNode.javaPreferencesRootNode();
		try (PreferenceNode node = root.getChildNode("example"))
		{
			PreferenceKeyMetadata<List<String>> list = new PreferenceKeyMetadata<>(new TypeToken<List<String>>() {});
			node.putValue("name", "projo", type(String.class));
			node.putValue("count", 42, type(Integer.class));
			node.putValue("size", 1L << 40, type(Long.class));
			node.putValue("bytes", new byte[] {1, 2, 3}, type(byte[].class));
			node.putValue("list", Arrays.asList("a", "b"), list);
			// The last read asks for a String from a value written as Integer, so it shows a
			// cross-type read: 42 comes back as "42".
			System.out.println("1. name = " + node.getValue("name", type(String.class))
					+ ", count = " + node.getValue("count", type(Integer.class))
					+ ", size = " + node.getValue("size", type(Long.class))
					+ ", bytes = " + Arrays.toString(node.getValue("bytes", type(byte[].class)))
					+ ", list = " + node.getValue("list", list)
					+ ", count as String = \"" + node.getValue("count", type(String.class)) + "\"");
			System.out.println("   keys: " + node.getKeyNames());
			
			WindowsDpApiEncrypter encrypter = new WindowsDpApiEncrypter();
			// Only the encrypted bytes reach the registry; decrypt turns the stored bytes back
			// into the plain text.
			node.putValue("secret", encrypter.encrypt("my password".getBytes(UTF_8)), type(byte[].class));
			byte[] stored = node.getValue("secret", type(byte[].class));
			System.out.println("2. stored " + stored.length + " encrypted bytes, decrypted: "
					+ new String(encrypter.decrypt(stored), UTF_8));
			
			// Without TrueVfsBuilderModule, the standard path transformer throws
			// PreferencesException for a TPath, because that path is not on the default file
			// system.
			ProjoStore store = new ProjoStoreBuilder().addModule(new TrueVfsBuilderModule()).build();
			Settings settings = new Settings();
			settings.user = "alice";
			// TPath treats example.zip as a directory, so this names an entry inside the archive;
			// the class name printed below shows whether it reads back as a TPath.
			settings.report = new TPath(System.getProperty("java.io.tmpdir"), "example.zip", "report.txt");
			store.save(settings, node);
			Settings read = store.read(Settings.class, node);
			System.out.println("3. user = " + read.user + ", report = " + read.report + " (" + read.report.getClass().getName() + ")");
		}
		// This runs after the try block has closed the node; removing it drops its values, so
		// "example" is no longer among the root's node names.
		root.removeChildNode("example");
		System.out.println("4. root nodes after removing example: " + root.getNodeNames());
	}
}
