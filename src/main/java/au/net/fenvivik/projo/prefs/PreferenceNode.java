package au.net.fenvivik.projo.prefs;

import java.util.Set;

/**
 * A node of a preference store, holding values under keys and named child nodes.
 */
public interface PreferenceNode extends AutoCloseable
{
	boolean isDataTypeSupported(PreferenceKeyMetadata<?> metadata) throws PreferencesException;
	
	/**
	 * @return the value, or null if there is none.
	 */
	<T> T getValue(String key, PreferenceKeyMetadata<T> metadata) throws UnsupportedDataTypeException, PreferencesException;
	
	/**
	 * Stores a value; null removes it.
	 */
	<T> void putValue(String key, T value, PreferenceKeyMetadata<T> metadata) throws UnsupportedDataTypeException, PreferencesException;
	
	<T> void removeValue(String key, PreferenceKeyMetadata<T> metadata) throws UnsupportedDataTypeException, PreferencesException;
	
	void removeAllValues() throws PreferencesException;
	
	PreferenceNode getChildNode(String name) throws PreferencesException;
	
	void removeChildNode(String name) throws PreferencesException;
	
	Set<String> getKeyNames() throws PreferencesException;
	
	Set<String> getNodeNames() throws PreferencesException;
	
	void flush() throws PreferencesException;
	
	@Override
	void close() throws PreferencesException;
}
