/*
 * Saves and reads a Settings projo against the registry key Software\ProjoStoreTest under the
 * current user, which is deleted after each test. The tests check that static and transient fields
 * are skipped, that a list and a Path survive the round trip, that null fields remove their keys,
 * and that a Double field is refused.
 */
package au.net.fenvivik.projo.prefs;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import au.net.fenvivik.projo.prefs.windows.WindowsRegistryNode;

import com.google.common.collect.ImmutableSet;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ProjoStoreTest
{
	static class Settings
	{
		static String notStored = "static";
		String name;
		List<String> recent;
		Path home;
		transient String notSaved;
	}
	
	static class Unsupported
	{
		Double ratio = 1.5;
	}
	
	/**
	 * JUnit makes a new instance for each test, so each test gets its own node and store.
	 */
	private final PreferenceNode node = new WindowsRegistryNode(WinReg.HKEY_CURRENT_USER, "Software\\ProjoStoreTest");
	private final ProjoStore store = new ProjoStoreBuilder().build();
	
	@After
	public void removeNode() throws Exception
	{
		new WindowsRegistryNode(WinReg.HKEY_CURRENT_USER, "Software").removeChildNode("ProjoStoreTest");
	}
	
	@Test
	public void savesAndReadsBackFields() throws Exception
	{
		Settings settings = new Settings();
		settings.name = "n";
		settings.recent = asList("a", "b");
		settings.home = Paths.get("/home/user");
		settings.notSaved = "t";
		store.save(settings, node);
		
		// notStored is static and notSaved is transient, so neither appears as a key.
		assertEquals(ImmutableSet.of("name", "recent", "home"), node.getKeyNames());
		Settings read = store.read(Settings.class, node);
		assertEquals("n", read.name);
		assertEquals(asList("a", "b"), read.recent);
		assertEquals(Paths.get("/home/user"), read.home);
		assertNull(read.notSaved);
		
		settings.name = null;
		settings.home = null;
		store.save(settings, node);
		// Setting name and home to null removed their keys; home takes the transformer path with a
		// null value.
		assertEquals(ImmutableSet.of("recent"), node.getKeyNames());
	}
	
	@Test(expected = UnsupportedDataTypeException.class)
	public void refusesFieldTypeThatNothingTakes() throws Exception
	{
		// The registry node refuses Double and the default builder has no Double transformer, so
		// save throws UnsupportedDataTypeException.
		store.save(new Unsupported(), node);
	}
}
