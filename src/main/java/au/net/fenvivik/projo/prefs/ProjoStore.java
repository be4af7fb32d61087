/*
 * Maps each instance field of a projo to a node key of the same name. read builds the object
 * through its no-argument constructor and fills it, and save writes each field. For each field,
 * the field's own generic type is used if the node supports it. Otherwise the value is converted
 * by the first transformer whose source type equals the field type and whose stored type the node
 * supports. A missing key leaves the field at its initial value, and saving null removes the key.
 */
package au.net.fenvivik.projo.prefs;

import au.net.fenvivik.projo.prefs.transform.PreferenceTransformer;

import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the fields of a plain object (a projo) into a preference node and reads them back,
 * converting data types that the node can't hold with the first transformer that fits.
 */
public class ProjoStore
{
	/**
	 * The order comes from the builder, phase by phase, and the first matching transformer wins.
	 */
	private final List<PreferenceTransformer<?, ?>> transformers;
	
	ProjoStore(List<PreferenceTransformer<?, ?>> transformers)
	{
		this.transformers = ImmutableList.copyOf(transformers);
	}
	
	public <P> P read(Class<P> projoType, PreferenceNode node) throws PreferencesException
	{
		if (projoType == null)
			throw new NullPointerException("projoType == null");
		if (node == null)
			throw new NullPointerException("node == null");
		
		try
		{
			// A class without a no-argument constructor throws NoSuchMethodException, which
			// becomes the PreferencesException below; setAccessible also allows private
			// constructors.
			Constructor<P> constructor = projoType.getDeclaredConstructor();
			constructor.setAccessible(true);
			P projo = constructor.newInstance();
			
			for (Field field : projoFields(projoType))
			{
				Object value = readValue(field, node);
				// Null means no stored value, so the field keeps whatever the constructor or its
				// initializer set.
				if (value != null)
					field.set(projo, value);
			}
			return projo;
		}
		catch (ReflectiveOperationException e)
		{
			throw new PreferencesException("Failed to read " + projoType.getName(), e);
		}
	}
	
	public void save(Object projo, PreferenceNode node) throws PreferencesException
	{
		if (projo == null)
			throw new NullPointerException("projo == null");
		if (node == null)
			throw new NullPointerException("node == null");
		
		try
		{
			for (Field field : projoFields(projo.getClass()))
				saveValue(field, field.get(projo), node);
		}
		catch (IllegalAccessException e)
		{
			throw new PreferencesException("Failed to save " + projo.getClass().getName(), e);
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object readValue(Field field, PreferenceNode node) throws PreferencesException
	{
		// The generic type keeps type arguments, so a List<String> field matches a node that
		// supports List<String>.
		PreferenceKeyMetadata metadata = new PreferenceKeyMetadata(TypeToken.of(field.getGenericType()));
		if (node.isDataTypeSupported(metadata))
			return node.getValue(field.getName(), metadata);
		
		PreferenceTransformer transformer = transformerFor(metadata.getDataType(), node);
		// The key is read under the stored type, for example String for a Path; a missing value
		// returns null without calling the transformer.
		Object storedValue = node.getValue(field.getName(), new PreferenceKeyMetadata(transformer.getStoredDataType()));
		return storedValue == null ? null : transformer.fromStoredValue(storedValue);
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void saveValue(Field field, Object value, PreferenceNode node) throws PreferencesException
	{
		PreferenceKeyMetadata metadata = new PreferenceKeyMetadata(TypeToken.of(field.getGenericType()));
		if (node.isDataTypeSupported(metadata))
		{
			node.putValue(field.getName(), value, metadata);
			return;
		}
		
		PreferenceTransformer transformer = transformerFor(metadata.getDataType(), node);
		// Null skips the transformer, which throws on null, and putValue with null removes the
		// key, as ProjoStoreTest expects.
		Object storedValue = value == null ? null : transformer.toStoredValue(value);
		node.putValue(field.getName(), storedValue, new PreferenceKeyMetadata(transformer.getStoredDataType()));
	}
	
	private PreferenceTransformer<?, ?> transformerFor(TypeToken<?> dataType, PreferenceNode node)
			throws PreferencesException
	{
		for (PreferenceTransformer<?, ?> transformer : transformers)
		{
			// Both conditions must hold. Equality is exact, so a field declared as Path finds the
			// Path transformer, while a field declared as a Path subtype does not.
			if (transformer.getDataType().equals(dataType)
					&& node.isDataTypeSupported(new PreferenceKeyMetadata<>(transformer.getStoredDataType())))
				return transformer;
		}
		// For example, a Double field fails here on the registry node, since neither the node nor
		// any transformer takes Double.
		throw new UnsupportedDataTypeException(dataType);
	}
	
	private static List<Field> projoFields(Class<?> projoType)
	{
		List<Field> fields = new ArrayList<>();
		for (Field field : projoType.getDeclaredFields())
		{
			// Only fields declared on the class itself count, not inherited ones; static and
			// transient fields are skipped.
			if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()))
			{
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}
}
