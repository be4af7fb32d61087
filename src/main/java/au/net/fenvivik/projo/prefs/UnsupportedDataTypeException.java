package au.net.fenvivik.projo.prefs;

import com.google.common.reflect.TypeToken;

/**
 * A preference node can neither hold nor convert a value of the given data type.
 */
public class UnsupportedDataTypeException extends PreferencesException
{
	public UnsupportedDataTypeException(TypeToken<?> dataType)
	{
		super("Unsupported data type: " + dataType);
	}
}
