package au.net.fenvivik.projo.prefs;

import java.util.Set;

/**
 * A node of a preference store, holding values under keys and named child nodes.
 */
public interface PreferenceNode extends AutoCloseable
{
	public boolean isDataTypeSupported(PreferenceKeyMetadata<?> metadata)
			throws PreferencesException;
	
	/**
	 * @return the value, or null if there is none.
	 */
	public <T> T getValue(String key, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException;
	
	/**
	 * Stores a value; a null value removes the key.
	 */
	public <T> void putValue(String key, T value, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException;
	
	public <T> void removeValue(String key, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException;
	
	public void removeAllValues()
			throws PreferencesException;
	
	public PreferenceNode getChildNode(String name)
			throws PreferencesException;
	
	public void removeChildNode(String name)
			throws PreferencesException;
	
	public Set<String> getKeyNames()
			throws PreferencesException;
	
	public Set<String> getNodeNames()
			throws PreferencesException;
	
	public void flush()
			throws PreferencesException;
	
	@Override
	public void close()
			throws PreferencesException;
}
