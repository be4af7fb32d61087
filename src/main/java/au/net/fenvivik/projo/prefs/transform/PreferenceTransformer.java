package au.net.fenvivik.projo.prefs.transform;

import au.net.fenvivik.projo.prefs.PreferencesException;

import com.google.common.reflect.TypeToken;

/**
 * Turns values of one data type into values of another that a preference node can hold, and back.
 *
 * @param <S> the data type that the transformer takes.
 * @param <T> the data type that it stores that as.
 */
public interface PreferenceTransformer<S, T>
{
	TypeToken<S> getDataType();
	
	TypeToken<T> getStoredDataType();
	
	T toStoredValue(S value) throws PreferencesException;
	
	S fromStoredValue(T storedValue) throws PreferencesException;
}
