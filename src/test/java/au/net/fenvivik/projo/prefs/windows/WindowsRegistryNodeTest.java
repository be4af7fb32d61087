/*
 * Exercises WindowsRegistryNode on Software\Test\node under the current user; Software\Test is
 * deleted after each test. It covers round trips of string, int, long, bytes and string list, and
 * reads of a value under a data type other than the one it was written with. It also covers
 * deletion by null, refusal of Double, lazy creation and removal of child nodes, and where the
 * root node lives.
 */
package au.net.fenvivik.projo.prefs.windows;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import au.net.fenvivik.projo.prefs.PreferenceKeyMetadata;
import au.net.fenvivik.projo.prefs.PreferenceNode;
import au.net.fenvivik.projo.prefs.UnsupportedDataTypeException;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.sun.jna.platform.win32.WinReg;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class WindowsRegistryNodeTest
{
	private static final PreferenceKeyMetadata<String> STRING = new PreferenceKeyMetadata<>(TypeToken.of(String.class));
	private static final PreferenceKeyMetadata<Integer> INTEGER = new PreferenceKeyMetadata<>(TypeToken.of(Integer.class));
	private static final PreferenceKeyMetadata<Long> LONG = new PreferenceKeyMetadata<>(TypeToken.of(Long.class));
	private static final PreferenceKeyMetadata<byte[]> BYTES = new PreferenceKeyMetadata<>(TypeToken.of(byte[].class));
	/**
	 * The anonymous TypeToken subclass keeps the String type argument, which TypeToken.of cannot
	 * express.
	 */
	private static final PreferenceKeyMetadata<List<String>> LIST = new PreferenceKeyMetadata<>(new TypeToken<List<String>>() {});
	
	/**
	 * Getting a node does not create its key, as childNodes shows.
	 */
	private final PreferenceNode node = new WindowsRegistryNode(WinReg.HKEY_CURRENT_USER, "Software\\Test\\node");
	
	@After
	public void removeNode() throws Exception
	{
		new WindowsRegistryNode(WinReg.HKEY_CURRENT_USER, "Software").removeChildNode("Test");
	}
	
	@Test
	public void valuesRoundTrip() throws Exception
	{
		node.putValue("s", "text", STRING);
		node.putValue("i", -7, INTEGER);
		node.putValue("l", 1L << 40, LONG);
		node.putValue("b", new byte[] {1, 2, (byte)0xFF}, BYTES);
		// An empty byte array is stored as a value and reads back as an empty array, not as null.
		node.putValue("e", new byte[0], BYTES);
		node.putValue("list", asList("a", "bc"), LIST);
		
		assertEquals("text", node.getValue("s", STRING));
		assertEquals(Integer.valueOf(-7), node.getValue("i", INTEGER));
		assertEquals(Long.valueOf(1L << 40), node.getValue("l", LONG));
		assertArrayEquals(new byte[] {1, 2, (byte)0xFF}, node.getValue("b", BYTES));
		assertArrayEquals(new byte[0], node.getValue("e", BYTES));
		assertEquals(asList("a", "bc"), node.getValue("list", LIST));
		// Key names come back as a set, so the order of writing does not matter.
		assertEquals(ImmutableSet.of("s", "i", "l", "b", "e", "list"), node.getKeyNames());
	}
	
	@Test
	public void readsAcrossTypes() throws Exception
	{
		node.putValue("dword", 42, INTEGER);
		// A DWORD read as String gives its decimal text and read as Long is widened; read as
		// bytes, 42 gives 42, 0, 0, 0, low byte first.
		assertEquals("42", node.getValue("dword", STRING));
		assertEquals(Long.valueOf(42), node.getValue("dword", LONG));
		assertArrayEquals(new byte[] {42, 0, 0, 0}, node.getValue("dword", BYTES));
		
		node.putValue("qword", (1L << 32) + 1, LONG);
		// A QWORD of 2^32 + 1 read as Integer keeps only the low 32 bits, so the result is 1.
		assertEquals(Integer.valueOf(1), node.getValue("qword", INTEGER));
		
		node.putValue("number", "42", STRING);
		// The string "42" parses as Integer 42, and read as a list it is a one-element list.
		assertEquals(Integer.valueOf(42), node.getValue("number", INTEGER));
		assertEquals(asList("42"), node.getValue("number", LIST));
		node.putValue("word", "x", STRING);
		// Text that is not a number reads as null under Long rather than throwing.
		assertNull(node.getValue("word", LONG));
		
		node.putValue("list", asList("a", "b"), LIST);
		// A multi-string read as String is joined with the platform line separator, and read as
		// Integer it gives null.
		assertEquals("a" + System.lineSeparator() + "b", node.getValue("list", STRING));
		assertNull(node.getValue("list", INTEGER));
	}
	
	@Test
	public void nullDeletesAndMissingReadsNull() throws Exception
	{
		assertNull(node.getValue("s", STRING));
		node.putValue("s", "text", STRING);
		// Putting null deletes the value, so no key is left afterwards.
		node.putValue("s", null, STRING);
		assertNull(node.getValue("s", STRING));
		assertEquals(ImmutableSet.of(), node.getKeyNames());
	}
	
	@Test(expected = UnsupportedDataTypeException.class)
	public void refusesOtherDataTypes() throws Exception
	{
		node.putValue("d", 1.5, new PreferenceKeyMetadata<>(TypeToken.of(Double.class)));
	}
	
	@Test
	public void childNodes() throws Exception
	{
		// Getting nested children creates no keys: node still lists no child names until a value
		// is written into the grandchild.
		PreferenceNode grandChild = node.getChildNode("a").getChildNode("b");
		assertEquals(ImmutableSet.of(), node.getNodeNames());
		grandChild.putValue("v", 1, INTEGER);
		node.putValue("v", 2, INTEGER);
		assertEquals(ImmutableSet.of("a"), node.getNodeNames());
		
		// removeAllValues clears only this node's values; the grandchild's value survives.
		node.removeAllValues();
		assertEquals(ImmutableSet.of(), node.getKeyNames());
		assertEquals(Integer.valueOf(1), grandChild.getValue("v", INTEGER));
		
		node.removeChildNode("a");
		assertEquals(ImmutableSet.of(), node.getNodeNames());
		// Removing "a" takes its subtree with it, and a value read through the old grandchild node
		// then gives null rather than an error.
		assertNull(grandChild.getValue("v", INTEGER));
	}
	
	@Test
	public void rootNodeIsUnderCurrentUser() throws Exception
	{
		WindowsRegistryNode.javaPreferencesRootNode().getChildNode("Test").putValue("v", "x", STRING);
		// The Java preferences root is the key Software\JavaSoft\projo under the current user.
		assertEquals("x", new WindowsRegistryNode(WinReg.HKEY_CURRENT_USER, "Software\\JavaSoft\\projo\\Test").getValue("v", STRING));
		WindowsRegistryNode.javaPreferencesRootNode().removeChildNode("Test");
	}
}
