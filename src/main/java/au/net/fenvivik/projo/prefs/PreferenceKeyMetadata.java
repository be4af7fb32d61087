/*
 * Wraps the non-null TypeToken that decides which Java type a key's value is read and written as.
 */
package au.net.fenvivik.projo.prefs;

import com.google.common.reflect.TypeToken;

/**
 * Describes the value stored under a preference key.
 */
public class PreferenceKeyMetadata<T>
{
	private final TypeToken<T> dataType;
	
	public PreferenceKeyMetadata(TypeToken<T> dataType)
	{
		if (dataType == null)
			throw new NullPointerException("dataType == null");
		
		this.dataType = dataType;
	}
	
	public TypeToken<T> getDataType()
	{
		return dataType;
	}
}
