/*
 * Puts the argument checks in front of every value operation: a key must be non-null and its data
 * type supported before the abstract Impl method runs. A type counts as supported if it is in the
 * set given to the constructor, compared by TypeToken equality, or if the subclass hook accepts
 * it. The value itself is not checked here, so a null value reaches putValueImpl.
 */
package au.net.fenvivik.projo.prefs;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;

import java.util.Set;

/**
 * Checks the arguments of the value methods and refuses unsupported data types before
 * handing on to the implementation.
 */
public abstract class AbstractPreferenceNode implements PreferenceNode
{
	/**
	 * Matching is by exact TypeToken, so List<String> and List<Integer> are different entries.
	 */
	private final Set<TypeToken<?>> supportedDataTypes;
	
	/**
	 * @param supportedDataTypes data types supported besides those that
	 * 			{@link #isDataTypeSupportedImpl(PreferenceKeyMetadata)} accepts.
	 */
	protected AbstractPreferenceNode(Set<TypeToken<?>> supportedDataTypes)
	{
		if (supportedDataTypes == null)
			throw new NullPointerException("supportedDataTypes == null");
		
		// The set is copied, so later changes to the caller's set do not change which types are
		// supported; the Guava copy throws NullPointerException on a null element.
		this.supportedDataTypes = ImmutableSet.copyOf(supportedDataTypes);
	}
	
	@Override
	public boolean isDataTypeSupported(PreferenceKeyMetadata<?> metadata)
			throws PreferencesException
	{
		if (metadata == null)
			throw new NullPointerException("metadata == null");
		
		// The fixed set is checked first, and the subclass hook runs only when the set has no
		// match.
		return supportedDataTypes.contains(metadata.getDataType()) || isDataTypeSupportedImpl(metadata);
	}
	
	@Override
	public <T> T getValue(String key, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException
	{
		// A null metadata fails here with NullPointerException inside isDataTypeSupported, so
		// implementations always receive a non-null key and a supported type.
		checkKey(key, metadata);
		return getValueImpl(key, metadata);
	}
	
	@Override
	public <T> void putValue(String key, T value, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException
	{
		checkKey(key, metadata);
		putValueImpl(key, value, metadata);
	}
	
	@Override
	public <T> void removeValue(String key, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException
	{
		checkKey(key, metadata);
		removeValueImpl(key, metadata);
	}
	
	private void checkKey(String key, PreferenceKeyMetadata<?> metadata)
			throws PreferencesException
	{
		if (key == null)
			throw new NullPointerException("key == null");
		if (!isDataTypeSupported(metadata))
			throw new UnsupportedDataTypeException(metadata.getDataType());
	}
	
	protected abstract boolean isDataTypeSupportedImpl(PreferenceKeyMetadata<?> keyType)
			throws PreferencesException;
	
	protected abstract <T> T getValueImpl(String key, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException;
	
	protected abstract <T> void putValueImpl(String key, T value, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException;
	
	protected abstract <T> void removeValueImpl(String key, PreferenceKeyMetadata<T> metadata)
			throws UnsupportedDataTypeException, PreferencesException;
}
